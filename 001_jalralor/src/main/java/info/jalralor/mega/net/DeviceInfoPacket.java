package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

/**
 * A device's answer to a search: its header carries the device's MAC.
 */
@BinarySerializable
public class DeviceInfoPacket extends Packet {
	/**
	 * No fields of its own, so the answer is read as the header alone.
	 */
	public DeviceInfoPacket() {
		setPacketType(PacketType.GET_DEVICE_INFO);
	}
}
