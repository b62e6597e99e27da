/*
 * Fills an InstallationData record describing a zip resource, then passes it with the command-line
 * arguments to AbtInstaller, which is created on the Swing event thread.
 */
import abt.packaging.desktop.PackageDesktopConstants;

import abtinstaller.AbtInstaller;
import abtinstaller.InstallationData;

import javax.swing.SwingUtilities;

public class InstallationMain {

    public static void main(final String[] args) {

        final InstallationData data = new InstallationData();

        data.type = InstallationData.Type.RESOURCE;
        data.moduleName = "File Synchronizer";
        data.version = "1.0.4";
        data.applicationType = PackageDesktopConstants.ApplicationType.TUI;
        data.resourceName = "/File Synchronizer-1.0.4.zip";
        data.mainJarFileNameWithPathPrefix = "Jars/file-synchronizer-";
        data.launchAfterInstall = true;
        data.compiledBy = "Compiled by ABT version 1.0.20 (Build: 843), AR Common version: 1.1.8 (Build: 1532)";

        // invokeLater queues the construction, so AbtInstaller is built on the Swing event
        // dispatch thread rather than the main thread, and main returns right after queuing it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new AbtInstaller(args, data);
            }
        });
    }
}
