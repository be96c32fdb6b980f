/*
 * Passes the indexes and images unchanged to ImagePacketNVShort and sets the packet type to
 * SET_NVSBIN.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

import java.util.List;

@BinarySerializable
public class PutImagePacketNVShort extends ImagePacketNVShort {
	
	public PutImagePacketNVShort(byte[] indexes, List<byte[]> images) {		
		super(indexes, images);
		setPacketType(PacketType.SET_NVSBIN);
	}

}
