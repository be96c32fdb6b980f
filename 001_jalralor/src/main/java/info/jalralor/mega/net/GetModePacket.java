/*
 * Payload-free request; the constructor only sets the GET_MODE packet type.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class GetModePacket extends Packet {
	GetModePacket() {
		setPacketType(PacketType.GET_MODE);
	}
}
