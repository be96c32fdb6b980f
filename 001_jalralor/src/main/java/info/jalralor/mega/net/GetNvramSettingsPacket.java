/*
 * Payload-free request whose constructor only sets the packet type to GET_NVRAM_SETIINGS.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class GetNvramSettingsPacket extends Packet {
	public GetNvramSettingsPacket() {
		super();
		
		setPacketType(PacketType.GET_NVRAM_SETIINGS);
	}
}
