/*
 * Stand-in written for this project: the progress reporting of the arcommon library, which can't
 * be had here. Each thread has its own open progress states and listeners.
 */
package arcommon.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressThreadData {
	/**
	 * The listeners of a thread are called at most once per this many milliseconds
	 */
	public static int updateInterval = 500;

	private static Map<Thread, ProgressThreadData> progressThreadDataMap = new HashMap<Thread, ProgressThreadData>();

	private List<ProgressActionListener> progressActionListeners = new ArrayList<ProgressActionListener>();
	private List<ProgressState> progressStates = new ArrayList<ProgressState>();
	private long lastUpdate;

	private static synchronized ProgressThreadData get(Thread thread) {
		ProgressThreadData progressThreadData = progressThreadDataMap.get(thread);
		if (progressThreadData == null) {
			progressThreadData = new ProgressThreadData();
			progressThreadDataMap.put(thread, progressThreadData);
		}
		return progressThreadData;
	}

	public static void addProgressActionListener(Thread thread, ProgressActionListener progressActionListener) {
		get(thread).progressActionListeners.add(progressActionListener);
	}

	public static ProgressState createProgressState() {
		ProgressThreadData progressThreadData = get(Thread.currentThread());
		ProgressState progressState = new ProgressState(progressThreadData);
		progressThreadData.progressStates.add(progressState);
		return progressState;
	}

	public static void disposeProgressState(ProgressState progressState) {
		get(Thread.currentThread()).progressStates.remove(progressState);
	}

	/**
	 * The open states as "name (current/maximum)", separated by " - "
	 */
	public String getProgressStateString() {
		String result = "";
		for (ProgressState progressState: progressStates) {
			result += (result.length() == 0 ? "" : " - ") + progressState;
		}
		return result;
	}

	/**
	 * Called on the working thread itself when one of its states changes
	 */
	void progressChanged() {
		long now = System.currentTimeMillis();
		if (now - lastUpdate < updateInterval) {
			return;
		}
		lastUpdate = now;
		ProgressAction progressAction = new ProgressAction(this);
		for (ProgressActionListener progressActionListener: progressActionListeners) {
			progressActionListener.progressChanged(progressAction);
		}
	}
}
