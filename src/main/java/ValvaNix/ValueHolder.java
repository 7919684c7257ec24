package ValvaNix;

/**
 * Read/write holder class that can be passed by reference to a method.
 */
abstract class ValueHolder<T> {
	/**
	 * Subclasses control writes, since setValue is protected.
	 */
	protected ValueHolder(T in_val) { value = in_val; }

	private T value;
	public T getValue() { return value; }

	protected void setValue(T in_value) { value = in_value; }
}
