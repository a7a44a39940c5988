// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * split drops empty parts, so "a,,b" on "," gives [a, b]; isBlank trims toString, so "  " counts
 * as blank.
 */
public class StringUtils {

	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String join(Object[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * The non-empty parts of value between separators; empty for null.
	 */
	public static String[] split(String value, String separator) {
		if (value == null) {
			return new String[0];
		}
		return Arrays.stream(value.split(Pattern.quote(separator))).filter(s -> !s.isEmpty()).toArray(String[]::new);
	}
}
