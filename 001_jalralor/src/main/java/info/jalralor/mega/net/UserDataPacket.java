/*
 * Carries an address, a size and a data buffer that is serialized as 1024 bytes. postCreate checks
 * that the packet type is ETH_USR_DATA.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
public class UserDataPacket extends Packet {

	@SuppressWarnings("unused")
	private void postCreate() throws InvalidPacketException {
		checkType(PacketType.ETH_USR_DATA);
	}

	@Serialize(offset=0)
	private final int addr;
	
	@Serialize(offset=1)
	private final int size;
	
	@Serialize(offset=2, itemCount=1024)
	private final byte[] data;
	
	/**
	 * Keeps the caller's data array itself and compares its length with neither 1024 nor size.
	 */
	UserDataPacket(int addr, int size, byte[] data)
	{
		this.addr = addr;
		this.size = size;
		this.data = data;
		
		setPacketType(PacketType.ETH_USR_DATA);
	}
	
	/**
	 * Allocates the full 1024-byte buffer with zero address and size, and sets no packet type.
	 */
	UserDataPacket()
	{
		addr = 0;
		size = 0;
		data = new byte[1024];
	}
	
	public int getAddr() {
		return addr;
	}

	public int getSize() {
		return size;
	}

	public byte[] getData() {
		return data;
	}
}
