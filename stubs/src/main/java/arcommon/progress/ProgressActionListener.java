/*
 * Stand-in written for this project: the progress listener of the arcommon library, which can't be
 * had here.
 */
package arcommon.progress;

public interface ProgressActionListener {
	void progressChanged(ProgressAction progressAction);
}
