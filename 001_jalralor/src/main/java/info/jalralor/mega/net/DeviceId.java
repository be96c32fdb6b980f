package info.jalralor.mega.net;

/**
 * What the Client needs to reach one device.
 */
public class DeviceId {
	private final DeviceType type;
	private final IpAddress ipAddress;
	private final MacAddress macAddress;
	private final String name;

	public DeviceId(DeviceType type, IpAddress ipAddress, MacAddress macAddress, String name) {
		this.type = type;
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
		this.name = name;
	}

	public DeviceType getType() {
		return type;
	}

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	public MacAddress getMacAddress() {
		return macAddress;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return macAddress + " - " + ipAddress;
	}
}
