/*
 * Stand-in written for this project: the installer library, which can't be had here. It unpacks
 * the resource zip into a folder and starts the installed program there.
 */
package abtinstaller;

import arcommon.ui.other.GUIUtil;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AbtInstaller {
	private InstallationData data;

	/**
	 * With a folder in args[0] it installs there at once; without one a window asks for the folder
	 */
	public AbtInstaller(String[] args, InstallationData data) {
		this.data = data;
		if (args.length > 0) {
			install(args[0]);
			return;
		}
		showWindow();
	}

	private void showWindow() {
		final JFrame frame = new JFrame("Install " + data.moduleName);
		final JTextField folderField = new JTextField(System.getProperty("user.home") + File.separator + data.moduleName, 40);
		JButton installButton = new JButton("Install");
		installButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				final String folder = folderField.getText();
				frame.dispose();
				new Thread("Installation") {
					@Override
					public void run() {
						install(folder);
					}
				}.start();
			}
		});
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel(data.moduleName + " " + data.version));
		panel.add(new JLabel(data.compiledBy));
		panel.add(new JLabel("Folder:"));
		panel.add(folderField);
		panel.add(installButton);
		frame.getContentPane().add(panel);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		GUIUtil.packAndCenterOnScreen(frame);
		frame.setVisible(true);
	}

	private void install(String folder) {
		folder = new File(folder).getAbsolutePath();
		System.out.println("Installing " + data.moduleName + " " + data.version + " in " + folder + "...");
		try {
			unpack(folder);
			if (data.launchAfterInstall) {
				String jarFileName = folder + File.separator + data.mainJarFileNameWithPathPrefix + data.version + ".jar";
				System.out.println("Starting " + jarFileName + "...");
				// A TUI program runs on the installer's own console
				String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
				new ProcessBuilder(java, "-jar", jarFileName).directory(new File(folder)).inheritIO().start().waitFor();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private void unpack(String folder) throws IOException {
		InputStream resource = AbtInstaller.class.getResourceAsStream(data.resourceName);
		if (resource == null) {
			throw new RuntimeException("The installer holds no resource " + data.resourceName);
		}
		try (ZipInputStream zip = new ZipInputStream(resource)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.out.println("  " + entry.getName());
			}
		}
	}
}
