/*
 * Wraps a device name stored as a fixed 32-byte, zero-padded string. The private constructor
 * serves reflective reading, which then sets name.
 */
package info.jalralor.controller;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
public class DeviceName {
	public static final int MAX_LENGTH = 32;

	@Serialize(offset = 0, maxLength = MAX_LENGTH)
	private final String name;

	public DeviceName(String name) {
		this.name = name;
	}

	private DeviceName() {
		name = null;
	}

	@Override
	public String toString() {
		return name;
	}
}
