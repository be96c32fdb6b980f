/*
 * Payload-free request whose constructor only sets the GET_NVRAM_CONFIG packet type.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class GetNvramConfigPacket extends Packet {
	public GetNvramConfigPacket() {
		super();
		
		setPacketType(PacketType.GET_NVRAM_CONFIG);
	}
}
