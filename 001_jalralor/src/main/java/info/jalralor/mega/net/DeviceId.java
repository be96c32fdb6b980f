package info.jalralor.mega.net;

/**
 * What the Client needs to reach one device.
 */
public class DeviceId {
	private final IpAddress ipAddress;
	private final MacAddress macAddress;

	/**
	 * The type and the name are the callers' own; requests need only the addresses.
	 */
	public DeviceId(DeviceType type, IpAddress ipAddress, MacAddress macAddress, String name) {
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
	}

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	public MacAddress getMacAddress() {
		return macAddress;
	}

	/**
	 * The MAC comes first, as it is the key answers are matched by.
	 */
	@Override
	public String toString() {
		return macAddress + " - " + ipAddress;
	}
}
