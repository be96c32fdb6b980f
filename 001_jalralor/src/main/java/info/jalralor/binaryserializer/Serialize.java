package info.jalralor.binaryserializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field written by BinarySerializer. Fields are ordered by offset, superclass fields first.
 * itemCount fixes the length of an array, maxLength the byte length of a string.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Serialize {
	/**
	 * Only the order of the field; fields lie back to back with no gaps.
	 */
	int offset();

	int itemCount() default 1;

	/**
	 * Only strings use it. With the default 0 a string is written and read as empty.
	 */
	int maxLength() default 0;
}
