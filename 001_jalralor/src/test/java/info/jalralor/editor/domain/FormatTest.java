/*
 * Checks the format tables: lookup of datasources and formats by id, that each datasource offers
 * at least one format, how a format packs profile and digit counts into one value, and that a
 * format id round-trips to a format its datasource lists.
 */
package info.jalralor.editor.domain;

import static org.junit.jupiter.api.Assertions.*;

import info.jalralor.editor.domain.format.NumberExtensionProfile;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class FormatTest {

	@Test
	void tablesFindDatasourcesAndTheirFormats() throws Exception {
		assertEquals(Datasource.PERSISTENT_STRING, Datasource.getById(7));
		// An unknown id raises ClassNotFoundException rather than returning null.
		assertThrows(ClassNotFoundException.class, () -> Datasource.getById(99));
		for (Datasource d : Datasource.values()) {
			assertTrue(Format.getAvailableFormatsForDatasource(d).length > 0, d.getName());
		}
		assertTrue(Arrays.asList(Format.getAvailableFormatsForDatasource(Datasource.PERSISTENT_STRING_CASTRATED))
				.contains(Format.STR_LSCROLL));
		assertFalse(Arrays.asList(Format.getAvailableFormatsForDatasource(Datasource.RTC)).contains(Format.RTC_MM_SS));
		assertEquals(Format.STR_HIGH_SPEED, Format.getById(28));
		assertThrows(ClassNotFoundException.class, () -> Format.getById(999));
	}

	@Test
	void constructFormatPacksProfileAndDigits() {
		// pp ddd aaa: 3 << 6 | 2 << 3 | 2
		assertEquals(210, Format.NUM_MATRIX_ZEROES_88_88.getValue());
		// Profile goes to the top bits, the first count to the middle three bits and the second to
		// the low three bits: 128 + 16 + 3 = 147.
		assertEquals(2 << 6 | 2 << 3 | 3, Format.constructFormat(NumberExtensionProfile.PROFILE_MATRIX, 2, 3));
	}

	@Test
	void sharedIdResolvesToTheListedMatrixFormat() throws Exception {
		// a layout keeps a format by id: reloaded, it must be one the datasource offers
		Format format = Format.getById(Format.NUM_MATRIX_888_888.getId());
		assertEquals(Format.NUM_MATRIX_888_888, format);
		assertTrue(Arrays.asList(Format.getAvailableFormatsForDatasource(Datasource.PERSISTENT_INT)).contains(format));
	}
}
