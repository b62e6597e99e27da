/*
 * Stand-in written for this project: the window helpers of the arcommon library, which can't be
 * had here.
 */
package arcommon.ui.other;

import java.awt.Window;

public class GUIUtil {
	public static void packAndCenterOnScreen(Window window) {
		window.pack();
		window.setLocationRelativeTo(null);
	}
}
