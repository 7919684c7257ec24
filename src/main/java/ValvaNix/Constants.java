package ValvaNix;

/**
 * Values shared by the library parts.
 */
class Constants {
	static final byte[] EMPTY_BYTES = new byte[0];
}
