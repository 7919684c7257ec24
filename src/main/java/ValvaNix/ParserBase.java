package ValvaNix;

/**
 * Root of the parsers that read a whole binary file held in memory.
 */
abstract class ParserBase {
	/**
	 * The whole file is passed at once rather than streamed.
	 */
	public abstract void parse(byte[] data);
}
