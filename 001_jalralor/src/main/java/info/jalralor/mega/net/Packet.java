/*
 * Holds the header fields shared by the packet classes that extend it. Those classes add their own
 * serialized fields and set their type in their constructors. The type is kept as its raw short
 * code, so decoding and checkType work on the number even when no enum constant matches.
 * PacketBytesTest counts this header as 13 bytes: type 2, MAC 6, sequence 4, status 1.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * The header every packet starts with: type, the device's MAC, the request number an answer
 * repeats, and the answer's status (0 is success).
 */
@BinarySerializable
public class Packet {
	public static final byte STATUS_OK = 0;
	public static final byte STATUS_REFUSED = 1;

	@Serialize(offset = 0)
	private short packetType;

	@Serialize(offset = 1)
	private MacAddress macAddress;

	@Serialize(offset = 2)
	private int sequence;

	/**
	 * A new packet carries 0 (success) until setStatus changes it.
	 */
	@Serialize(offset = 3)
	private byte status = STATUS_OK;

	private transient boolean waitForMultipleResponses;

	public Packet() {
	}

	public PacketType getPacketType() {
		// fromCode returns null for an unknown code, so an unrecognized type reads back as null
		// here.
		return PacketType.fromCode(packetType);
	}

	public void setPacketType(PacketType packetType) {
		this.packetType = packetType.getCode();
	}

	public void checkType(PacketType expected) throws InvalidPacketException {
		// Raw codes are compared, so an unknown code fails here with a message ending in "got
		// null".
		if (packetType != expected.getCode()) {
			throw new InvalidPacketException("Expected packet " + expected + ", got " + getPacketType());
		}
	}

	public void setWaitForMultipleResponses(boolean waitForMultipleResponses) {
		this.waitForMultipleResponses = waitForMultipleResponses;
	}

	public MacAddress getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(MacAddress macAddress) {
		this.macAddress = macAddress;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}
}
