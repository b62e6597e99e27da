/*
 * Stand-in written for this project: the exception printing of the arcommon library, which can't
 * be had here.
 */
package arcommon.exception;

public class ExceptionUtil {
	public static void printException(Throwable throwable) {
		throwable.printStackTrace();
	}
}
