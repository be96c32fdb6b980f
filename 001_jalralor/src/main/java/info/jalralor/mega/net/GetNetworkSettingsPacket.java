/*
 * Payload-free request whose constructor only sets the GET_NETWORK_SETTINGS packet type.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class GetNetworkSettingsPacket extends Packet {
	GetNetworkSettingsPacket() {
		setPacketType(PacketType.GET_NETWORK_SETTINGS);
	}
}
