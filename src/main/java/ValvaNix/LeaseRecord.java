package ValvaNix;

/**
 * Record made of a header, extra data, a payload and a nested record
 * that can be parsed from and serialized to bytes.
 */
class LeaseRecord
{
	/////////////////////////////////////////////////////////////
	public boolean enabled = true;
	/**
	 * 7*24*60*60 = 604800 seconds.
	 */
	public int 	   ttlSeconds = 7 * 24 * 60 * 60; // Default record TTL is 1 week
	public int 	   nonce = 0;
	public byte[]  extraData = Constants.EMPTY_BYTES;
	public byte[]  payload = Constants.EMPTY_BYTES;
	public ExtensionList nestedRecord = new ExtensionList();
	

	
	/////////////////////////////////////////////////////////////
	public LeaseRecord(boolean enabled)
	{
		this.enabled = enabled;
		
		// Generate a random 4-byte nonce
		nonce = (int) CommonUtil.readInt(CryptoRandom.generate(4), 0, 4);
	}
	
	
	
	/////////////////////////////////////////////////////////////
	public void setLevel(int level)
	{
		// Set the level field of the nested record
		nestedRecord.getField(42, true).setInt(level);
	}
	
	
	
	/////////////////////////////////////////////////////////////
	public void parse(byte[] rawRecordData, int[] offset)
	{
		// Open a stream at the current offset
		ByteStream vs = new ByteStream(rawRecordData, offset[0], (rawRecordData.length - offset[0]));

		// A disabled record reads nothing, and the offset does not move.
		if (enabled)
		{
			// Parse the header
			ttlSeconds = vs.readInt();
			nonce = vs.readInt();
			
			// Parse the extraData
			int extraDataLength = vs.readByte() & 0xFF;
			if (extraDataLength > 0)
				extraData = vs.readBytes(extraDataLength);
			
			// Parse the payload
			payload = vs.readBytes(vs.readUInt16());
			
			// Parse the nested record
			nestedRecord.read(vs);
		}
		
		// Advance the offset past the parsed data
		offset[0] += vs.getPosition();
	}
	
	

	/////////////////////////////////////////////////////////////
	public byte[] serialize()
	{
		ByteStream vs = new ByteStream();
		
		if (enabled)
		{
			// Add the header
			vs.writeInt(ttlSeconds);
			vs.writeInt(nonce);
			
			// Add the extraData raw bytes
			vs.writeByte(extraData.length);
			if (extraData.length > 0)
				vs.append(extraData);
			
			// Add the payload
			vs.writeUInt16(payload.length);
			vs.append(payload);
			
			// Add the nested record as raw bytes
			vs.append(nestedRecord.toBytes());
		}
		
		return vs.toByteArray();
	}
}
