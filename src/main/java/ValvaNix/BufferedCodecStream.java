package ValvaNix;

/**
 * Provides a base implementation for ByteInput and ByteOutput stream 
 * conversions that uses an internal buffer.
 */
abstract class BufferedCodecStream extends Codec implements ByteInput, ByteOutput
{
	/////////////////////////////////////////////////////////////////
	private long limit = 0;
	private boolean bounded = false;
	private ByteInput source = null;
	private boolean firstWrite = true;
	private ByteOutput sink = null;
	/**
	 * The read and write paths both use this 131072-byte buffer and the same position fields.
	 */
	protected byte[] buffer = new byte[131072];
	protected int readPos = 0;
	protected int bufferEnd = 0;
	private ByteList pending = new ByteList();
	

	/////////////////////////////////////////////////////////////////
	public BufferedCodecStream()
	{ 
		pending.clear();
	}
	
	
	/////////////////////////////////////////////////////////////////
	@Override
	public boolean isOpen() { return true; }
	

	
	/////////////////////////////////////////////////////////////////
	public abstract int available();
	
	
	
	/////////////////////////////////////////////////////////////////
	public void setLimit(long in_l)
	{
		// Ignore any negative limit as this implies no limit
		if (in_l < 0) 
			in_l = -1;
		
		limit = in_l;
	}
	
	
	/////////////////////////////////////////////////////////////////
	public void setBounded(boolean in_b) { bounded = in_b; }
	
	
	/////////////////////////////////////////////////////////////////
	public void setSource(ByteInput in_source) { source = in_source; }
	
	
	/////////////////////////////////////////////////////////////////
	public void setSink(ByteOutput in_sink) { sink = in_sink; }
	
	
	/////////////////////////////////////////////////////////////////
	protected long getLimit() { return limit; }
	
	
	/////////////////////////////////////////////////////////////////
	protected boolean isBounded() { return bounded; }
	
	
	/////////////////////////////////////////////////////////////////
	protected boolean hasSource() { return (source != null); }
	
	
	/////////////////////////////////////////////////////////////////
	protected boolean hasSink() { return (sink != null); }
	
	
	/////////////////////////////////////////////////////////////////
	@Override
	public int read() throws StreamException
	{
		int in_data = -1;
	  
		if (readPos >= bufferEnd)
		{
			// No bytes left to consume in the input buffer -
			// fill the buffer with the required number of bytes
			fillBuffer();
		
			// bufferEnd is 0 after a fill only at end of input.
			if (bufferEnd == 0)
				return in_data; // EOF
		}
	  
		// Read another byte from the buffer
		in_data = (int)buffer[readPos++] & 0xFF;
		
		return in_data;
	}
	
	
	/////////////////////////////////////////////////////////////////
	@Override
	public int readBytes(byte[] b, int len) throws StreamException
	{
		int itemsRead = 0;
		int bufferAvail = 0;
		int bytesToCopy = 0;
		int inByte = read();
		int items = len;

		if (inByte == -1)
			return inByte;

		b[0] = (byte)inByte;
		itemsRead++;
		
		for (--items; items > 0; items -= bytesToCopy)
		{
			if (readPos >= bufferEnd)
			{
				// No bytes left to consume in the input buffer - fill the buffer
				fillBuffer();

				if (bufferEnd == 0)
					return itemsRead; // EOF
			}
			
			bufferAvail = bufferEnd - readPos;
			
			bytesToCopy = (items < bufferAvail) ? items : bufferAvail;
	        
			// Copy the bytes from the buffer to the output array
			StreamUtil.copy(buffer, readPos, b, itemsRead, bytesToCopy);

			// ** Update the required pointers **
			readPos += bytesToCopy; // increment buffer read pointer

			itemsRead += bytesToCopy;   // increase the return result
		}
		
		return itemsRead;
	}
	
	
	/////////////////////////////////////////////////////////////////
	public void reset() { readPos = 0; } // Seek to start
	
	
	/////////////////////////////////////////////////////////////////
	@Override
	public void write(byte[] b, int len) throws StreamException
	{
		int bytesToWrite = 0; 
		int bufferSpace = 0;
		int offset = 0;
		int numBytes = len;
		
		for ( ; numBytes > 0; numBytes -= bytesToWrite)
		{
			// A full buffer is encoded and flushed to the sink before more bytes are copied in.
			if (bufferEnd >= 131072)
				flush(); // flush the buffer

			bufferSpace =  (131072 - bufferEnd);
			
			bytesToWrite = StreamUtil.min(numBytes, bufferSpace);
			
			StreamUtil.copy(b, offset, buffer, bufferEnd, bytesToWrite);
			
			bufferEnd += bytesToWrite;
			
			offset += bytesToWrite;
		}
	}
	

	/////////////////////////////////////////////////////////////////
	@Override
	public void flush() throws StreamException
	{
		writeBlock();
		sink.flush();
	}
	
	
	/////////////////////////////////////////////////////////////////
	@Override
	public void finish(boolean recursive) throws StreamException
	{
		flush();
		
		onFinish();
		
		// Leftover chunked data, 131072 bytes or less, goes out as a final chunk marked as not
		// continued.
		if (pending.size() > 0)
		{
			ByteList psaChunk = new ByteList();
			Codec.writeChunkHeader(psaChunk, pending.size(), false);
			
			sink.write(psaChunk.getBytes(), psaChunk.size());
			sink.write(pending.getBytes(), pending.size());
			pending.clear();
		}
		
		if (recursive)
			sink.finish(recursive);
	}
	
	
	
	
	/*
	 * ** Subclass Interface **
	 */
	
	/////////////////////////////////////////////////////////////////
	protected abstract void fillBuffer() throws StreamException;

	
	/////////////////////////////////////////////////////////////////
	protected int readFromSource(byte[] b, int len) throws StreamException
	{
		int nNumBytes = 0;
		
		if (source == null)
			throw new StreamException(105, StreamUtil.getErrorMessage(105));
			
		// Special case for bounded streams: read the next length header
		while (isBounded() && getLimit() == 0)
			readLength();
		
		// If limiting the amount of reading then limit to remaining amount
		if (getLimit() >= 0)
		{ 
			// Example: with len 100 and a limit of 40, only 40 bytes are read.
			len = (len < getLimit()) ? len : (int)getLimit();
		}

		if (len > 0)
		{
			// Read the data
			nNumBytes = source.readBytes(b, len);
					
			if (nNumBytes >= 0) 
			{             
				// Limiting the amount of reading ?
				if (getLimit() >= 0)
				{
					setLimit(getLimit() - nNumBytes);
				
					// Reaching the end of a segment reads the next header straight away.
					if (getLimit() == 0)
						readLength();
				}
			}
			else
				return nNumBytes;
		}
		else
			nNumBytes = -1;

		return nNumBytes;
	}
	

	/////////////////////////////////////////////////////////////////
	protected abstract void writeBlock() throws StreamException;
	
	
	/////////////////////////////////////////////////////////////////
	protected void onFinish() throws StreamException { return; }
	
	
	/////////////////////////////////////////////////////////////////
	protected void writeData(byte[] b, int len) throws StreamException
	{
		// The header and initial vector go out once, before the first data. When chunked, the
		// vector is queued so it lands inside the first chunk.
		if (firstWrite)
		{
			ByteList pBlockHeader = new ByteList();
			
			// Add the required length descriptor
			writeLengthHeader(pBlockHeader);
			
			sink.write(pBlockHeader.getBytes(), pBlockHeader.size());
			
			pending.clear();
		
			// Add the required initial vector for encoding
			if (isChunked())
				pending.append(getInitialVector(), getInitialVectorLength());
			else
				sink.write(getInitialVector(), getInitialVectorLength());
	
			firstWrite = false;
		}
		
		if (isChunked())
		{
			pending.append(b, len);
	    
			// Only full 131072-byte chunks are sent here; the remainder waits for more data or for
			// finish.
			while (pending.size() > 131072)
			{
				ByteList psaChunk = new ByteList();
				Codec.writeChunkHeader(psaChunk, 131072, true);
				
				sink.write(psaChunk.getBytes(), psaChunk.size());
				sink.write(pending.getBytes(), 131072);
				pending.removeFirst(131072);
			}
		}
		else
			sink.write(b, len);
	}
	

	/////////////////////////////////////////////////////////////////
	private void readLength() throws StreamException
	{
		if (!isChunked() || !isBounded() || !hasSource())
			return; // Not Bounded - no need to read length

		byte[] b = new byte[5];
		int inByte = 0; 
		long dataLen = 0;

		// Read the length header
		inByte = source.read();

		// No more data
		if (inByte < 0)
			throw new StreamException(105, StreamUtil.getErrorMessage(105));

		b[0] = (byte)inByte;
		boolean isEncoded = isChunked();
		// The first byte tells how many more length bytes follow; at most 4, since b holds 5.
		dataLen = decodeLength(b, isEncoded, true);

		if (dataLen > 0)
		{
			for (int index = 0; index < dataLen; index++)
			{
				inByte = source.read();

				// No more data
				if (inByte < 0)
					throw new StreamException(105, StreamUtil.getErrorMessage(105));

				b[index + 1] = (byte)inByte;
			}
		}
		
		// Update the number of bytes that can be read
		setLimit(decodeLength(b, isEncoded, false));
		// The continuation flag in the first byte decides whether another header comes after this
		// segment.
		setBounded(Codec.isContinued(b[0]));
	}
	
	
	/////////////////////////////////////////////////////////////////
	private void writeLengthHeader(ByteList b)
	{
		// The chunked form keeps 6 bits of the codec id; the plain form keeps 4 bits shifted left
		// by 2, with the low bits set to 3.
		if (isChunked())
			b.add((byte)(0x80 | 0x40 | (getCodecId() & 0x3F)));
		else
			b.add((byte)(0x80 | 0x03 | ((getCodecId() & 0x0F) << 2)));
	}
}
