/*
 * Stand-in written for this project: one progress state of the arcommon library, which can't be
 * had here.
 */
package arcommon.progress;

public class ProgressState {
	private ProgressThreadData progressThreadData;
	private String name;
	private int current;
	private int maximum;

	ProgressState(ProgressThreadData progressThreadData) {
		this.progressThreadData = progressThreadData;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void incCurrent() {
		current++;
		progressThreadData.progressChanged();
	}

	@Override
	public String toString() {
		return name + " (" + current + "/" + maximum + ")";
	}
}
