/*
 * Stand-in written for this project: the packaging constants of the installer library, which
 * can't be had here.
 */
package abt.packaging.desktop;

public class PackageDesktopConstants {
	public static enum ApplicationType {
		TUI
	}
}
