package ValvaNix;

import java.util.ArrayList;
import java.util.List;

/**
 * The extensions block of a TLS handshake message: a 16-bit length, then each extension as a 16-bit
 * type and its data with a 16-bit length.
 */
class ExtensionList
{
  private final List<Extension> items = new ArrayList<>();

  /** Replaces the extensions with those read from bs. */
  public void read(ByteStream bs) {
    // Replaces, so reading a second message does not add to the first message's extensions.
    this.items.clear();
    // Bounded by the outer 16-bit length, so the loop stops at the block's end and never reads the
    // fields that follow.
    ByteStream block = new ByteStream(bs.readBytes(bs.readUInt16()));
    while (block.remaining() > 0) {
      Extension ext = new Extension(block.readUInt16());
      ext.data = block.readBytes(block.readUInt16());
      this.items.add(ext);
    }
  }

  public byte[] toBytes() {
    ByteStream block = new ByteStream();
    // Written in list order, so extensions added through getField come last.
    for (Extension ext : this.items) {
      block.writeUInt16(ext.type);
      block.writeUInt16(ext.data.length);
      block.append(ext.data);
    }
    byte[] content = block.toByteArray();
    ByteStream bs = new ByteStream();
    // The outer length counts the entries only, not these two length bytes.
    bs.writeUInt16(content.length);
    bs.append(content);
    return bs.toByteArray();
  }

  public boolean contains(int type) {
    return find(type) != null;
  }

  /** The extension of this type, or null. */
  public Extension find(int type) {
    for (Extension ext : this.items) {
      // When a type appears twice, the first one is returned.
      if (ext.type == type) {
        return ext;
      }
    }
    return null;
  }

  /** The extension of this type; when there is none, a new empty one is added if create is set. */
  public Extension getField(int type, boolean create) {
    Extension ext = find(type);
    if (ext == null && create) {
      ext = new Extension(type);
      this.items.add(ext);
    }
    return ext;
  }
}
