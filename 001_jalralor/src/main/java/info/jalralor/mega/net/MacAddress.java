/*
 * Holds a six-byte MAC address that can be parsed from text, compared by value, written by the
 * binary serializer and printed as lowercase colon-separated hex. The array is copied on the way
 * in and cloned on the way out, so callers cannot change the stored bytes.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;

@BinarySerializable
public class MacAddress implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int SIZE = 6;

	@Serialize(offset = 1, itemCount = SIZE)
	private final byte[] bytes;

	/**
	 * Surrounding whitespace and mixed separators pass, e.g. " 00:1a-2b:3c:4d:5e ".
	 */
	private static final Pattern MAC_PATTERN = Pattern.compile("^\\s*[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){5}\\s*$");

	MacAddress(byte[] bytes) {
		// copyOf pads a short array with zeros and cuts a long one to SIZE bytes.
		this.bytes = Arrays.copyOf(bytes, SIZE);
	}

	private MacAddress() {
		bytes = null;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	public static boolean isAddress(String s) {
		return s != null && MAC_PATTERN.matcher(s).matches();
	}

	/**
	 * Accepts six hex pairs separated by ':' or '-'.
	 */
	public static MacAddress parse(String s) throws IllegalArgumentException {
		if (!isAddress(s)) {
			throw new IllegalArgumentException("Строка не является MAC-адресом");
		}
		// trim removes the whitespace the pattern allows, so parseInt sees only the hex pairs;
		// "ff" gives 255, which the cast stores as -1.
		String[] parts = s.trim().split("[:-]");
		byte[] buf = new byte[SIZE];
		for (int i = 0; i < SIZE; i++) {
			buf[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return new MacAddress(buf);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public boolean equals(Object obj) {
		// Comparing classes means a subclass instance never equals a plain MacAddress.
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Arrays.equals(bytes, ((MacAddress) obj).bytes);
	}

	@Override
	public String toString() {
		return FormatHelper.formatAddress(bytes, "%02x", ":");
	}
}
