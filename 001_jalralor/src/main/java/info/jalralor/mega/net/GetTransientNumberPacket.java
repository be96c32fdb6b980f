/*
 * Passes the index array unchanged to GetPersistentNumberPacket, then sets the packet type to
 * GET_TRANSIENT_NUMBER.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class GetTransientNumberPacket extends GetPersistentNumberPacket {
	public GetTransientNumberPacket(short[] idx) {
		super(idx);
		
		setPacketType(PacketType.GET_TRANSIENT_NUMBER);
	}
}
