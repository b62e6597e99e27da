/*
 * Runs beldalia.BeldaLia in a child JVM with its user data in the "ud" folder under a given root.
 * A background thread reads the merged standard output and error into a buffer. A test calls
 * start, then type and waitFor as often as needed, then finish; run does start and finish in one
 * call. An instance can be started again, and each start clears the buffer. A script named
 * xdg-open in root/bin, placed first on the child's PATH, appends each argument it is handed to
 * opened.txt.
 */
package beldalia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the synchronizer as a user does: a child JVM on the built classes, its user data and
 * folders in a temporary folder, answers on standard input.
 */
public class SynchronizerRun {
	/**
	 * Paths relative to the root, inside the folder passed to the child as UserDataPath.
	 */
	public static final String CONFIGURATION = "ud/File Synchronizer Configuration.txt";
	public static final String SETTINGS = "ud/File Synchronizer Settings.xml";

	private File root;
	private Process process;
	private Thread outputReader;
	/**
	 * The reader thread appends while the test thread searches and copies, and StringBuffer
	 * synchronizes each of these calls.
	 */
	private StringBuffer output = new StringBuffer();
	/**
	 * Set by finish from the child's exit value.
	 */
	public int exitCode;

	public SynchronizerRun(File root) throws IOException {
		this.root = root;
		// A desktop opener that notes what it is handed
		write("bin/xdg-open", "#!/bin/sh\necho \"$1\" >> '" + path("opened.txt") + "'\n").setExecutable(true);
	}

	public String path(String name) {
		return root.getAbsolutePath() + File.separator + name;
	}

	public File file(String name) {
		return new File(root, name);
	}

	public File write(String name, String text) throws IOException {
		File file = file(name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public String read(String name) throws IOException {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	public void configure(String... lines) throws IOException {
		write(CONFIGURATION, String.join("\n", lines) + "\n");
	}

	/**
	 * A line synchronizing the folders A and B below the temporary folder
	 */
	public String line(String a, String operator, String b) {
		// For example, line("A", " > ", "B") gives "<root>/A/ > <root>/B/", with both folders
		// ending in a separator.
		return path(a) + File.separator + operator + path(b) + File.separator;
	}

	/**
	 * Arguments starting with -D go to the JVM, the others to the program
	 */
	public SynchronizerRun start(String... arguments) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"-DUserDataPath=" + path("ud")));
		List<String> programArguments = new ArrayList<String>();
		for (String argument: arguments) {
			(argument.startsWith("-D") ? command : programArguments).add(argument);
		}
		command.add("beldalia.BeldaLia");
		command.addAll(programArguments);
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(root).redirectErrorStream(true);
		// Putting bin first means the recording xdg-open is found before any other on the PATH.
		processBuilder.environment().put("PATH", path("bin") + File.pathSeparator + System.getenv("PATH"));
		process = processBuilder.start();
		// Clearing the buffer makes waitFor and finish see only the output of this start, since
		// tests reuse one instance for several runs.
		output.setLength(0);
		outputReader = new Thread() {
			@Override
			public void run() {
				try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
					for (int c = reader.read(); c != -1; c = reader.read()) {
						output.append((char)c);
					}
				} catch (IOException e) {
					// A read failure is appended to the output, so it shows up in assertion
					// messages.
					output.append(e);
				}
			}
		};
		outputReader.start();
		return this;
	}

	public SynchronizerRun type(String input) throws IOException {
		OutputStream stdin = process.getOutputStream();
		stdin.write(input.getBytes(StandardCharsets.UTF_8));
		// Flushing delivers the answer to the child now, not when the buffer fills.
		stdin.flush();
		return this;
	}

	public void waitFor(String text) throws InterruptedException {
		// Polls every 50 ms for up to 600 rounds, about 30 seconds, before failing with the full
		// output.
		for (int i = 0; i < 600 && output.indexOf(text) == -1; i++) {
			Thread.sleep(50);
		}
		assertTrue("\"" + text + "\" not printed in:\n" + output, output.indexOf(text) != -1);
	}

	public long pid() throws Exception {
		// Process.pid is called through reflection and returns a boxed long.
		return (Long)Process.class.getMethod("pid").invoke(process);
	}

	/**
	 * Types the input, closes standard input and waits for the program to end by itself
	 */
	public String finish(String input) throws Exception {
		type(input);
		// Closing standard input lets a prompt beyond the typed answers read end of input instead
		// of blocking forever.
		process.getOutputStream().close();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			// A child still running after 60 seconds is killed, and the test fails with what it
			// printed.
			process.destroyForcibly();
			fail("The program did not end:\n" + output);
		}
		// Joining the reader makes sure every byte printed before the exit is in the buffer that
		// is returned.
		outputReader.join();
		exitCode = process.exitValue();
		return output.toString();
	}

	public String run(String input, String... arguments) throws Exception {
		return start(arguments).finish(input);
	}
}
