package ValvaNix;

import java.nio.charset.StandardCharsets;

/**
 * A Bloom filter with a counter in each slot, so that it tells how often a key was added: never
 * less than the true count, and more only through collisions, at the given false-positive rate.
 */
class CountingBloomFilter {
  private final int[] counters;
  private final int hashCount;

  /**
   * A filter for 1/keyShare keys (each key takes that share of its capacity) at the given
   * false-positive rate.
   */
  CountingBloomFilter(double falsePositiveRate, double keyShare) {
    double keys = 1 / keyShare;
    // Optimal size m = -n ln p / (ln 2)^2. For example, 1000 keys at p = 0.01 gives 9585.06, which
    // rounds up to 9586 counters.
    counters = new int[(int) Math.ceil(-keys * Math.log(falsePositiveRate) / (Math.log(2) * Math.log(2)))];
    // Optimal hash count k = m / n * ln 2. For the example, 9.586 * 0.693 gives 6.64, which rounds
    // to 7. The hash count is at least 1.
    hashCount = Math.max(1, (int) Math.round(counters.length / keys * Math.log(2)));
  }

  void add(String key) {
    for (int slot : slots(key)) {
      counters[slot]++;
    }
  }

  int count(String key) {
    // hashCount is at least 1, so this start value is always replaced by a real counter.
    int count = Integer.MAX_VALUE;
    for (int slot : slots(key)) {
      // The smallest counter is the tightest bound, since collisions only raise counters.
      count = Math.min(count, counters[slot]);
    }
    return count;
  }

  /**
   * The slots of a key, from two hashes of it (String.hashCode and FNV-1a of its UTF-8 bytes).
   */
  private int[] slots(String key) {
    // FNV-1a 32-bit offset basis; the multiplier below is the FNV prime.
    int fnv = 0x811c9dc5;
    for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
      fnv = (fnv ^ (b & 0xff)) * 0x01000193;
    }
    int[] slots = new int[hashCount];
    for (int i = 0; i < hashCount; i++) {
      // Double hashing h1 + i*h2. Forcing fnv odd keeps the step nonzero, and long arithmetic
      // avoids int overflow. floorMod keeps a negative hashCode in range 0 to length-1.
      slots[i] = (int) Math.floorMod(key.hashCode() + (long) i * (fnv | 1), (long) counters.length);
    }
    return slots;
  }
}
