/*
 * Carries brightness limits, the watchdog period and the auto-brightness flag after the Packet
 * header, with the type set to PUT_NVRAM_CONFIG; the constructor turns the boolean flag into a
 * single byte.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * Brightness limits (safe, min, max), the watchdog period and the auto-brightness flag (0/1).
 */
@BinarySerializable
public class NvramConfigPacket extends Packet {

	@Serialize(offset = 0)
	private final int safe;

	@Serialize(offset = 1)
	private final int min;

	@Serialize(offset = 2)
	private final int max;

	@Serialize(offset = 3)
	private final int watchdogPeriod;

	/**
	 * Held as a byte rather than a boolean, so it serializes as one byte holding 1 or 0.
	 */
	@Serialize(offset = 4)
	private final byte autoBrightness;

	public NvramConfigPacket(int safe, int min, int max, int watchdogPeriod, boolean autoBrightness) {
		this.safe = safe;
		this.min = min;
		this.max = max;
		this.watchdogPeriod = watchdogPeriod;
		// true is stored as 1 and false as 0.
		this.autoBrightness = (byte) (autoBrightness ? 1 : 0);

		setPacketType(PacketType.PUT_NVRAM_CONFIG);
	}

	private NvramConfigPacket() {
		safe = 0;
		min = 0;
		max = 0;
		watchdogPeriod = 0;
		autoBrightness = 0;
	}

	public int getSafe() {
		return safe;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getWatchdogPeriod() {
		return watchdogPeriod;
	}

	/**
	 * The byte is widened to int, so a received value is returned unchanged, e.g. 1 for on;
	 * callers compare against 0 and 1 themselves.
	 */
	public int getAutoBrightness() {
		return autoBrightness;
	}
}
