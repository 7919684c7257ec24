package ValvaNix;

class DerSequenceParser
  extends Asn1Object
{
  TagReader version = new TagReader();
  LengthReader policy = new LengthReader();
  ValueReader messageImprint = new ValueReader();

  IntegerReader serialNumber = new IntegerReader();

  ExtensionReader  genTime = new ExtensionReader();
  SequenceReader accuracy;
  boolean      ordering = false;
  IntegerReader    nonce;
  ContextZeroReader tsa;
  ContextOneReader extensions;

  public DerSequenceParser()
  {
    tag = 48;
  }

  @Override
  protected int decode(byte[]data,int offset)
  {
    // The version, policy, imprint, serial number and time fields are read in that fixed order. The
    // fields after them are optional and are read only when their tag is the next one in the data.
    int scanTo = offset;
    scanTo = version.read(data,scanTo);
    scanTo = policy.read(data,scanTo);

    scanTo = messageImprint.read(data,scanTo);

    scanTo = serialNumber.read(data,scanTo);

    scanTo = genTime.read(data,scanTo);

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 48)
    {
      accuracy = new SequenceReader();
      scanTo = accuracy.read(data,scanTo);
    }

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 1)
    {
      // Skips the tag and the length byte, which assumes a one-byte length. Only 0xff is read as
      // true.
      scanTo += 2;
      ordering = (data[scanTo] & 0xff) == 0xff;
      scanTo += 1;
    }

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 2)
    {
      nonce = new IntegerReader();
      scanTo = nonce.read(data,scanTo);
    }

    // 0xa0 and 0xa1 are the constructed context-specific tags [0] and [1].
    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 0xa0)
    {
      tsa = new ContextZeroReader();
      scanTo = tsa.read(data,scanTo);
    }

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 0xa1)
    {
      extensions = new ContextOneReader();
      scanTo = extensions.read(data,scanTo);
    }

    return finish(data,scanTo);
  }
}
