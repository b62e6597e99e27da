/*
 * Tests the installer end to end in two ways. The first starts InstallationMain in a child JVM
 * with a folder argument, answers one console question on standard input, and checks that the jar
 * was unpacked and that the synchronizer's prompt appeared in the same output. The second calls
 * main in this JVM without arguments, gathers the visible Swing components, clicks Install, and
 * waits until the synchronizer has written its settings file. The second test changes user.home so
 * that the folder the window suggests lies inside the temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer unpacks the synchronizer jar and starts it, from the console or from its window
 */
public class InstallerTest {
	/**
	 * Each test gets a fresh folder that is deleted afterwards, and both tests use its root as the
	 * home or working directory.
	 */
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void installsIntoTheGivenFolderAndStartsTheSynchronizerOnTheSameConsole() throws Exception {
		File folder = new File(temporaryFolder.getRoot(), "installed");
		// The child uses this JVM's java and class path. "installed" is relative and resolves
		// against the working directory set to the temporary root, so it ends up as the folder
		// checked below.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"InstallationMain", "installed").directory(temporaryFolder.getRoot()).redirectErrorStream(true).start();
		// Typing "I" answers the missing-configuration question, which the output must then show
		// as "=> Ignore". Closing the stream makes any further read see end of input instead of
		// waiting.
		process.getOutputStream().write("I\n".getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream input = process.getInputStream();
		// This loop blocks until the child's output stream ends, so the waitFor below mostly
		// confirms that the process exited within 60 seconds.
		for (int c = input.read(); c != -1; c = input.read()) {
			output.write(c);
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertTrue(new File(folder, "Jars/file-synchronizer-1.0.4.jar").isFile());
		String text = output.toString("UTF-8");
		// Passing the whole output as the message shows what was printed when the check fails.
		assertTrue(text, text.contains("ERROR: The configuration file is missing!") && text.contains("=> Ignore"));
	}

	@Test
	public void withoutAFolderTheWindowAsksForOneAndInstallsOnTheButton() throws Exception {
		// The test opens a window, so it is skipped rather than failed when there is no display.
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		File root = temporaryFolder.getRoot();
		// The window suggests a folder below user.home. Pointing user.home at the temporary root
		// makes that folder the one prepared below with a configuration.
		System.setProperty("user.home", root.getPath());
		// A configuration in the default folder, so the started synchronizer runs without asking
		new File(root, "A").mkdirs();
		new File(root, "B").mkdirs();
		Files.write(new File(root, "A/a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
		File folder = new File(root, "File Synchronizer");
		folder.mkdirs();
		// One line copying A to B one way, so a.txt is expected in B after the installed program
		// runs.
		Files.write(new File(folder, "File Synchronizer Configuration.txt").toPath(),
				(root + "/A/ > " + root + "/B/\n").getBytes(StandardCharsets.UTF_8));

		// main returns while the window may not be up yet, so the loop polls up to 100 times,
		// every 100 ms, until a visible frame yields components.
		InstallationMain.main(new String[0]);
		final List<Component> components = new ArrayList<Component>();
		for (int i = 0; i < 100 && components.isEmpty(); i++) {
			Thread.sleep(100);
			// Swing components are read on the event dispatch thread, and invokeAndWait blocks
			// until that read is done.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					for (Frame frame: Frame.getFrames()) {
						if (frame.isVisible()) {
							collect(frame, components);
						}
					}
				}
			});
		}
		List<String> texts = new ArrayList<String>();
		AbstractButton install = null;
		for (Component component: components) {
			if (component instanceof JLabel) {
				texts.add(((JLabel)component).getText());
			}
			if (component instanceof AbstractButton && ((AbstractButton)component).getText().equals("Install")) {
				install = (AbstractButton)component;
			}
		}
		// texts.get(1) relies on container order: the name-and-version label comes first and the
		// compiled-by label second.
		assertTrue(texts.toString(), texts.contains("File Synchronizer 1.0.4") && texts.get(1).startsWith("Compiled by"));
		// The local variable is final so the anonymous Runnable can use it. If no Install button
		// was found, doClick throws on the event thread and invokeAndWait rethrows it, failing the
		// test.
		final AbstractButton button = install;
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// The click only starts the installation on another thread, so the test has to
				// poll for its result.
				button.doClick();
			}
		});
		// The settings file appears only after the started synchronizer has saved its run. Its
		// presence, polled for up to 600 × 100 ms = 60 s, marks the point where the checks below
		// can run.
		File settings = new File(folder, "File Synchronizer Settings.xml");
		for (int i = 0; i < 600 && !settings.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(folder, "Jars/file-synchronizer-1.0.4.jar").isFile());
		assertEquals("a", new String(Files.readAllBytes(new File(root, "B/a.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(settings.exists());
	}

	/**
	 * Collects depth first, each parent before its children. Swing components are Containers, so
	 * the recursion reaches labels and buttons nested in panels.
	 */
	private static void collect(Container container, List<Component> components) {
		for (Component component: container.getComponents()) {
			components.add(component);
			if (component instanceof Container) {
				collect((Container)component, components);
			}
		}
	}
}
