package ValvaNix;

class DerSequenceParser
  extends Asn1Object
{
  TagReader tagReader = new TagReader();
  LengthReader lengthReader = new LengthReader();
  ValueReader valueReader = new ValueReader();

  IntegerReader optionalReader = new IntegerReader();

  ExtensionReader  extensionReader = new ExtensionReader();
  SequenceReader sequence;
  boolean      booleanValue = false;
  IntegerReader    serialNumber;
  ContextZeroReader contextZero;
  ContextOneReader context1;

  public DerSequenceParser()
  {
    tag = 48;
  }

  @Override
  protected int decode(byte[]data,int offset)
  {
    // The tag, length, value, integer and extension fields are read in that fixed order. The
    // fields after them are optional and are read only when their tag is the next one in the data.
    int scanTo = offset;
    scanTo = tagReader.read(data,scanTo);
    scanTo = lengthReader.read(data,scanTo);

    scanTo = valueReader.read(data,scanTo);

    scanTo = optionalReader.read(data,scanTo);

    scanTo = extensionReader.read(data,scanTo);

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 48)
    {
      sequence = new SequenceReader();
      scanTo = sequence.read(data,scanTo);
    }

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 1)
    {
      // Skips the tag and the length byte, which assumes a one-byte length. Only 0xff is read as
      // true.
      scanTo += 2;
      booleanValue = (data[scanTo] & 0xff) == 0xff;
      scanTo += 1;
    }

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 2)
    {
      serialNumber = new IntegerReader();
      scanTo = serialNumber.read(data,scanTo);
    }

    // 0xa0 and 0xa1 are the constructed context-specific tags [0] and [1].
    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 0xa0)
    {
      contextZero = new ContextZeroReader();
      scanTo = contextZero.read(data,scanTo);
    }

    if(hasTag(data,scanTo) && peekTag(data,scanTo) == 0xa1)
    {
      context1 = new ContextOneReader();
      scanTo = context1.read(data,scanTo);
    }

    return finish(data,scanTo);
  }
}
