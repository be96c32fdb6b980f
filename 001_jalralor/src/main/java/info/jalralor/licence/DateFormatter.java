/*
 * Parses day.month.year strings into Joda DateTime values through one shared formatter. Joda
 * formatters are immutable and can be shared between threads.
 */
package info.jalralor.licence;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Licence expiry dates are written as dd.MM.yyyy, e.g. 31.12.2027.
 */
public final class DateFormatter {
	public static final String PATTERN = "dd.MM.yyyy";
	private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern(PATTERN);

	private DateFormatter() {
	}

	public static DateTime stringToDateTime(String date) {
		return FORMATTER.parseDateTime(date);
	}
}
