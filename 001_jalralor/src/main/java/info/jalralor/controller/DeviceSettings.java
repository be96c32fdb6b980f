package info.jalralor.controller;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;
import info.jalralor.mega.net.IpAddress;
import info.jalralor.mega.net.MacAddress;
import info.jalralor.mega.net.Packet;
import info.jalralor.mega.net.PacketType;

/**
 * The NVRAM settings of a currency rate board (U430): its name and user data. Read with
 * GET_CONTROLLER_SETTINGS, written with PUT_CONTROLLER_NVRAM and the board's IR password.
 */
@BinarySerializable
public class DeviceSettings extends Packet {

	/**
	 * After the Packet header: 32 name bytes, 256 user data bytes and a 4-byte password, 292 bytes
	 * in all.
	 */
	@Serialize(offset = 0)
	private DeviceName name;

	@Serialize(offset = 1)
	private UserData userData;

	@Serialize(offset = 2)
	private int password;

	/**
	 * Where the settings were read from, and so where updateNVRAMData writes them.
	 */
	private transient IpAddress ipAddress;

	/**
	 * It starts as a GET request; updateNVRAMData turns the same object into a PUT.
	 */
	DeviceSettings(IpAddress ipAddress, MacAddress macAddress) {
		this.ipAddress = ipAddress;
		setMacAddress(macAddress);
		setPacketType(PacketType.GET_CONTROLLER_SETTINGS);
	}

	/**
	 * For the serializer.
	 */
	private DeviceSettings() {
	}

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public DeviceName getName() {
		return name;
	}

	public void setName(DeviceName name) {
		this.name = name;
	}

	public MacAddress getMACAddress() {
		return getMacAddress();
	}

	public int getPassword() {
		return password;
	}

	void setPassword(int password) {
		this.password = password;
	}

	IpAddress getIpAddress() {
		return ipAddress;
	}

	void setIpAddress(IpAddress ipAddress) {
		this.ipAddress = ipAddress;
	}
}
