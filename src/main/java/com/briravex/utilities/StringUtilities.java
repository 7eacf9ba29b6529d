package com.briravex.utilities;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Small null-tolerant string helpers.
 */
public class StringUtilities {
	private static final String ELLIPSIS = "\u2026";

	/**
	 * Two nulls are equal; a null and a non-null string are not.
	 */
	public static boolean equals(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	public static boolean isEmptyOrNull(String text) {
		return (text == null) || text.isEmpty();
	}

	/**
	 * Example: {"a", "b", "c"} with "," gives "a,b,c".
	 */
	public static String join(String[] strings, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) builder.append(separator);
			// A null item is written as "null"; an empty array gives "".
			builder.append(strings[i]);
		}
		return builder.toString();
	}

	/**
	 * The last two items are joined by last, the others by middle. Example: {"a", "b", "c"}
	 * with ", " and " and " gives "a, b and c". An empty list gives "".
	 */
	public static String join(List<String> strings, String middle, String last) {
		StringBuilder builder = new StringBuilder();
		int size = strings.size();
		for (int i = 0; i < size; i++) {
			// With two items only last is used: {"a", "b"} gives "a and b".
			if (i > 0) builder.append((i == size - 1) ? last : middle);
			builder.append(strings.get(i));
		}
		return builder.toString();
	}

	/**
	 * Example: (" ", 3) gives "   "; a count of zero or less gives "".
	 */
	public static String multiply(String text, int times) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < times; i++) builder.append(text);
		return builder.toString();
	}

	/**
	 * Example: ("0,100, 200", ",") gives {0, 100, 200}. Blanks around each value are ignored and
	 * String.split drops trailing empty fields. A value that is no long throws
	 * NumberFormatException.
	 */
	public static long[] getLongs(String text, String separator) {
		// Pattern.quote makes a separator such as "." match literally. An empty text gives one
		// empty field, which throws.
		String[] values = text.split(Pattern.quote(separator));
		long[] result = new long[values.length];
		for (int i = 0; i < values.length; i++) result[i] = Long.parseLong(values[i].trim());
		return result;
	}

	/**
	 * Same parsing rule as getLongs: blanks around the number are ignored.
	 */
	public static boolean isLong(String text) {
		if (text == null) return false;
		try {
			// A leading sign is accepted; a number outside the long range gives false.
			Long.parseLong(text.trim());
			return true;
		} catch (NumberFormatException e) { return false; }
	}

	/**
	 * A text longer than length is cut and ends with an ellipsis, so the result has length
	 * characters. Example: ("countdown", 6) gives "count\u2026".
	 */
	public static String reduce(String text, int length) {
		if ((text == null) || (text.length() <= length)) return text;
		// When length is no more than the ellipsis length (1), the text is cut with no ellipsis; a
		// negative length gives "".
		if (length <= ELLIPSIS.length()) return text.substring(0, Math.max(length, 0));
		return text.substring(0, length - ELLIPSIS.length()) + ELLIPSIS;
	}
}
