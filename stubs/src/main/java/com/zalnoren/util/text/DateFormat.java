/* Stand-in for the platform's date formatter. The form puts the clock at characters 17 to 24, so
 * that characters 16 to 26, trimmed, are the clock, e.g. "2026.12.12 AD at 15:20:34 UTC". */
package com.zalnoren.util.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormat {
	public static String format(long time) {
		return new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z", Locale.US).format(new Date(time));
	}
}
