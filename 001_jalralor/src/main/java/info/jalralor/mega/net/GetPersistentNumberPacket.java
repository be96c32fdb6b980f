/*
 * Builds the request for persistent numbers: after the Packet header, a fixed block of INDEX_COUNT
 * slot indexes, with every unused slot set to the invalid marker and the type set to
 * GET_PERSISTENT_NUMBER.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.util.Arrays;

@BinarySerializable
public class GetPersistentNumberPacket extends Packet {

	public static final int INDEX_COUNT = 64;

	/**
	 * Always INDEX_COUNT slots; slots not asked for hold 0xFFFF.
	 */
	@Serialize(offset = 0, itemCount = INDEX_COUNT)
	private final short[] idx;

	public GetPersistentNumberPacket(short[] idx) {
		this.idx = new short[INDEX_COUNT];
		Arrays.fill(this.idx, InvalidItemIndex.SHORT_VALUE);
		// A shorter array leaves the rest marked, e.g. {5, 300} fills two slots and 62 keep
		// 0xFFFF; more than INDEX_COUNT entries make arraycopy throw.
		System.arraycopy(idx, 0, this.idx, 0, idx.length);

		setPacketType(PacketType.GET_PERSISTENT_NUMBER);
	}

	private GetPersistentNumberPacket() {
		idx = null;
	}

	public short[] getIdx() {
		return idx;
	}
}
