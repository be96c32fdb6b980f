/*
 * Uses the same ImagePacketNVShort layout as the NVS variant but sets the packet type to
 * SET_RSBIN.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

import java.util.List;

@BinarySerializable
public class PutImagePacketShort extends ImagePacketNVShort {
	
	public PutImagePacketShort(byte[] indexes, List<byte[]> images) {		
		super(indexes, images);
		setPacketType(PacketType.SET_RSBIN);
	}

}
