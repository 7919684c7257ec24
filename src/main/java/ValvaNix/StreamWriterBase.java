package ValvaNix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Writes decoded bytes to its output, an OutputStream or the path of a file, and, when set to, to
 * the owner's progress events. State 2 means busy.
 */
public abstract class StreamWriterBase {
    /**
     * One shared array of length zero, so nothing can be written into it.
     */
    protected static final byte[] DEFAULT_BUFFER = new byte[0];
    protected static final String pathSeparator = File.separator;

    protected ComponentOwner owner;
    protected int state = 0;
    protected InputStream inputStream;
    protected String inputFile = "";
    protected Object output;
    protected boolean toProgressEvent = false;

    protected StreamWriterBase(Object output) {
        this.output = output;
    }

    /**
     * The settings of this class; a setting of another name has no value here.
     */
    protected String config(ConfigEntry parser) throws StreamException {
        return "";
    }

    public boolean isWriteToProgressEvent() {
        return toProgressEvent;
    }

    public void setWriteToProgressEvent(boolean toProgressEvent) {
        this.toProgressEvent = toProgressEvent;
    }

    /**
     * Never returns: it always throws.
     */
    protected void fail(int code, String message) throws StreamException {
        throw new StreamException(code, message);
    }

    /**
     * Turns either separator into this system's.
     */
    protected String normalize(String path) {
        // e.g. "a/b\c" becomes "a\b\c" on Windows and "a/b/c" elsewhere.
        return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    }

    /**
     * A file input drops any stream set before, while setInput(InputStream) leaves inputFile as it
     * is.
     */
    public void setInput(String filePath) throws StreamException {
        this.inputFile = normalize(filePath);
        this.inputStream = null;
    }

    public void setInput(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    protected abstract void closeStream();

    /**
     * Writes the first count bytes to output (a file is appended to) and, with toProgressEvent, hands
     * them to the owner.
     */
    protected void writeBytes(byte[] bytes, int count, Object output, boolean toProgressEvent) {
        // The owner hears of the bytes before they are written, so it has them even when the write
        // then fails.
        if (toProgressEvent && owner != null) {
            owner.fireProgress(bytes, count);
        }
        try {
            // Any other output, null included, gets nothing written.
            if (output instanceof OutputStream) {
                ((OutputStream) output).write(bytes, 0, count);
            } else if (output instanceof String) {
                // Each call appends, creating the file when needed; Files.write takes a whole
                // array, so only the first count bytes are copied.
                Files.write(Path.of(normalize((String) output)), Arrays.copyOf(bytes, count),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            // The IOException leaves unchecked, wrapped.
            throw new StreamException(e);
        }
    }
}
