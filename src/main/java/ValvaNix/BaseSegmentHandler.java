package ValvaNix;

/**
 * What a generic EDI reader asks of one format: its delimiters, its envelope segments and their ids,
 * and the fixing up of segments after they are read. segmentNames lists the envelope tags in the
 * order interchange header, group header, transaction header and trailer, group trailer,
 * interchange trailer ("" where the format has none). The version is the one of the transaction
 * being read.
 */
abstract class BaseSegmentHandler {

    /**
     * Six tags, in the order the class comment gives, with "" for one the format lacks.
     */
    protected String[] segmentNames;
    /**
     * Empty, never null, before any setVersion and after reset().
     */
    private String version = "";

    /**
     * This clears the version so that one from an earlier transaction is not reused.
     */
    public void reset() {
        this.version = "";
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Appends count copies of c; nothing when count is not positive.
     */
    protected void pad(int count, char c, StringBuilder builder) {
        for (int index = 0; index < count; ++index) {
            builder.append(c);
        }
    }

    public abstract int getFormatType();

    public abstract void applyDefaultDelimiters(DelimiterSet delimiters);

    public abstract String getSenderId(Segment segment);

    public abstract String getReceiverId(Segment segment);

    public abstract String getControlNumber(Segment segment);

    public abstract String getGroupControlNumber(Segment segment);

    public abstract String getMessageType(Segment segment);

    public abstract void processSegment(Segment segment);

    public abstract boolean hasFunctionalGroups();

    public abstract boolean hasReleaseCharacter();

    public abstract boolean hasRepetitionSeparator();

    public abstract boolean hasComponentSeparator();

    public abstract boolean hasSegmentTerminator();

    public abstract boolean validatesCounts();

    /**
     * The count is fixed per format, and so is each has... answer.
     */
    public abstract int getHeaderSegmentCount();

    /**
     * The segment a line holds, or null to leave the line to the reader.
     */
    public abstract Segment readSegment(FileTypeReader reader, String line) throws EdiException;

    public abstract SegmentDefinition getSegmentDefinition(String tag);

    /**
     * What a writer appends after each segment.
     */
    public abstract String getLineSuffix();

    public abstract void applyInterchangeHeader(Segment segment);

    public abstract void applyGroupHeader(Segment segment);

    public abstract void applyTransactionHeader(ParseContext context, String messageType, Segment segment);

    public abstract void applyTransactionTrailer(ParseContext context, Segment header, Segment trailer, int segmentCount);

    public abstract void applyInterchangeTrailer(Segment header, Segment trailer, int count);

    public abstract void applyGroupTrailer(Segment segment);
}
