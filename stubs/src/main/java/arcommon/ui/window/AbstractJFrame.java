/*
 * Stand-in written for this project: the window base class of the arcommon library, which can't be
 * had here.
 */
package arcommon.ui.window;

import javax.swing.JFrame;

public abstract class AbstractJFrame extends JFrame {
	private static final long serialVersionUID = 1L;
}
