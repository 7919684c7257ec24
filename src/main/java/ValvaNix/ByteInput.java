package ValvaNix;

/**
 * A source of bytes for the codec streams.
 */
interface ByteInput
{
	/** The next byte, or -1 at the end. */
	int read() throws StreamException;

	/** Reads up to len bytes into b from index 0 and returns the count, or -1 at the end. */
	int readBytes(byte[] b, int len) throws StreamException;
}
