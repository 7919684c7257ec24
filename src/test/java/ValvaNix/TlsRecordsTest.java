package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.BufferUnderflowException;
import java.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class TlsRecordsTest {
  private static final String RANDOM = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

  @Test
  void serverHelloParsesAndSerializes() {
    String key = "0f".repeat(32);
    // legacy_version, random, session id, TLS_AES_128_GCM_SHA256, no compression, then
    // supported_versions 0x0304, pre_shared_key identity 1 and a x25519 key_share
    byte[] hello = Hex.decode("0303" + RANDOM + "04cafebabe" + "1301" + "00" + "0034"
        + "002b00020304" + "002900020001" + "00330024001d0020" + key);
    byte[] buffer = new byte[hello.length + 3];
    System.arraycopy(hello, 0, buffer, 3, hello.length);
    int[] pos = {3};

    KeyRecord record = new KeyRecord();
    record.parse(buffer, pos);

    assertEquals(buffer.length, pos[0]);
    assertEquals(0x0303, record.legacyVersion);
    assertEquals(0x1301, record.cipherSuite);
    assertArrayEquals(Hex.decode("cafebabe"), record.sessionId);
    assertEquals(0x0304, record.getVersion());
    assertEquals(1, record.getSelectedIdentity());
    assertEquals(0x1d, record.getKeyShare().readIndex);
    assertArrayEquals(Hex.decode(key), record.getKeyShare().buffer);
    assertArrayEquals(hello, record.serialize());
  }

  @Test
  void helloRetryRequestGivesGroupAndCookie() {
    byte[] retry = Hex.decode("0303" + RANDOM + "00" + "1302" + "00" + "0016"
        + "002b00020304" + "003300020017" + "002c00060004a1b2c3d4");
    KeyRecord record = new KeyRecord();
    record.parse(retry, new int[1]);

    assertEquals(0x17, record.getSelectedGroup());
    assertArrayEquals(Hex.decode("0004a1b2c3d4"), record.getCookie());
    assertEquals(-1, record.getSelectedIdentity());
    assertArrayEquals(retry, record.serialize());
  }

  @Test
  void newSessionTicketRoundTripsWithLongNonce() {
    LeaseRecord ticket = new LeaseRecord(true);
    ticket.ttlSeconds = 3600;
    ticket.ticketNonce = new byte[200];
    Arrays.fill(ticket.ticketNonce, (byte) 7);
    ticket.ticket = Hex.decode("0102030405");
    ticket.setMaxEarlyDataSize(16384);
    byte[] bytes = ticket.serialize();

    LeaseRecord read = new LeaseRecord(true);
    int[] offset = {0};
    read.parse(bytes, offset);

    assertEquals(bytes.length, offset[0]);
    assertEquals(3600, read.ttlSeconds);
    assertEquals(ticket.ageAdd, read.ageAdd);
    assertArrayEquals(ticket.ticketNonce, read.ticketNonce);
    assertArrayEquals(ticket.ticket, read.ticket);
    assertEquals(16384, read.extensions.find(42).getIntValue());
    assertArrayEquals(bytes, read.serialize());
  }

  @Test
  void shortRecordsAndAbsentExtensions() {
    // a hello without extensions keeps legacy_version as its version
    byte[] bare = Hex.decode("0303" + RANDOM + "00" + "1301" + "00");
    KeyRecord record = new KeyRecord();
    record.parse(bare, new int[1]);
    assertEquals(0x0303, record.getVersion());
    assertNull(record.getKeyShare());

    byte[] cut = Arrays.copyOf(bare, 20);
    assertThrows(BufferUnderflowException.class, () -> new KeyRecord().parse(cut, new int[1]));
    byte[] ticket = Hex.decode("0000001000000001" + "03aabb");
    assertThrows(BufferUnderflowException.class, () -> new LeaseRecord(true).parse(ticket, new int[1]));
  }
}
