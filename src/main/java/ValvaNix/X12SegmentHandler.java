package ValvaNix;

class X12SegmentHandler extends BaseSegmentHandler {

    private SegmentDefinition ixsSegment = new SegmentDefinition();
    private SegmentDefinition txsSegment = new SegmentDefinition();
    private SegmentDefinition txeSegment = new SegmentDefinition();
    private SegmentDefinition ixeSegment = new SegmentDefinition();

    public X12SegmentHandler() {
        this.initSegmentNames();
        this.initSegments();
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public int getFormatType() {
        return 4;
    }

    @Override
    public void applyDefaultDelimiters(DelimiterSet delimiters) {
        delimiters.setElementSeparator('\u0000');
        delimiters.setSubElementSeparator('\u0000');
        delimiters.setRepetitionSeparator('\u0000');
        delimiters.setSegmentTerminator('\u0000');
        delimiters.setComponentSeparator('\u0000');
    }

    @Override
    public String getSenderId(Segment segment) {
        return "";
    }

    @Override
    public String getReceiverId(Segment segment) {
        return "";
    }

    @Override
    public String getControlNumber(Segment segment) {
        return segment.getElementText(2);
    }

    @Override
    public String getGroupControlNumber(Segment segment) {
        return "";
    }

    @Override
    public String getMessageType(Segment segment) {
        return segment.getElement(0).getValue();
    }

    @Override
    public void processSegment(Segment segment) {
        if ("TXS".equals(segment.getTag())) {
            this.setVersion(segment.getElement(1).getValue());
        } else if (Strings.areEqual(segment.getTag(), "TXE")) {
            this.setVersion("");
        } else if (!"IXS".equals(segment.getTag()) && !"TXE".equals(segment.getTag())) {
            SegmentDefinition definition = segment.getDefinition();
            if (definition != null && segment.getElementCount() == 1 && definition.getElementCount() > 1) {
                // Split the single raw element into the definition's fixed-width elements
                String remaining = segment.getElement(0).getRawText();

                for (int index = 0; index < definition.getElementCount(); ++index) {
                    ElementDefinition elementDefinition = definition.getElementAt(index);
                    if (segment.getElementCount() == index) {
                        Element added = new Element();
                        added.setDefinition(elementDefinition);
                        segment.addElement(added);
                    }

                    Element element = segment.getElement(index);
                    String value;
                    if (remaining.length() > elementDefinition.getMaxLength()) {
                        value = remaining.substring(0, elementDefinition.getMaxLength());
                        remaining = remaining.substring(elementDefinition.getMaxLength());
                    } else {
                        StringBuilder builder = new StringBuilder(remaining);
                        this.pad(elementDefinition.getMaxLength() - remaining.length(), ' ', builder);
                        value = builder.toString();
                        remaining = "";
                    }

                    element.setValue(value);
                }
            }
        }

    }

    @Override
    public boolean hasFunctionalGroups() {
        return false;
    }

    @Override
    public boolean hasReleaseCharacter() {
        return false;
    }

    @Override
    public boolean hasRepetitionSeparator() {
        return false;
    }

    @Override
    public boolean hasComponentSeparator() {
        return false;
    }

    @Override
    public boolean hasSegmentTerminator() {
        return false;
    }

    @Override
    public boolean validatesCounts() {
        return false;
    }

    @Override
    public int getHeaderSegmentCount() {
        return 3;
    }

    @Override
    public Segment readSegment(FileTypeReader reader, String line) throws EdiException {
        return null;
    }

    @Override
    public SegmentDefinition getSegmentDefinition(String tag) {
        if ("IXS".equals(tag)) {
            return this.ixsSegment;
        } else if ("TXS".equals(tag)) {
            return this.txsSegment;
        } else if ("TXE".equals(tag)) {
            return this.txeSegment;
        } else {
            return "IXE".equals(tag) ? this.ixeSegment : null;
        }
    }

    @Override
    public String getLineSuffix() {
        return "";
    }

    @Override
    public void applyInterchangeHeader(Segment segment) {
        segment.setDefinition(this.ixsSegment);
    }

    @Override
    public void applyGroupHeader(Segment segment) {
    }

    @Override
    public void applyTransactionHeader(ParseContext context, String messageType, Segment segment) {
        if (segment.getElementCount() == 1) {
            Element element = segment.getElement(0);
            String controlNumber = "";
            String raw = element.getRawText();

            int start;
            int offset;
            for (start = 0; start < raw.length() && (raw.charAt(start) == '\r' || raw.charAt(start) == '\n'); ++start) {
            }

            // The version follows the 3-character type; the control number starts 28 characters in
            if (start >= 0 && raw.length() >= start + 3 + 2) {
                offset = start + 3;
                this.setVersion(raw.substring(offset, offset + 2));
                if (raw.length() >= start + 33) {
                    offset += 25;
                    controlNumber = raw.substring(offset, offset + 5);
                }
            }

            segment.setElementValue(0, messageType);
            segment.setElementValue(1, this.getVersion());
            segment.setElementValue(2, controlNumber);
        } else {
            segment.setDefinition(this.txsSegment);
        }

        this.txsSegment.attachContext(context);
    }

    @Override
    public void applyTransactionTrailer(ParseContext context, Segment header, Segment trailer, int segmentCount) {
        trailer.setDefinition(this.txeSegment);
    }

    @Override
    public void applyInterchangeTrailer(Segment header, Segment trailer, int count) {
        trailer.setDefinition(this.ixeSegment);
    }

    @Override
    public void applyGroupTrailer(Segment segment) {
    }

    private void initSegmentNames() {
        this.segmentNames = new String[]{"IXS", "", "TXS", "TXE", "", "IXE"};
    }

    private void initSegments() {
        this.ixsSegment.clear();
        this.txsSegment.clear();
        this.txeSegment.clear();
        this.ixeSegment.clear();
        this.registerSegment("IXS", this.ixsSegment);
        this.registerSegment("TXS", this.txsSegment);
        this.registerSegment("TXE", this.txeSegment);
        this.registerSegment("IXE", this.ixeSegment);
    }

    private void registerSegment(String tag, SegmentDefinition definition) {
        definition.setTag(tag);
        definition.setName(tag);
        if ("TXS".equals(tag)) {
            definition.addElement("Type", 4, 3, 3, true, "Message Type");
            definition.addElement("Version", 4, 2, 2, true, "Version Number");
            definition.addElement("CtrlNum", 4, 5, 5, true, "Control Number");
        } else if ("TXE".equals(tag)) {
            definition.addElement("", 4, 1, 10, false, "Number of Included Segments");
            definition.addElement("", 4, 1, 5, false, "Number of Included Functional Groups");
        }

    }
}
