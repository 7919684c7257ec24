package ValvaNix;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * A DER-encoded ASN.1 value: its tag and content octets. Subclasses decode the content into their
 * fields; a tag set before reading is the one the value must have.
 */
public abstract class Asn1Object {
  public int tag;
  /**
   * Empty until a value is read.
   */
  public byte[] content = Constants.EMPTY_BYTES;

  /** Reads the whole array as one value. */
  public void parse(byte[] data) {
    // read returns the offset after the value, so any bytes left over are an error.
    if (read(data, 0) != data.length) {
      throw new PkcsException("Malformed DER: data follows the value");
    }
  }

  public void parse(ByteStream in) {
    parse(in.readBytes(in.remaining()));
  }

  /** Reads the value at offset and returns the offset after it. */
  public int read(byte[] data, int offset) {
    // A value takes at least a tag byte and a length byte.
    if (offset + 2 > data.length) {
      throw new PkcsException("Malformed DER: truncated value");
    }
    int found = data[offset] & 0xff;
    // A tag of 0 accepts any tag, and the found tag then becomes this object's.
    if (tag != 0 && found != tag) {
      throw new PkcsException("Malformed DER: tag " + found + " where " + tag + " was expected");
    }
    int pos = offset + 1;
    int length = data[pos++] & 0xff;
    // Only the long form with 1 to 4 length bytes is accepted. 0x80 (indefinite) and longer forms
    // are refused.
    if (length > 0x80 && length <= 0x84) {
      int count = length & 0x7f;
      if (pos + count > data.length) {
        throw new PkcsException("Malformed DER: truncated length");
      }
      length = 0;
      while (count-- > 0) {
        length = (length << 8) | (data[pos++] & 0xff);
      }
    } else if (length >= 0x80) {
      throw new PkcsException("Malformed DER: unsupported length form");
    }
    // Four length bytes can make the int negative. A negative length and one past the data are
    // both refused.
    if (length < 0 || length > data.length - pos) {
      throw new PkcsException("Malformed DER: truncated value");
    }
    tag = found;
    // The content is a copy, and decode sees it from offset 0, so a subclass's offsets lie within
    // the content.
    content = Arrays.copyOfRange(data, pos, pos + length);
    decode(content, 0);
    return pos + length;
  }

  /** Decodes the content (data) from offset; returns the offset after what it read. */
  protected int decode(byte[] data, int offset) {
    return data.length;
  }

  protected boolean hasTag(byte[] data, int offset) {
    return offset < data.length;
  }

  protected int peekTag(byte[] data, int offset) {
    return data[offset] & 0xff;
  }

  /** Ends decoding: the fields read must fill the content. */
  protected int finish(byte[] data, int offset) {
    if (offset != data.length) {
      throw new PkcsException("Malformed DER: unexpected data in value");
    }
    return offset;
  }

  public byte[] encode() {
    return tlv(tag, content);
  }

  public int getInt() {
    // The content is big-endian two's complement. Values outside the int range throw
    // ArithmeticException, and empty content throws NumberFormatException.
    return new BigInteger(content).intValueExact();
  }

  /** The text of a string or time value. */
  public String getString() {
    return new String(content, StandardCharsets.UTF_8);
  }

  /** Encodes a value of the tag whose content is the parts in order. */
  static byte[] tlv(int tag, byte[]... parts) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      body.writeBytes(part);
    }
    int length = body.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The tag is written as a single byte.
    out.write(tag);
    if (length < 0x80) {
      out.write(length);
    } else {
      // This gives the minimal count of length bytes: 200 takes one (0x81 0xC8), 300 takes two
      // (0x82 0x01 0x2C).
      int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
      out.write(0x80 | count);
      for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
        // write keeps only the low 8 bits of its argument.
        out.write(length >>> shift);
      }
    }
    out.writeBytes(body.toByteArray());
    return out.toByteArray();
  }

  /** Reads the values from offset to the end of data, each as a new value of the type. */
  static <T extends Asn1Object> int readElements(byte[] data, int offset, Supplier<T> type,
      List<? super T> into) {
    while (offset < data.length) {
      T element = type.get();
      offset = element.read(data, offset);
      into.add(element);
    }
    return offset;
  }

  /**
   * Reads the [0] EXPLICIT value at offset as the type its PKCS OID names into field; returns the
   * offset after it.
   */
  static int readExplicit(byte[] data, int offset, Asn1Field<Asn1Object> field, String oid) {
    ApplicationException wrapper = new ApplicationException();
    // 0xA0 is the context-specific constructed [0]. read refuses any other tag.
    wrapper.tag = 0xa0;
    int next = wrapper.read(data, offset);
    switch (oid) {
      case "1.2.840.113549.1.7.1":
      case "1.2.840.113549.1.9.22.1":
        field.value = new OctetValue();
        break;
      case "1.2.840.113549.1.7.6":
        field.value = new EncryptedBagEntry();
        break;
      case "1.2.840.113549.1.12.10.1.3":
        field.value = new OidBagType();
        break;
      case "1.2.840.113549.1.12.10.1.2":
        field.value = new FallbackException();
        break;
      default:
        // Unlisted OIDs keep the inner value undecoded.
        field.value = new ApplicationException();
    }
    // The chosen type parses the wrapper's content, so that content must be exactly one value.
    field.value.parse(wrapper.content);
    return next;
  }
}
