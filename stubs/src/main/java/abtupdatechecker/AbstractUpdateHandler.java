/*
 * Stand-in written for this project: the update check result of the update checker library, which
 * can't be had here.
 */
package abtupdatechecker;

import arcommon.ApplicationUtil;

public abstract class AbstractUpdateHandler {
	private static final long DELAY = 500;
	private static final long MAXIMUM_WAIT = 5000;

	private Thread checkThread;
	private volatile String newerVersion;

	/**
	 * The newest version, or null when it can't be found
	 */
	protected abstract String readNewestVersion() throws Exception;

	/**
	 * Checks on a daemon thread after a short delay
	 */
	void startDelayed() {
		checkThread = new Thread("Update check") {
			@Override
			public void run() {
				try {
					Thread.sleep(DELAY);
					String newestVersion = readNewestVersion();
					if (newestVersion != null && isNewer(newestVersion.trim(), ApplicationUtil.getApplicationVersion())) {
						newerVersion = newestVersion.trim();
					}
				} catch (Exception e) {
					// No update server answered: nothing to tell
				}
			}
		};
		checkThread.setDaemon(true);
		checkThread.start();
	}

	private static boolean isNewer(String version, String currentVersion) {
		String[] parts = version.split("\\.");
		String[] currentParts = currentVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
			int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
			int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
			if (part != currentPart) {
				return part > currentPart;
			}
		}
		return false;
	}

	/**
	 * Waits a few seconds at most for a check still running, and prints a line only when a newer
	 * version was found
	 */
	public void printResultIfInteresting() {
		if (checkThread != null) {
			try {
				checkThread.join(MAXIMUM_WAIT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (newerVersion != null) {
			System.out.println("A new version of " + ApplicationUtil.getApplicationName() + " is available: " + newerVersion + " (this is " + ApplicationUtil.getApplicationVersion() + ")");
		}
	}
}
