/*
 * Carries a device's IP address, netmask, gateway and name after the Packet header, with the type
 * set to SET_NETWORK_SETTINGS; the getters return the fields as stored.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
public class NetworkSettingsPacket extends Packet {

	@Serialize(offset = 0)
	private final IpAddress ipAddress;

	@Serialize(offset = 1)
	private final IpAddress netmask;

	@Serialize(offset = 2)
	private final IpAddress gateway;

	/**
	 * maxLength bounds the serialized name; PacketBytesTest shows the serializer cutting longer
	 * strings at maxLength and zero-padding shorter ones.
	 */
	@Serialize(offset = 3, maxLength = 32)
	private final String name;

	public NetworkSettingsPacket(IpAddress ipAddress, IpAddress netmask, IpAddress gateway, String name) {
		this.ipAddress = ipAddress;
		this.netmask = netmask;
		this.gateway = gateway;
		this.name = name;

		setPacketType(PacketType.SET_NETWORK_SETTINGS);
	}

	private NetworkSettingsPacket() {
		ipAddress = null;
		netmask = null;
		gateway = null;
		name = null;
	}

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	public IpAddress getNetmask() {
		return netmask;
	}

	public IpAddress getGateway() {
		return gateway;
	}

	public String getName() {
		return name;
	}
}
