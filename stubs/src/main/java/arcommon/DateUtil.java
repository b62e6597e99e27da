/*
 * Stand-in written for this project: the date helpers of the arcommon library, which can't be had
 * here.
 */
package arcommon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final String DATE_AND_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_AND_TIME_WITH_MILLISECONDS_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	public static String dateToString(String format, Date date) {
		return new SimpleDateFormat(format).format(date);
	}

	public static Date stringToDate(String format, String string) {
		try {
			return stringToDate(format, string, true);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public static Date stringToDate(String format, String string, boolean strict) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		dateFormat.setLenient(!strict);
		return dateFormat.parse(string);
	}

	/**
	 * Example: 3723004 gives "1 h 2 m 3.004 s", or "1 h 2 m 3 s" without milliseconds
	 */
	public static String millisecondsDiffToString(long ms, boolean withMilliseconds) {
		long seconds = ms / 1000;
		String result = "";
		if (seconds >= 86400) {
			result += seconds / 86400 + " d ";
		}
		if (seconds >= 3600) {
			result += seconds / 3600 % 24 + " h ";
		}
		if (seconds >= 60) {
			result += seconds / 60 % 60 + " m ";
		}
		result += seconds % 60;
		if (withMilliseconds) {
			result += "." + StringUtil.longToStringWithFixLengthWith0(ms % 1000, 3);
		}
		return result + " s";
	}
}
