/*
 * Stand-in written for this project: what to install, for the installer library, which can't be
 * had here.
 */
package abtinstaller;

import abt.packaging.desktop.PackageDesktopConstants;

public class InstallationData {
	public static enum Type {
		RESOURCE
	}

	public Type type;
	public String moduleName;
	public String version;
	public PackageDesktopConstants.ApplicationType applicationType;
	/**
	 * A zip in the installer jar, unpacked into the installation folder
	 */
	public String resourceName;
	public String mainJarFileNameWithPathPrefix;
	public boolean launchAfterInstall;
	public String compiledBy;
}
