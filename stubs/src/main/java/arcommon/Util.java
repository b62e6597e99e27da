/*
 * Stand-in written for this project: the operating system, console and desktop helpers of the
 * arcommon library, which can't be had here.
 */
package arcommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class Util {
	private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
	private static BufferedReader stdInReader;

	public static boolean isLinuxOS() {
		return OS_NAME.startsWith("linux");
	}

	public static boolean isWindowsOS() {
		return OS_NAME.startsWith("windows");
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Throws at the end of the input, so a closed input ends the run instead of asking forever
	 */
	public static synchronized String readLineFromStdIn() {
		if (stdInReader == null) {
			stdInReader = new BufferedReader(new InputStreamReader(System.in));
		}
		String line;
		try {
			line = stdInReader.readLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (line == null) {
			throw new RuntimeException("End of standard input");
		}
		return line;
	}

	public static void openFile(String path) {
		open(path);
	}

	public static void openDirectory(String path) {
		open(path);
	}

	public static void openContainedDirectoryAndSelectFile(String path) {
		if (isWindowsOS()) {
			start("explorer", "/select," + path);
			return;
		}
		open(FileUtil.calculatePath(path));
	}

	private static void open(String path) {
		start(isWindowsOS() ? "explorer" : "xdg-open", new File(path).getAbsolutePath());
	}

	/**
	 * Hands the path to the desktop's opener without waiting for it
	 */
	private static void start(String command, String argument) {
		try {
			new ProcessBuilder(command, argument).start();
		} catch (IOException e) {
			System.out.println("Could not open \"" + argument + "\": " + e.getMessage());
		}
	}
}
