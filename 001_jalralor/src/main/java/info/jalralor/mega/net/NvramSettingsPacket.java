/*
 * Carries one brightness value after the Packet header, with the type set to the
 * GET_NVRAM_SETIINGS code 0x16.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
public class NvramSettingsPacket extends Packet {

	@Serialize(offset = 0)
	private final int brightness;

	public NvramSettingsPacket(int brightness) {
		this.brightness = brightness;
		setPacketType(PacketType.GET_NVRAM_SETIINGS);
	}

	private NvramSettingsPacket() {
		brightness = 0;
	}

	public int getBrightness() {
		return brightness;
	}
}
