package ValvaNix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A growable byte buffer.
 */
class ByteString {
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();

	public void clear() {
		content.reset();
	}

	public void append(byte[] data, int offset, int length) {
		content.write(data, offset, length);
	}

	public void assign(byte[] data, int offset, int length) {
		// Replaces the content, where append alone would add to it.
		clear();
		append(data, offset, length);
	}

	public int length() {
		return content.size();
	}

	/** The bytes held, exactly length() of them. */
	public byte[] bytes() {
		// A new copy on each call, so changing it leaves the buffer as it was.
		return content.toByteArray();
	}

	/** The bytes read as UTF-8 text. */
	public String toText() {
		// Malformed UTF-8 is replaced, not rejected.
		return content.toString(StandardCharsets.UTF_8);
	}

	public boolean equalsText(String text) {
		return toText().equals(text);
	}
}
