/*
 * A stream writer component with its own settings and path handling. config answers or sets two
 * flags by name and passes every other setting to the base class. The path setters normalize their
 * input. Both input setters close any open source stream. write hands a copied slice of the
 * caller's bytes to writeBytes.
 */
package ValvaNix;

import java.io.InputStream;
import java.util.Arrays;

public class FileStreamWriter extends StreamWriterBase implements StreamWritable {
    private int status = 0;
    private boolean finished = false;
    private boolean mergeExtractedData = false;

    private String filePath = "";
    private String m_strFolderPath = "";

    private InputStream localStream = null;

    private DualSourceInputStream source = null;

    private byte[] defaultBuffer = DEFAULT_BUFFER;
    private int writeOffset = 0;

    /**
     * owner is assigned only when target is a ComponentOwner; otherwise it keeps whatever the base
     * class gave it.
     */
    public FileStreamWriter(Object target, Object stream) {
        super(stream);
        if (target instanceof ComponentOwner) {
            this.owner = (ComponentOwner) target;
        }
    }

    public void setWriteOffset(int writeOffset) {
        this.writeOffset = writeOffset;
    }

    /**
     * For each known name, a query returns the current value as text, and any other use sets the
     * value from the parser and returns an empty string.
     */
    @Override
    protected String config(ConfigEntry parser) throws StreamException {
        if (parser.is("writetoprogressevent")) {
            if (parser.isQuery()) {
                return "" + isWriteToProgressEvent();
            } else {
                setWriteToProgressEvent(parser.getBoolean());
                return "";
            }
        } else if (parser.is("MergeExtractedData")) {
            if (parser.isQuery()) {
                return "" + mergeExtractedData;
            } else {
                mergeExtractedData = parser.getBoolean();
                return "";
            }
        } else {
            return super.config(parser);
        }
    }

    /**
     * When state is 2, error 125 is reported through fail before the path would be stored.
     */
    public void setFilePath(String filePath) throws StreamException {
        if (this.state == 2) {
            fail(125, "Component is busy.");
        }

        this.filePath = normalize(filePath);
    }

    @Override
    public void setInput(String filePath) throws StreamException {
        super.setInput(filePath);
        closeStream();
    }

    /**
     * Unlike the string overload, this one stores the stream directly without calling the base
     * setter, then drops any open source.
     */
    @Override
    public void setInput(InputStream inputStream) {
        this.inputStream = inputStream;
        closeStream();
    }

    /**
     * The separator test reads the raw argument, not the normalized value. Example: "data" becomes
     * "data" plus pathSeparator, while "" stays empty.
     */
    public void setFolderPath(String folderPath) throws StreamException {
        m_strFolderPath = normalize(folderPath);
        if (!folderPath.equals("") && !endsWithSeparator(folderPath))
            m_strFolderPath += pathSeparator;
    }

    /**
     * source is cleared in finally, so a failed close still leaves no source behind; the failure
     * is rethrown wrapped in StreamException.
     */
    @Override
    protected void closeStream() {
        if (this.source != null) {
            try {
                this.source.close();
            } catch (Exception ex) {
                throw new StreamException(ex);
            } finally {
                this.source = null;
            }
        }
    }

    @Override
    public void write(byte[] bytes, int index, int count) {
        // Writes the count bytes that start at index.
        writeBytes(Arrays.copyOfRange(bytes, index, index + count), count, output, toProgressEvent);
    }

    private boolean endsWithSeparator(String path) {
        // An empty path has no last character, so it counts as having no separator; both slash
        // forms are accepted.
        if (path.length() == 0) return false;
        char c = path.charAt(path.length() - 1);
        return c == '/' || c == '\\';
    }

}
