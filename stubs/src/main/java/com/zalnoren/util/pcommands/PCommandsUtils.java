/* Stand-in for the platform's console output helpers: column padding and wrapping, sorting and the
 * printing of dictionaries and events. */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

public class PCommandsUtils {
	/** The width of a console line, at which fillColumn wraps. */
	private static final int LINE_WIDTH = 80;

	/**
	 * Pads a column after usedLength characters; at least one space is printed.
	 * @return how far the column overflows its width (0 when it fits).
	 */
	public static int printSpaces(PrintStream out, int columnWidth, int usedLength) {
		int count = Math.max(columnWidth - usedLength, 1);
		printChars(out, ' ', count, false);
		return usedLength + count - columnWidth;
	}

	/** Prints ch count times (nothing when count is not positive), then ends the line if newLine. */
	public static void printChars(PrintStream out, char ch, int count, boolean newLine) {
		for (int i = 0; i < count; i++) {
			out.print(ch);
		}
		if (newLine) {
			out.println();
		}
	}

	/**
	 * Prints text as a column starting at columnStart, wrapped at the line width; the cursor stands
	 * offset characters past columnStart. Ends the line.
	 */
	public static void fillColumn(PrintStream out, int columnStart, String text, int offset) {
		int width = Math.max(LINE_WIDTH - columnStart, 20);
		String[] lines = breakDownString(String.valueOf(text), width);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				printChars(out, ' ', columnStart, false);
			}
			out.println(lines[i]);
		}
	}

	/** @return the keys sorted, ascending or descending, with or without regard to case. */
	public static String[] sort(Enumeration<String> keys, int size, boolean ascending, boolean ignoreCase) {
		String[] array = makeArray(keys, size);
		sort(array, ascending, ignoreCase);
		return array;
	}

	/** Sorts the array in place, ascending or descending, with or without regard to case. */
	public static void sort(String[] array, boolean ascending, boolean ignoreCase) {
		Arrays.sort(array, ignoreCase ? String.CASE_INSENSITIVE_ORDER : null);
		if (!ascending) {
			Collections.reverse(Arrays.asList(array));
		}
	}

	/** @return the elements of the enumeration as strings. */
	public static String[] makeArray(Enumeration keys, int size) {
		List<String> list = new ArrayList<String>(size);
		while (keys.hasMoreElements()) {
			list.add(String.valueOf(keys.nextElement()));
		}
		return list.toArray(new String[list.size()]);
	}

	/** @return the text in lines of at most width characters, broken at blanks where possible. */
	public static String[] breakDownString(String text, int width) {
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\r?\n", -1)) {
			while (line.length() > width) {
				int cut = line.lastIndexOf(' ', width);
				cut = cut > 0 ? cut : width;
				lines.add(line.substring(0, cut));
				line = line.substring(cut).trim();
			}
			lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}

	/** @return the text of value, cut to maxLength characters. */
	public static String trimFromRight(Object value, int maxLength) {
		String text = String.valueOf(value);
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/** @return map, with every entry of dict put into it. */
	public static Map<String, Object> addDictionaryToMap(Dictionary<String, Object> dict, Map<String, Object> map) {
		for (Enumeration<String> keys = dict.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			map.put(key, dict.get(key));
		}
		return map;
	}

	/**
	 * Prints a dictionary a "key = value" line each.
	 * @param sorted whether the keys are sorted.
	 * @param indent how many spaces stand before each key.
	 * @param align whether the values are aligned after the longest key.
	 * @param width the line width at which values wrap.
	 * @param skipEmpty whether keys with an empty value are left out.
	 */
	public static void printDictionary(Hashtable dict, PrintStream out, boolean sorted, int indent, boolean align,
			int width, boolean skipEmpty) {
		String[] keys = makeArray(dict.keys(), dict.size());
		if (sorted) {
			sort(keys, true, false);
		}
		int keyWidth = 0;
		for (String key : keys) {
			keyWidth = align ? Math.max(keyWidth, key.length()) : 0;
		}
		for (String key : keys) {
			String value = String.valueOf(dict.get(key));
			if (skipEmpty && value.length() == 0) {
				continue;
			}
			printChars(out, ' ', indent, false);
			out.print(key);
			printChars(out, ' ', keyWidth - key.length(), false);
			out.print(" = ");
			int start = indent + keyWidth + 3;
			String[] lines = breakDownString(value, Math.max(width - start, 20));
			for (int i = 0; i < lines.length; i++) {
				printChars(out, ' ', i > 0 ? start : 0, false);
				out.println(lines[i]);
			}
		}
	}

	/** Prints an event's topic and properties (used only by ng/). */
	public static void printEvent(Event event, PrintStream out, String title, Map<String, Class> specificProps) {
		printEventCompact(event, out, title, specificProps);
		for (String name : event.getPropertyNames()) {
			out.println("  " + name + " = " + event.getProperty(name));
		}
	}

	/** Prints an event's topic (used only by ng/). */
	public static void printEventCompact(Event event, PrintStream out, String title, Map<String, Class> specificProps) {
		if (title != null) {
			out.println(title);
		}
		out.println(event.getTopic());
	}
}
