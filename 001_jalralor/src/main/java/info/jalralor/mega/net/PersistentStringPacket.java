/*
 * Carries one persistent string with its index and display profile. The constructor sets the type
 * to GET_PERSISTENT_STRING, and a decoded packet must have that type too.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * Asks for (string null) or carries one persistent string with its display profile.
 */
@BinarySerializable
public class PersistentStringPacket extends Packet {

	@Serialize(offset = 0)
	private final byte idx;

	@Serialize(offset = 1)
	private final byte profile;

	/**
	 * PacketBytesTest shows strings longer than maxLength cut at 128 characters and shorter ones
	 * zero-padded.
	 */
	@Serialize(offset = 2, maxLength = 128)
	private final String string;

	public PersistentStringPacket(byte idx, byte profile, String string) {
		this.idx = idx;
		this.profile = profile;
		this.string = string;

		setPacketType(PacketType.GET_PERSISTENT_STRING);
	}

	private PersistentStringPacket() {
		idx = 0;
		profile = 0;
		string = null;
	}

	@SuppressWarnings("unused")
	private void postCreate() throws InvalidPacketException {
		checkType(PacketType.GET_PERSISTENT_STRING);
	}

	public byte getIdx() {
		return idx;
	}

	public byte getProfile() {
		return profile;
	}

	public String getString() {
		return string;
	}
}
