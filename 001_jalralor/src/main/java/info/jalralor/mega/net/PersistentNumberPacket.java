package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.util.Arrays;

/**
 * Persistent numbers of the slots in idx. values is indexed by slot number (all 256 slots of
 * Datasource.PERSISTENT_INT), so values[idx[i]] is the number of slot idx[i].
 */
@BinarySerializable
public class PersistentNumberPacket extends Packet {

	public static final int SLOT_COUNT = 256;

	@Serialize(offset = 0, itemCount = GetPersistentNumberPacket.INDEX_COUNT)
	private final short[] idx;

	@Serialize(offset = 1, itemCount = SLOT_COUNT)
	private final int[] values;

	/**
	 * @param values the numbers in the order of idx
	 */
	public PersistentNumberPacket(short[] idx, int[] values) {
		this.idx = new short[GetPersistentNumberPacket.INDEX_COUNT];
		Arrays.fill(this.idx, InvalidItemIndex.SHORT_VALUE);
		// More than 64 indexes throws ArrayIndexOutOfBoundsException.
		System.arraycopy(idx, 0, this.idx, 0, idx.length);
		// Slots not named stay 0, which looks the same as a stored 0.
		this.values = new int[SLOT_COUNT];
		for (int i = 0; i < idx.length; i++) {
			// Indexes are read unsigned and must be below 256, or this throws. For example, idx
			// {5, 9} puts values[0] in slot 5 and values[1] in slot 9. With a duplicate index, the
			// later value wins.
			this.values[idx[i] & 0xFFFF] = values[i];
		}

		setPacketType(PacketType.SET_PERSISTENT_NUMBER);
	}

	private PersistentNumberPacket() {
		idx = null;
		values = null;
	}

	public short[] getIdx() {
		return idx;
	}

	public int[] getValues() {
		return values;
	}
}
