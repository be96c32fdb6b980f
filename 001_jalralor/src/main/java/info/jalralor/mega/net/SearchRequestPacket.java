/*
 * Payload-free SEARCH request that is marked to wait for several responses rather than one.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;

@BinarySerializable
class SearchRequestPacket extends Packet {
	SearchRequestPacket() {
		super();
		
		setPacketType(PacketType.SEARCH);
		setWaitForMultipleResponses(true);
	}
}
