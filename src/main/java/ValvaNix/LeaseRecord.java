package ValvaNix;

/**
 * Record made of a header, a ticket nonce, a ticket and extensions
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
	public int 	   ageAdd = 0;
	public byte[]  ticketNonce = Constants.EMPTY_BYTES;
	public byte[]  ticket = Constants.EMPTY_BYTES;
	public ExtensionList extensions = new ExtensionList();
	

	
	/////////////////////////////////////////////////////////////
	public LeaseRecord(boolean enabled)
	{
		this.enabled = enabled;
		
		// Generate a random 4-byte ticket age add
		ageAdd = (int) CommonUtil.readInt(CryptoRandom.generate(4), 0, 4);
	}
	
	
	
	/////////////////////////////////////////////////////////////
	public void setMaxEarlyDataSize(int size)
	{
		// Set the max_early_data_size of the early_data extension
		extensions.getField(42, true).setInt(size);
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
			ageAdd = vs.readInt();
			
			// Parse the ticket nonce
			int ticketNonceLength = vs.readByte() & 0xFF;
			if (ticketNonceLength > 0)
				ticketNonce = vs.readBytes(ticketNonceLength);
			
			// Parse the ticket
			ticket = vs.readBytes(vs.readUInt16());
			
			// Parse the extensions
			extensions.read(vs);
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
			vs.writeInt(ageAdd);
			
			// Add the ticket nonce raw bytes
			vs.writeByte(ticketNonce.length);
			if (ticketNonce.length > 0)
				vs.append(ticketNonce);
			
			// Add the ticket
			vs.writeUInt16(ticket.length);
			vs.append(ticket);
			
			// Add the extensions as raw bytes
			vs.append(extensions.toBytes());
		}
		
		return vs.toByteArray();
	}
}
