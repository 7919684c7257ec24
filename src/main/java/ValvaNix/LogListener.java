package ValvaNix;

/**
 * Receives the errors and information lines of a parser.
 */
interface LogListener {
	/**
	 * An error carries a code; an information line has none.
	 */
	void error(int code, String message);

	/**
	 * Takes an information line, which has no code.
	 */
	void info(String message);

	/** Whether lines of this detail level (higher is more detailed) are wanted. */
	boolean isEnabled(int level);
}
