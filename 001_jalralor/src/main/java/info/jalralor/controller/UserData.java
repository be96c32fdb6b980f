/*
 * Holds exactly SIZE ints, laid out as 64 consecutive little-endian ints, or 256 bytes. The public
 * constructor pads shorter input with zeros and cuts longer input to SIZE, and equality compares
 * contents.
 */
package info.jalralor.controller;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.util.Arrays;

/**
 * The board's user data: SIZE numbers that its display shows (the currency rates).
 */
@BinarySerializable
public class UserData {
	public static final int SIZE = 64;

	@Serialize(offset = 0, itemCount = SIZE)
	private final int[] data;

	public UserData(int[] data) {
		this.data = Arrays.copyOf(data, SIZE);
	}

	private UserData() {
		data = null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UserData && Arrays.equals(data, ((UserData) obj).data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	@Override
	public String toString() {
		return Arrays.toString(data);
	}
}
