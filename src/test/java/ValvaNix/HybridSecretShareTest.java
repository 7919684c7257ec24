/*
 * Runs full hybrid key exchanges for three group ids and checks the byte lengths, that both sides
 * derive the same secret, and that bad groups and shares are refused. The client calls generate();
 * the server calls generateClassic() and then takes the client's offer. Each side then gets the
 * other's public bytes before toSecretBytes is called.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class HybridSecretShareTest {
  private static HybridSecretShare share(int group) {
    HybridSecretShare share = new HybridSecretShare();
    share.setGroupId(group);
    return share;
  }

  @Test
  void clientAndServerAgreeInEachGroup() throws Exception {
    // Each row holds a group id, then the lengths the loop checks: the first plus the second gives
    // the offer size, the first plus the third the reply size, and the fourth plus 32 the secret
    // size.
    int[][] groups = {{4587, 65, 1184, 1088, 32}, {4588, 32, 1184, 1088, 32}, {4589, 97, 1568, 1568, 48}};
    for (int[] g : groups) {
      HybridSecretShare client = share(g[0]);
      client.generate();
      byte[] offer = client.toPublicBytes();
      assertEquals(g[1] + g[2], offer.length);

      HybridSecretShare server = share(g[0]);
      // The server takes in the client's offer before producing its reply, so its public bytes
      // depend on that offer.
      server.generateClassic();
      server.setShare(offer);
      byte[] reply = server.toPublicBytes();
      assertEquals(g[1] + g[3], reply.length);
      client.setShare(reply);

      byte[] secret = client.toSecretBytes();
      assertEquals(g[4] + 32, secret.length);
      assertArrayEquals(secret, server.toSecretBytes());
    }
    // X25519MLKEM768 puts the ML-KEM part first, the others the ECC part
    HybridSecretShare client = share(4588);
    client.generate();
    assertArrayEquals(client.kemShare.toPublicBytes(), Arrays.copyOf(client.toPublicBytes(), 1184));
  }

  @Test
  void badGroupsAndSharesAreRefused() throws Exception {
    // An unsupported group id is refused, and generate() without any group throws.
    assertThrows(ShareException.class, () -> new HybridSecretShare().setGroupId(29));
    assertThrows(GenerationException.class, () -> new HybridSecretShare().generate());

    HybridSecretShare server = share(4587);
    server.generateClassic();
    // This length matches a reply rather than an offer for this group, so the server refuses it.
    assertThrows(ShareException.class, () -> server.setShare(new byte[65 + 1088]));
    byte[] offPoint = new byte[65 + 1184];
    // A correctly sized share whose first byte is 4 and whose remaining bytes are all zero is
    // still refused.
    offPoint[0] = 4;
    assertThrows(ShareException.class, () -> server.setShare(offPoint));
  }
}
