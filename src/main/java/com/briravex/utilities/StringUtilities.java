/*
 * Stateless helpers for joining, comparing, encoding, shortening and picking strings. The shorter
 * join overloads all end in the three-argument one, passing the same separator twice.
 */
package com.briravex.utilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtilities {
	
	/**
	 * A single character, so the result of reduce is exactly max_length characters long.
	 */
	private static final String ELLIPSIS = "\u2026";
	
	public static String join(String[] strings, String separator) {
		// Arrays.asList wraps the array without copying it.
		return join(Arrays.asList(strings), separator);
	}
	
	public static String join(List<String> strings, String separator) {
		return join(strings, separator, separator);
	}
	
	/**
	 * The last separator goes before the last string only. For example, { "a", "b", "c" } with
	 * ", " and " and " gives "a, b and c". An empty list gives "".
	 */
	public static String join(List<String> strings, String separator, String last_separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strings.size(); i++) {
			// With two strings only last_separator is used: { "a", "b" } gives "a and b".
			if (i > 0) builder.append((i == strings.size() - 1) ? last_separator : separator);
			builder.append(strings.get(i));
		}
		return builder.toString();
	}
	
	public static boolean equals(String s1, String s2) {
		// Two nulls count as equal.
		return ((s1 == null) ? (s2 == null) : (s1.equals(s2)));
	}
	
	public static byte[] getBytes(String string) {
		// UTF-8 whatever the platform default, so every device produces the same bytes.
		return string.getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * The list is a copy, so it can be changed without touching the array.
	 */
	public static List<String> getList(String[] strings) {
		return new ArrayList<String>(Arrays.asList(strings));
	}
	
	/**
	 * Strings longer than max_length are cut and end with an ellipsis, which counts as one of the
	 * max_length characters.
	 */
	public static String reduce(String string, int max_length) {
		if (string.length() <= max_length) return string;
		// max_length must be at least 1 here, or the end index would be -1 and substring would
		// throw. For example, "abcdef" with 4 gives "abc" followed by the ellipsis.
		return string.substring(0, max_length - 1) + ELLIPSIS;
	}
	
	public static boolean isNullOrEmpty(String string) {
		return ((string == null) || (string.isEmpty()));
	}
	
	/**
	 * Returns default_string when index is outside the array.
	 */
	public static String getStringByIndex(String[] strings, int index, String default_string) {
		return ((index >= 0) && (index < strings.length)) ? strings[index] : default_string;
	}
}
