/*
 * Passes the brightness to NvramSettingsPacket and sets the packet type to PUT_NVRAM_SETTINGS.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class PutNvramSettingsPacket extends NvramSettingsPacket {

	public PutNvramSettingsPacket(int brightness) {
		super(brightness);
		setPacketType(PacketType.PUT_NVRAM_SETTINGS);
	}
};
