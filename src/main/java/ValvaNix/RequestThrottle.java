/*
 * Limits calls per key by counting them in a counting Bloom filter and blocking keys that reach
 * the threshold. Blocked keys sit in a table with an expiry time. The filter is rebuilt every
 * three minutes, and expired blocks are purged once the cleanup time has passed. All work in
 * isRateLimited runs under a single lock, so counting and blocking stay consistent across threads.
 */
package ValvaNix;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RequestThrottle
{
  private Hashtable<String, BlockedEntry> blockedKeys = new Hashtable();
  private long nextCleanup;
  private long lastReset;
  private CountingBloomFilter bloomFilter;
  private final Object lock = new Object();

  public RequestThrottle() {
    resetFilter();
    this.nextCleanup = (System.currentTimeMillis() + 60000L);
  }

  // A key counted five or more times by the filter is blocked for ten minutes
  public boolean isRateLimited(String externalKey)
  {
    synchronized (this.lock) {
      // Every 180000 ms (three minutes) the filter is rebuilt, which drops all counts.
      if (isResetDue()) {
        resetFilter();
      }

      if (isCleanupDue()) {
        removeExpired();
      }

      BlockedEntry blocked = this.blockedKeys.get(externalKey);
      // While a block is active the key returns true without being counted again.
      if (blocked != null && !blocked.isExpired()) {
        return true;
      }

      // The call is counted before the check, so the fifth call in a window is the one that
      // blocks. A counting Bloom filter can overcount keys that collide, so a key may be blocked
      // sooner.
      this.bloomFilter.add(externalKey);

      if (this.bloomFilter.count(externalKey) >= 5) {
        this.blockedKeys.put(externalKey, new BlockedEntry(externalKey, 600000L));
        return true;
      }
      return false;
    }
  }

  private boolean isCleanupDue() {
    return this.nextCleanup < System.currentTimeMillis();
  }

  private boolean isResetDue() {
    return this.lastReset + 180000L < System.currentTimeMillis();
  }

  private void removeExpired()
  {
    Vector<String> keysToRemove = new Vector<>();

    Enumeration keysEnum = this.blockedKeys.keys();
    while (keysEnum.hasMoreElements()) {
      String key = (String)keysEnum.nextElement();

      BlockedEntry bt = this.blockedKeys.get(key);

      if (bt.isExpired())
      {
        keysToRemove.add(key);
      }
    }

    for (String key : keysToRemove) {
      this.blockedKeys.remove(key);
    }
  }

  private void resetFilter()
  {
    double falsePositiveRate = Math.pow(10.0D, -7.0D);
    this.bloomFilter = new CountingBloomFilter(falsePositiveRate, 0.0005D);
    this.lastReset = System.currentTimeMillis();
  }

  static class BlockedEntry {
    public String key;
    public long expiresAt;

    public BlockedEntry(String key, long duration) {
      this.key = key;
      this.expiresAt = (System.currentTimeMillis() + duration);
    }

    /**
     * The entry expires once the current time passes expiresAt.
     */
    public boolean isExpired() { return this.expiresAt < System.currentTimeMillis(); }
  }
}
