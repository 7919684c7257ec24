/*
 * Keeps two independent string values, each in its own StringHolder, read and replaced through
 * paired getters and setters.
 */
package ValvaNix;

class DualBuffer extends Object {

	private StringHolder first = new StringHolder();
	private StringHolder second = new StringHolder();

	public DualBuffer() {
	}

	public String getFirst() {
		return first.get();
	}

	public void setFirst(String value) {
		first.set(value);
	}

	public String getSecond() {
		return second.get();
	}

	public void setSecond(String value) {
		second.set(value);
	}

}
