/*
 * Wraps array copying and min, and turns a stream error number into message text.
 */
package ValvaNix;

/**
 * Helpers of the codec streams.
 */
final class StreamUtil
{
	static void copy(byte[] src, int srcPos, byte[] dest, int destPos, int len)
	{
		System.arraycopy(src, srcPos, dest, destPos, len);
	}

	static int min(int a, int b)
	{
		return Math.min(a, b);
	}

	static String getErrorMessage(int code)
	{
		// Only 105 has its own text; any other code, e.g. 7, gives "Stream error 7.".
		return (code == 105) ? "Unexpected end of input." : "Stream error " + code + ".";
	}
}
