/*
 * Stand-in written for this project: the text helpers of the arcommon library, which can't be had
 * here.
 */
package arcommon;

import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtil {
	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	public static int stringToInt(String string) {
		return Integer.parseInt(string.trim());
	}

	public static long stringToLong(String string) {
		return Long.parseLong(string.trim());
	}

	public static String longToStringWithFixLengthWith0(long value, int length) {
		return String.format("%0" + length + "d", value);
	}

	/**
	 * Example: 1536 gives "1.5 KB"
	 */
	public static String longToStringWithUnit(long bytes) {
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			return bytes + " " + UNITS[0];
		}
		return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
	}

	/**
	 * '*' matches any run of characters and '?' one character
	 */
	public static boolean doesStringMatchWildcard(String text, String pattern, boolean ignoreCase) {
		StringBuilder regex = new StringBuilder();
		for (char c: pattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			}else if (c == '?') {
				regex.append('.');
			}else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(text).matches();
	}
}
