/*
 * Stand-in written for this project: the exception log of the arcommon library, which can't be had
 * here.
 */
package arcommon.exception;

import arcommon.ApplicationUtil;
import arcommon.DateUtil;
import arcommon.FileUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class MyLog {
	private static final String LOG_FILE_NAME = ApplicationUtil.USER_DATA_PATH + "Exception log.txt";

	/**
	 * Appends the time and the stack trace to the log file in the user data folder
	 */
	public static void logException(Throwable throwable) {
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		FileUtil.writeAppendLinesToFile(LOG_FILE_NAME, DateUtil.dateToString(DateUtil.DATE_AND_TIME_WITH_MILLISECONDS_FORMAT, new Date()) + " " + stackTrace);
	}
}
