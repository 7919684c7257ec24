package ValvaNix;

/**
 * A packet stream: a header byte names the codec, and lengths follow in the new form (one, two or
 * five bytes, or a partial length of 2^n after which another length comes) or, with the old form,
 * the header's low two bits give one, two or four length bytes, or none for an open-ended length.
 */
abstract class Codec implements CodecInstance
{
	/////////////////////////////////////////////////////////////////
	public abstract boolean isOpen();

	protected abstract int getCodecId();

	/** Whether the data goes out in chunks, each after its own length. */
	protected abstract boolean isChunked();

	protected abstract byte[] getInitialVector();

	protected abstract int getInitialVectorLength();


	/////////////////////////////////////////////////////////////////
	/**
	 * With count set, the number of length bytes that follow b[0]; otherwise the length that b
	 * holds (-1 for an open-ended old-form length). In the new form b[0] is the first length byte,
	 * in the old form the header byte.
	 */
	protected static long decodeLength(byte[] b, boolean encoded, boolean count)
	{
		int first = b[0] & 0xFF;
		int follow;
		// In the old form the low two bits, 0 to 3, give 1, 2, 4 or 0 length bytes.
		if (!encoded)
			follow = new int[] {1, 2, 4, 0}[first & 3];
		else
			follow = (first < 192 || isContinued(b[0])) ? 0 : (first < 224) ? 1 : 4;

		if (count)
			return follow;
		if (!encoded && follow == 0)
			return -1;
		if (encoded && follow == 0)
			return (first < 192) ? first : 1L << (first & 0x1F);
		if (encoded && follow == 1)
			return ((first - 192) << 8) + (b[1] & 0xFF) + 192;

		long len = 0;
		for (int i = 1; i <= follow; i++)
			len = (len << 8) | (b[i] & 0xFF);
		return len;
	}


	/////////////////////////////////////////////////////////////////
	/**
	 * A continued chunk gets a partial length, so len must be a power of two; a last chunk gets its
	 * exact length.
	 */
	static void writeChunkHeader(ByteList b, int len, boolean continued)
	{
		if (continued)
			b.add((byte)(224 | Integer.numberOfTrailingZeros(len)));
		else if (len < 192)
			b.add((byte)len);
		else if (len < 8384)
		{
			b.add((byte)(((len - 192) >> 8) + 192));
			b.add((byte)(len - 192));
		}
		else
		{
			// The marker 255 is followed by the length in four big-endian bytes.
			b.add((byte)255);
			for (int shift = 24; shift >= 0; shift -= 8)
				b.add((byte)(len >> shift));
		}
	}


	/////////////////////////////////////////////////////////////////
	/** Whether a first length byte is a partial length, after which another length follows. */
	static boolean isContinued(byte first)
	{
		int value = first & 0xFF;
		// 255 starts a five-byte length, so it is not a partial length.
		return value >= 224 && value < 255;
	}
}
