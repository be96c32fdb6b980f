/*
 * Carries one point in local time as a 2-byte year followed by five single-byte fields, in offset
 * order. The constructor fills them from a LocalDateTime and marks the packet as a set request,
 * and getDateTime rebuilds the value.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.time.LocalDateTime;

/**
 * Sets the device clock, field by field in local time.
 */
@BinarySerializable
public class DatetimeSettingsPacket extends Packet {

	@Serialize(offset = 0)
	private final short year;

	@Serialize(offset = 1)
	private final byte month;

	@Serialize(offset = 2)
	private final byte day;

	@Serialize(offset = 3)
	private final byte hour;

	@Serialize(offset = 4)
	private final byte minute;

	@Serialize(offset = 5)
	private final byte second;

	DatetimeSettingsPacket(LocalDateTime time) {
		year = (short) time.getYear();
		month = (byte) time.getMonthValue();
		day = (byte) time.getDayOfMonth();
		hour = (byte) time.getHour();
		minute = (byte) time.getMinute();
		second = (byte) time.getSecond();

		setPacketType(PacketType.SET_DATETIME_SETTINGS);
	}

	private DatetimeSettingsPacket() {
		year = 0;
		month = 0;
		day = 0;
		hour = 0;
		minute = 0;
		second = 0;
	}

	public LocalDateTime getDateTime() {
		// Throws DateTimeException on out-of-range fields, such as month 0.
		return LocalDateTime.of(year, month, day, hour, minute, second);
	}
}
