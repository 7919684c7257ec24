package ValvaNix;

/**
 * A sink of bytes for the codec streams.
 */
interface ByteOutput
{
	/** Writes the first len bytes of b. */
	void write(byte[] b, int len) throws StreamException;

	/**
	 * Pushes out the bytes held so far without ending the output.
	 */
	void flush() throws StreamException;

	/** Ends the output; recursive also finishes the sink below. */
	void finish(boolean recursive) throws StreamException;
}
