/*
 * Maps annotated objects to fixed-size little-endian byte images and back by reflection. sizeOf
 * walks the same field list that write and read use, so serialize can allocate the exact buffer
 * before writing anything. That list comes from fields(): superclass fields come first, and each
 * class's fields are sorted by their offset values. write and read recurse into nested
 * serializable classes through writeItem and readItem, so nested objects are laid out inline with
 * no length or type tags. After reading, a no-argument postCreate declared on the read class
 * itself is called if present, and any exception it throws becomes an IOException.
 */
package info.jalralor.binaryserializer;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Turns @BinarySerializable objects into little-endian bytes and back. Supported field types:
 * byte, short, int, String (maxLength bytes, cp1251, zero padded), arrays of
 * these (itemCount items) and other @BinarySerializable classes.
 */
public final class BinarySerializer {

	/**
	 * Every string field is encoded and decoded with this single-byte charset, so maxLength counts
	 * characters and bytes alike.
	 */
	public static final Charset CHARSET = Charset.forName("windows-1251");

	private BinarySerializer() {
	}

	public static byte[] serialize(Object object) {
		// The buffer is sized from the class, not the object, so every object of a class yields an
		// array of the same length whatever its strings or arrays hold.
		ByteBuffer buffer = ByteBuffer.allocate(sizeOf(object.getClass())).order(ByteOrder.LITTLE_ENDIAN);
		write(buffer, object);
		return buffer.array();
	}

	public static <T> T deserialize(byte[] data, Class<T> type) throws IOException {
		try {
			// A too short array shows up as BufferUnderflowException from the buffer reads. Extra
			// trailing bytes are ignored, which lets a class with fewer fields be read from a
			// longer datagram.
			return read(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), type);
		} catch (BufferUnderflowException e) {
			throw new IOException("Too few bytes for " + type.getSimpleName(), e);
		}
	}

	/**
	 * Byte length of every object of the class: all fields have a fixed size.
	 */
	public static int sizeOf(Class<?> type) {
		int size = 0;
		for (Field field : fields(type)) {
			Serialize s = field.getAnnotation(Serialize.class);
			Class<?> t = field.getType();
			// Example: an int[] with itemCount 64 adds 64 * 4 = 256 bytes, and a String with
			// maxLength 32 adds 32 bytes.
			size += t.isArray() ? s.itemCount() * itemSize(t.getComponentType(), s) : itemSize(t, s);
		}
		return size;
	}

	/**
	 * A nested serializable class contributes its full size even when the field is null, which
	 * matches the skip in writeItem.
	 */
	private static int itemSize(Class<?> t, Serialize s) {
		if (t == byte.class) return 1;
		if (t == short.class) return 2;
		if (t == int.class) return 4;
		if (t == String.class) return s.maxLength();
		if (t.isAnnotationPresent(BinarySerializable.class)) return sizeOf(t);
		throw new IllegalArgumentException("Unsupported field type " + t);
	}

	private static List<Field> fields(Class<?> type) {
		List<Class<?>> chain = new ArrayList<>();
		// Prepending each class puts the topmost superclass first, so base-class fields precede
		// subclass fields in the byte layout.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
		List<Field> result = new ArrayList<>();
		for (Class<?> c : chain) {
			List<Field> own = new ArrayList<>();
			for (Field f : c.getDeclaredFields()) {
				// Static fields are left out even when annotated. setAccessible lets private and
				// final instance fields be read and set.
				if (f.isAnnotationPresent(Serialize.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					own.add(f);
				}
			}
			// Offsets only order fields within one class and are not byte positions. Equal offsets
			// keep the order getDeclaredFields returned, since List.sort is stable.
			own.sort(Comparator.comparingInt(f -> f.getAnnotation(Serialize.class).offset()));
			result.addAll(own);
		}
		return result;
	}

	private static void write(ByteBuffer buffer, Object object) {
		try {
			for (Field field : fields(object.getClass())) {
				Serialize s = field.getAnnotation(Serialize.class);
				Object value = field.get(object);
				Class<?> t = field.getType();
				if (t.isArray()) {
					// A null array counts as length 0. Shorter arrays are padded with null items
					// and longer ones are cut at itemCount, so the field always takes exactly
					// itemCount slots.
					int length = value == null ? 0 : Array.getLength(value);
					for (int i = 0; i < s.itemCount(); i++) {
						writeItem(buffer, t.getComponentType(), s, i < length ? Array.get(value, i) : null);
					}
				} else {
					writeItem(buffer, t, s, value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeItem(ByteBuffer buffer, Class<?> t, Serialize s, Object value) {
		// Null items, such as padding slots, write zeros of the item's width.
		if (t == byte.class) buffer.put(value == null ? 0 : (Byte) value);
		else if (t == short.class) buffer.putShort(value == null ? 0 : (Short) value);
		else if (t == int.class) buffer.putInt(value == null ? 0 : (Integer) value);
		else if (t == String.class) {
			byte[] bytes = value == null ? new byte[0] : ((String) value).getBytes(CHARSET);
			// Cut to maxLength or padded with zeroes up to it.
			buffer.put(Arrays.copyOf(bytes, s.maxLength()));
		} else if (value == null) {
			// A null nested object is skipped rather than written. Its bytes stay zero because a
			// freshly allocated ByteBuffer is zero-filled.
			buffer.position(buffer.position() + sizeOf(t));
		} else {
			write(buffer, value);
		}
	}

	private static <T> T read(ByteBuffer buffer, Class<T> type) throws IOException {
		try {
			// Each readable class needs a no-argument constructor, which may be private. Fields
			// are then set directly, so constructor logic does not run on them.
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T object = constructor.newInstance();
			for (Field field : fields(type)) {
				Serialize s = field.getAnnotation(Serialize.class);
				Class<?> t = field.getType();
				if (t.isArray()) {
					// Arrays are always rebuilt at full itemCount, so an array written short reads
					// back with trailing zeros or empty strings.
					Object array = Array.newInstance(t.getComponentType(), s.itemCount());
					for (int i = 0; i < s.itemCount(); i++) {
						Array.set(array, i, readItem(buffer, t.getComponentType(), s));
					}
					field.set(object, array);
				} else {
					field.set(object, readItem(buffer, t, s));
				}
			}
			try {
				// Only a method declared on this exact class is found, not one inherited from a
				// superclass.
				Method postCreate = type.getDeclaredMethod("postCreate");
				postCreate.setAccessible(true);
				postCreate.invoke(object);
			} catch (NoSuchMethodException ignore) {
				// the class has no checks of its own
			}
			return object;
		} catch (InvocationTargetException e) {
			// postCreate refused the object, e.g. a packet of another type
			throw new IOException(e.getCause().getMessage(), e.getCause());
		} catch (ReflectiveOperationException e) {
			// A missing constructor or an access failure is reported unchecked, as a programming
			// error rather than bad input.
			throw new IllegalStateException(e);
		}
	}

	private static Object readItem(ByteBuffer buffer, Class<?> t, Serialize s) throws IOException {
		// The boxed values returned here are unboxed by Array.set and Field.set into the primitive
		// array or field.
		if (t == byte.class) return buffer.get();
		if (t == short.class) return buffer.getShort();
		if (t == int.class) return buffer.getInt();
		if (t == String.class) {
			byte[] bytes = new byte[s.maxLength()];
			buffer.get(bytes);
			// The string ends at the first zero byte; with no zero byte, all maxLength bytes are
			// decoded. Example: the bytes 'A', 'B', 0, ... decode to "AB".
			int end = 0;
			while (end < bytes.length && bytes[end] != 0) end++;
			return new String(bytes, 0, end, CHARSET);
		}
		// Any other type is taken as a nested serializable class and is read recursively from the
		// current position.
		return read(buffer, t);
	}
}
