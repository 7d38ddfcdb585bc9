/* Stand-in for the platform's DMT helpers: splitting and joining of lists and URIs, and the making of
 * a DmtData value from text. */
package com.zalnoren.util.dmt;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.DmtException;

public class DmtUtils {
	public static String[] split(String text, String separator) {
		return text.split(Pattern.quote(separator));
	}

	public static String join(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; parts != null && i < parts.length; i++) {
			sb.append(i == 0 ? "" : separator).append(parts[i]);
		}
		return sb.toString();
	}

	/** @return every segment of the path but the last. */
	public static String[] getParentNodeUri(String[] path) {
		return Arrays.copyOf(path, path.length - 1);
	}

	/**
	 * @param value the text of the value; a date and time is written yyyyMMdd'T'HHmmss.
	 * @param format one DmtData.FORMAT_* value.
	 */
	public static DmtData getData(String value, int format) throws DmtException {
		try {
			switch (format) {
			case DmtData.FORMAT_INTEGER:
				return new DmtData(Integer.parseInt(value));
			case DmtData.FORMAT_LONG:
				return new DmtData(Long.parseLong(value));
			case DmtData.FORMAT_FLOAT:
				return new DmtData(Float.parseFloat(value));
			case DmtData.FORMAT_BOOLEAN:
				return new DmtData(Boolean.parseBoolean(value));
			case DmtData.FORMAT_BINARY:
			case DmtData.FORMAT_BASE64:
				return new DmtData(value.getBytes(StandardCharsets.UTF_8), format == DmtData.FORMAT_BASE64);
			case DmtData.FORMAT_DATE_TIME:
				return new DmtData(new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(value));
			case DmtData.FORMAT_NULL:
				return DmtData.NULL_VALUE;
			default:
				return new DmtData(value, format);
			}
		} catch (ParseException e) {
			throw new DmtException((String) null, DmtException.METADATA_MISMATCH, e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new DmtException((String) null, DmtException.METADATA_MISMATCH, e.getMessage());
		}
	}
}
