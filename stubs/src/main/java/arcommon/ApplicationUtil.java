/*
 * Stand-in written for this project: the application start-up part of the arcommon library,
 * which can't be had here.
 */
package arcommon;

import java.io.File;

public class ApplicationUtil {
	/**
	 * The system property UserDataPath with a trailing separator, or empty when it is unset
	 */
	public static final String USER_DATA_PATH = calculateUserDataPath();

	private static String applicationName;
	private static String applicationVersion;

	private static String calculateUserDataPath() {
		String path = System.getProperty("UserDataPath", "");
		if (path.length() == 0 || path.endsWith(File.separator)) {
			return path;
		}
		return path + File.separator;
	}

	public static void initTuiApplication(String name, String version, int build) {
		applicationName = name;
		applicationVersion = version;
		System.out.println(name + " " + version + " (Build: " + build + ")");
		if (USER_DATA_PATH.length() != 0 && !FileUtil.exists(USER_DATA_PATH)) {
			FileUtil.mkdirs(USER_DATA_PATH);
		}
	}

	public static String getApplicationName() {
		return applicationName;
	}

	public static String getApplicationVersion() {
		return applicationVersion;
	}
}
