package ValvaNix;

/**
 * Indicates the level to which something has been filled.
 */
enum FillState
{
	/**
	 * Nothing has been filled.
	 */
	Empty,
	Partial,
	Full
}
