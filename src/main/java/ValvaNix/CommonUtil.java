package ValvaNix;

import java.io.File;

/**
 * Static helpers for paths, files, error texts and big-endian numbers.
 */
class CommonUtil {
	static String errorMessage(int code) {
		// Only code 147 has its own text; any other gives "Error <code>.".
		return code == 147 ? "The data is not a valid keybox." : "Error " + code + ".";
	}

	static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	static boolean fileExists(String path) {
		return new File(path).isFile();
	}

	static void combinePath(String directory, String name, TextBuilder result) {
		result.set(new File(directory, name).getPath());
	}

	/** Reads count bytes at offset as an unsigned big-endian number. */
	static long readInt(byte[] data, int offset, int count) {
		long result = 0;
		for (int i = 0; i < count; i++)
			result = (result << 8) | (data[offset + i] & 0xFF);
		return result;
	}
}
