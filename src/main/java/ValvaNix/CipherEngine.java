/*
 * Wraps a Bouncy Castle stream or CBC block cipher picked by name. Init must run before process;
 * the object then keeps the cipher state between process calls, so data can go through in pieces
 * with last set only on the final one.
 */
package ValvaNix;

import java.util.Arrays;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A symmetric cipher by name ("aes", "tripledes", "rc2", or the stream cipher "rc4"). Mode 1 is
 * CBC; padding 1 is none, 2 is PKCS#7.
 */
class CipherEngine {
  private StreamCipher stream;
  private BufferedBlockCipher block;

  /**
   * The decrypt flag is inverted into Bouncy Castle's encryption flag. RC4 ignores the IV, mode
   * and padding; any padding value but 2 gives an unpadded cipher, whose final input must fill
   * whole blocks.
   */
  public void init(String name, byte[] key, byte[] iv, boolean decrypt, int mode, int padding) {
    if (name.equals("rc4")) {
      stream = new RC4Engine();
      stream.init(!decrypt, new KeyParameter(key));
      return;
    }
    BlockCipher engine = name.equals("aes") ? AESEngine.newInstance()
        : name.equals("tripledes") ? new DESedeEngine()
        : name.equals("rc2") ? new RC2Engine() : null;
    if (engine == null || mode != 1) {
      throw new IllegalArgumentException("Unsupported cipher " + name + ", mode " + mode);
    }
    BlockCipher cbc = CBCBlockCipher.newInstance(engine);
    block = padding == 2 ? new PaddedBufferedBlockCipher(cbc, new PKCS7Padding())
        : new BufferedBlockCipher(cbc);
    block.init(!decrypt, new ParametersWithIV(new KeyParameter(key), iv));
  }

  /** Processes the bytes; with last, the output also holds the final block. */
  public byte[] process(byte[] data, int offset, int length, boolean last)
      throws InvalidCipherTextException {
    // A stream cipher returns as many bytes as it takes in.
    if (stream != null) {
      byte[] out = new byte[length];
      stream.processBytes(data, offset, length, out, 0);
      return out;
    }
    // Without last, getUpdateOutputSize sizes only what the buffered full blocks release; with
    // last, getOutputSize also covers the final block, and the copy trims to the bytes actually
    // written, as when PKCS#7 decryption strips its padding.
    byte[] out = new byte[last ? block.getOutputSize(length) : block.getUpdateOutputSize(length)];
    int count = block.processBytes(data, offset, length, out, 0);
    if (last) {
      count += block.doFinal(out, count);
    }
    return Arrays.copyOf(out, count);
  }
}
