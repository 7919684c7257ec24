package ValvaNix;

/**
 * A ValueHolder of a string that anyone may write.
 */
class StringHolder extends ValueHolder<String> {
	/**
	 * Holds null until set.
	 */
	public StringHolder() { super(null); }

	public String get() { return getValue(); }

	public void set(String value) { setValue(value); }
}
