/*
 * Payload-free request whose constructor only sets the GET_DEVICE_INFO packet type.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class GetDeviceInfoPacket extends Packet {
	public GetDeviceInfoPacket() {
		super();
		
		setPacketType(PacketType.GET_DEVICE_INFO);
	}
}
