package info.jalralor.mega.net;

/**
 * Request types of the panel protocol; an answer carries the type of its request.
 */
public enum PacketType {
	SEARCH(0x01),
	GET_DEVICE_INFO(0x02),
	GET_DATETIME_SETTINGS(0x10),
	SET_DATETIME_SETTINGS(0x11),
	GET_MODE(0x12),
	SET_MODE(0x13),
	GET_NETWORK_SETTINGS(0x14),
	SET_NETWORK_SETTINGS(0x15),
	GET_NVRAM_SETIINGS(0x16),
	PUT_NVRAM_SETTINGS(0x17),
	GET_NVRAM_CONFIG(0x18),
	PUT_NVRAM_CONFIG(0x19),
	GET_EECONST(0x1A),
	SET_EECONST(0x1B),
	GET_PERSISTENT_NUMBER(0x20),
	SET_PERSISTENT_NUMBER(0x21),
	GET_TRANSIENT_NUMBER(0x22),
	GET_PERSISTENT_STRING(0x23),
	PERSISTENT_SHORT_STRING(0x24),
	TRANSIENT_SHORT_STRING(0x25),
	SET_NVSBIN(0x26),
	SET_RSBIN(0x27),
	TRIGGER_SIREN(0x30),
	ETH_USR_DATA(0x40),
	GET_CONTROLLER_SETTINGS(0x50),
	PUT_CONTROLLER_NVRAM(0x51);

	private final short code;

	PacketType(int code) {
		// All codes are at most 0x51, so the cast to short loses nothing.
		this.code = (short) code;
	}

	public short getCode() {
		return code;
	}

	/**
	 * @return the type with this code, or null for an unknown code
	 */
	public static PacketType fromCode(short code) {
		// Codes must stay unique; with a duplicate, the first declared constant wins.
		for (PacketType type : values()) {
			if (type.code == code) return type;
		}
		// Callers of Packet.getPacketType must handle this null.
		return null;
	}
}
