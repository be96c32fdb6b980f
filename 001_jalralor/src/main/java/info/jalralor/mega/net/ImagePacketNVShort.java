/*
 * Packs up to INDEX_COUNT short images into one fixed-size body: a byte index block, with unused
 * slots set to the invalid marker, followed by one IMAGE_SIZE-byte area per slot.
 */
package info.jalralor.mega.net;

import info.jalralor.binaryserializer.BinarySerializable;
import info.jalralor.binaryserializer.Serialize;

import java.util.Arrays;
import java.util.List;

/**
 * Up to INDEX_COUNT short images of IMAGE_SIZE bytes each (Datasource NVSIMAGE, 16 x 128);
 * slots not supplied keep index 0xFF and zero bytes.
 */
@BinarySerializable
public class ImagePacketNVShort extends Packet {

	public static final int INDEX_COUNT = 8;
	public static final int IMAGE_SIZE = 128;

	@Serialize(offset = 0, itemCount = INDEX_COUNT)
	private final byte[] idx;

	@Serialize(offset = 1, itemCount = INDEX_COUNT * IMAGE_SIZE)
	private final byte[] images;

	public ImagePacketNVShort(byte[] indexes, List<byte[]> images) {
		this.idx = new byte[INDEX_COUNT];
		Arrays.fill(this.idx, InvalidItemIndex.BYTE_VALUE);
		// More than INDEX_COUNT indexes make arraycopy throw.
		System.arraycopy(indexes, 0, this.idx, 0, indexes.length);
		this.images = new byte[INDEX_COUNT * IMAGE_SIZE];
		for (int i = 0; i < images.size(); i++) {
			byte[] image = images.get(i);
			// Image i starts at i * IMAGE_SIZE, e.g. image 2 at byte 256; bytes past IMAGE_SIZE
			// are dropped, a shorter image leaves zeros, and a ninth image makes arraycopy throw.
			System.arraycopy(image, 0, this.images, i * IMAGE_SIZE, Math.min(image.length, IMAGE_SIZE));
		}
	}

	private ImagePacketNVShort() {
		idx = null;
		images = null;
	}
}
