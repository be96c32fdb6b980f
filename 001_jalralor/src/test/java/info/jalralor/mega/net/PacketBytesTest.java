/*
 * Serializes packets to bytes and back. It checks the header size, that unused index slots hold
 * the 0xFF marker, that strings are padded or cut to their maximum length and survive non-ASCII
 * text, and that decoding bytes as the wrong packet class fails.
 */
package info.jalralor.mega.net;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.binaryserializer.BinarySerializer;
import java.io.IOException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PacketBytesTest {

	/** Packet header: type (2), MAC (6), sequence (4), status (1). */
	private static final int HEADER = 13;

	@Test
	void transientStringsToBytesAndBack() throws Exception {
		TransientShortStringPacket packet = new TransientShortStringPacket(new byte[] {0, 7}, new byte[] {1, 9},
				new String[] {"USD 92.50", "Курс ЦБ"});
		packet.setMacAddress(MacAddress.parse("00:1a:2b:3c:4d:5e"));
		TransientShortStringPacket back = BinarySerializer.deserialize(BinarySerializer.serialize(packet),
				TransientShortStringPacket.class);
		assertEquals(PacketType.TRANSIENT_SHORT_STRING, back.getPacketType());
		assertEquals(packet.getMacAddress(), back.getMacAddress());
		assertArrayEquals(packet.getIdx(), back.getIdx());
		assertArrayEquals(packet.getProfile(), back.getProfile());
		assertEquals("Курс ЦБ", back.getStrings()[1]);
	}

	@Test
	void persistentStringsMarkUnusedSlotsAndKeepMaxLength() throws Exception {
		String longText = "x".repeat(130);
		byte[] bytes = BinarySerializer.serialize(new PersistentShortStringPacket(new byte[] {3, 4},
				new byte[] {4, 4}, new String[] {"ab", longText}));
		// The two used indexes are followed by six unused slots of 0xFF, which reads as -1 in a
		// Java byte.
		byte[] idx = Arrays.copyOfRange(bytes, HEADER, HEADER + PersistentShortStringPacket.INDEX_COUNT);
		assertArrayEquals(new byte[] {3, 4, -1, -1, -1, -1, -1, -1}, idx);

		// The idx and profile blocks take 8 bytes each, so strings start at 13 + 16 = 29, and
		// eight 128-byte slots make 1053 bytes.
		int strings = HEADER + 2 * PersistentShortStringPacket.INDEX_COUNT;
		assertEquals(strings + 8 * 128, bytes.length);
		// 'b' at offset 1 shows that the first string slot starts with "ab".
		assertEquals('b', bytes[strings + 1]);
		assertEquals(0, bytes[strings + 127]); // padded
		PersistentShortStringPacket back = BinarySerializer.deserialize(bytes, PersistentShortStringPacket.class);
		assertEquals("ab", back.getStrings()[0]);
		// The 130-character text comes back cut to 128 characters.
		assertEquals(longText.substring(0, 128), back.getStrings()[1]); // cut
	}

	@Test
	void numberRequestMarksUnusedSlots() {
		byte[] bytes = BinarySerializer.serialize(new GetPersistentNumberPacket(new short[] {5, 300}));
		assertEquals(HEADER + 2 * GetPersistentNumberPacket.INDEX_COUNT, bytes.length);
		// Shorts are written low byte first: 5 becomes 5, 0; 300 (0x012C) becomes 44, 1; an unused
		// slot becomes -1, -1.
		assertArrayEquals(new byte[] {5, 0, 44, 1, -1, -1}, Arrays.copyOfRange(bytes, HEADER, HEADER + 6));
		// The last byte belongs to the 64th slot, which still holds the marker.
		assertEquals(-1, bytes[bytes.length - 1]);
	}

	@Test
	void postCreateRefusesAnotherPacketType() {
		byte[] bytes = BinarySerializer.serialize(new TransientShortStringPacket(new byte[] {0}, new byte[] {1},
				new String[] {"x"}));
		IOException e = assertThrows(IOException.class,
				() -> BinarySerializer.deserialize(bytes, PersistentShortStringPacket.class));
		// The deserializer wraps the postCreate failure in an IOException and keeps the
		// InvalidPacketException as its cause.
		assertInstanceOf(InvalidPacketException.class, e.getCause());
	}
}
