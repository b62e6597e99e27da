/*
 * Stand-in written for this project: the progress event of the arcommon library, which can't be
 * had here.
 */
package arcommon.progress;

public class ProgressAction {
	private ProgressThreadData progressThreadData;

	ProgressAction(ProgressThreadData progressThreadData) {
		this.progressThreadData = progressThreadData;
	}

	public ProgressThreadData getProgressThreadData() {
		return progressThreadData;
	}
}
