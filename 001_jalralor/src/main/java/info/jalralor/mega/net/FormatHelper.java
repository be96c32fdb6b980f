package info.jalralor.mega.net;

public final class FormatHelper {

	private FormatHelper() {
	}

	/**
	 * Prints each byte as unsigned with the format, e.g. "%d" and "." give "192.168.0.200".
	 */
	public static String formatAddress(byte[] bytes, String format, String separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) result.append(separator);
			// & 0xFF prints bytes above 127 unsigned, e.g. (byte) 200 as 200, not -56. An empty
			// array gives "".
			result.append(String.format(format, bytes[i] & 0xFF));
		}
		return result.toString();
	}
}
