/* Stand-in for the platform's value to text convertor (used only by ng/). */
package com.zalnoren.mbs.services.metatype;

import java.lang.reflect.Array;

public class Convertor {
	/** @return the value as text; the elements of an array or a collection separated by commas. */
	public static String objectToString(Object value) {
		if (value instanceof java.util.Collection) {
			value = ((java.util.Collection<?>) value).toArray();
		}
		if (value != null && value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(value); i++) {
				sb.append(i == 0 ? "" : ",").append(Array.get(value, i));
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}
}
