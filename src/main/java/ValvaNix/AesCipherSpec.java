package ValvaNix;

/**
 * Model used with the CipherSpec crypto API to
 * specify encryption parameters.
 */
public class AesCipherSpec extends CipherSpec
{
	/////////////////////////////////////////////////////////
	public AesCipherSpec()
	{
		// Only 128-bit keys are allowed; the IV may be 64 bits or longer in steps of 32.
		legalKeySizes = new SizeRange[] { new SizeRange(128,  128,  0) };
		legalIvSizes = new SizeRange[] { new SizeRange( 64,  2147483615,  32) };
		// Defaults: 8-byte IV, 64-bit tag, 16-byte key, since keyBits / 8 = 16 and ivBits / 8 = 8.
		ivBits = 64;
		tagBits = 64;
		keyBits = 128;
		mode = 1;
		padding = 1;
	}
	
	
	/////////////////////////////////////////////////////////
	@Override
	public void generateKey() throws CryptoException
	{
		// Generate a random symmetric key of the configured size
		setKey(CryptoRandom.generate(keyBits / 8));
	}
	
	
	/////////////////////////////////////////////////////////
	@Override
	public void generateNonce() throws CryptoException
	{
		// Generate a random IV of the configured size
		setIv(CryptoRandom.generate(ivBits / 8));
	}
	
	
	/////////////////////////////////////////////////////////
	@Override
	public CipherTransform createEncryptor(byte[] iv, byte[] key)
			throws CryptoException
	{
		// Create instances of the cryptographic algorithms per the current settings
		return new CipherEncryptor(iv,
				key,
				mode,
				padding,
				ivBits / 8,
				tagBits);
	}


	/////////////////////////////////////////////////////////
	@Override
	public CipherTransform createDecryptor(byte[] iv, byte[] key)
			throws CryptoException
	{
		// Create instances of the cryptographic algorithms per the current settings
		return new CipherDecryptor(iv,
				key,
				mode,
				padding,
				ivBits / 8,
				tagBits);
	}
}
