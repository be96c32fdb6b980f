/*
 * Carries up to 32 short strings, each with an index byte and a profile byte. They are held in
 * arrays of exactly INDEX_COUNT that the serializer writes at offsets 0, 1 and 2, with each string
 * capped at 32. The package constructor fills unused index slots with InvalidItemIndex.BYTE_VALUE.
 * postCreate checks that the packet type is TRANSIENT_SHORT_STRING.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

@BinarySerializable
public class TransientShortStringPacket extends Packet {

	@Serialize(offset = 0, itemCount = INDEX_COUNT)
	private final byte[] idx;

	@Serialize(offset = 1, itemCount = INDEX_COUNT)
	private final byte[] profile;

	@Serialize(offset = 2, maxLength = 32, itemCount = INDEX_COUNT)
	private final String[] strings;

	public static final int INDEX_COUNT = 32;

	TransientShortStringPacket(byte[] idx, byte[] profile, String[] strings) {
		assert idx.length == profile.length;
		assert profile.length == strings.length;
		assert strings.length <= INDEX_COUNT;

		final int len = idx.length;
		// Example: with five strings, nEmpty is 27 and idx slots 5 to 31 get 0xFF. The profile
		// slots beyond len stay 0 and the string slots stay null. The asserts above apply only
		// when assertions are enabled.
		final int nEmpty = INDEX_COUNT - len;
		this.idx = new byte[INDEX_COUNT];
		System.arraycopy(idx, 0, this.idx, 0, len);
		for (int i = 0; i < nEmpty; i++)
			this.idx[len + i] = InvalidItemIndex.BYTE_VALUE;

		this.profile = new byte[INDEX_COUNT];
		System.arraycopy(profile, 0, this.profile, 0, len);

		this.strings= new String[INDEX_COUNT];
		System.arraycopy(strings, 0, this.strings, 0, len);

		setPacketType(PacketType.TRANSIENT_SHORT_STRING);
	}

	private TransientShortStringPacket() {
		idx = null;
		profile = null;
		strings = null;
	}

	@SuppressWarnings("unused")
	private void postCreate() throws InvalidPacketException {
		checkType(PacketType.TRANSIENT_SHORT_STRING);
	}

	public byte[] getIdx() {
		return idx;
	}

	public byte[] getProfile() {
		return profile;
	}

	public String[] getStrings() {
		return strings;
	}
}
