/*
 * Request with no payload of its own; the constructor only sets the GET_DATETIME_SETTINGS packet
 * type.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class GetDatetimeSettingsPacket extends Packet {
	GetDatetimeSettingsPacket() {
		super();
		
		setPacketType(PacketType.GET_DATETIME_SETTINGS);
	}
}
