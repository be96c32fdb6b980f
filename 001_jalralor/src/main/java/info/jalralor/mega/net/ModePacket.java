package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * Sets the display mode; the answer carries the mode the device had before (for a read, its
 * current mode).
 */
@BinarySerializable
public class ModePacket extends Packet {

	@Serialize(offset = 0)
	private final int mode;

	@Serialize(offset = 1)
	private final int oldMode;

	/**
	 * Typed SET_MODE whatever the values. oldMode matters only in the device's answer.
	 */
	public ModePacket(int mode, int oldMode) {
		this.mode = mode;
		this.oldMode = oldMode;

		setPacketType(PacketType.SET_MODE);
	}

	private ModePacket() {
		mode = 0;
		oldMode = 0;
	}

	public int getMode() {
		return mode;
	}

	public int getOldMode() {
		return oldMode;
	}
}
