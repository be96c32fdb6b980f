/*
 * Holds two 16-bit passwords, laid out after the fields inherited from Packet. The public
 * constructor marks the packet as a set request. The private one serves reading a device's answer,
 * and the setters then let a caller change the values before sending it back.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

/**
 * The device's EE constants that the service changes: the IR remote control passwords.
 */
@BinarySerializable
public class EEConstantsPacket extends Packet {

	@Serialize(offset = 0)
	private short userPassword;

	@Serialize(offset = 1)
	private short adminPassword;

	public EEConstantsPacket(short userPassword, short adminPassword) {
		this.userPassword = userPassword;
		this.adminPassword = adminPassword;

		setPacketType(PacketType.SET_EECONST);
	}

	private EEConstantsPacket() {
	}

	public short getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(short userPassword) {
		this.userPassword = userPassword;
	}

	public short getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(short adminPassword) {
		this.adminPassword = adminPassword;
	}
}
