/*
 * End-to-end tests of the synchronizer. Each test lays out folders under a temporary root, runs
 * the program through SynchronizerRun with typed answers, and checks the printed text, the exit
 * code, and the files in the synchronized folders and the user-data folder (settings, trash,
 * overwritten files, changelog, lock). Many tests run the program several times, and the later
 * runs depend on the settings saved by the earlier ones. Two tests need a display.
 */
package beldalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import arcommon.DateUtil;

import java.util.Arrays;
import java.util.Date;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test runs the synchronizer as a user does
 */
public class SynchronizerTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();
	private SynchronizerRun s;
	/**
	 * Truncated to whole seconds, so times set with setLastModified and copied to the other side
	 * can be compared exactly with assertEquals.
	 */
	private long now = System.currentTimeMillis() / 1000 * 1000;

	@Before
	public void setUp() throws Exception {
		s = new SynchronizerRun(temporaryFolder.getRoot());
	}

	private void write(String name, String text, long lastModified) throws Exception {
		s.write(name, text).setLastModified(lastModified);
	}

	private String[] list(String directory) {
		String[] names = s.file(directory).list();
		// File.list gives no order, so the names are sorted. A missing directory gives null, and
		// the sort then throws.
		Arrays.sort(names);
		return names;
	}

	private void assertContains(String output, String... texts) {
		for (String text: texts) {
			assertTrue("\"" + text + "\" not in:\n" + output, output.contains(text));
		}
	}

	/**
	 * What the desktop opener was handed; it is started without waiting for it
	 */
	private String opened() throws Exception {
		// Waits up to 100 × 50 ms for the file, then 100 ms more so the opener has finished
		// writing its line.
		for (int i = 0; i < 100 && !s.file("opened.txt").exists(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		return s.read("opened.txt");
	}

	@Test
	public void missingEmptyAndCommentOnlyConfiguration() throws Exception {
		// "C" answers the missing-configuration question. The run ends with exit code 1, leaves an
		// empty configuration file, and hands that file to the opener.
		assertContains(s.run("C\n"), "ERROR: The configuration file is missing!", "C)reate");
		assertEquals(1, s.exitCode);
		assertEquals(0, s.file(SynchronizerRun.CONFIGURATION).length());
		assertEquals(s.path(SynchronizerRun.CONFIGURATION) + "\n", opened());

		// The second run finds the file left empty and ends with exit code 2.
		assertContains(s.run("I\n"), "ERROR: The configuration file is empty!", "E)dit");
		assertEquals(2, s.exitCode);

		// A configuration holding only a comment counts as having no lines, giving exit code 4.
		s.configure("// Only a comment");
		assertContains(s.run("I\n"), "No synchronization lines");
		assertEquals(4, s.exitCode);
	}

	@Test
	public void oneWayWithOverwrittenTrashAndChangelog() throws Exception {
		write("A/a.txt", "one", now - 100000);
		s.write("A/sub/b.txt", "two");
		s.write("A/x/f07.txt", "x");
		s.write("A/y/f07.txt", "y");
		s.configure("/// Printed title", "// Skipped comment", s.line("A", " > ", "B"));
		// "C" answers the question about the missing root folder B.
		String output = s.run("C\n");
		assertContains(output, "Printed title", "a.txt (Created)", "sub/b.txt (Created)");
		assertFalse(output.contains("Skipped comment"));
		assertEquals("one", s.read("B/a.txt"));
		// The copy keeps the source's modification time.
		assertEquals(now - 100000, s.file("B/a.txt").lastModified());
		assertEquals("two", s.read("B/sub/b.txt"));
		assertTrue(s.read(SynchronizerRun.SETTINGS).contains("<fileName>sub/b.txt</fileName>"));
		assertTrue(list("ud/Changelog")[0].startsWith("Changelog "));

		// Nothing changed: nothing copied, and the settings, stored under the old class name, are
		// read and not rewritten
		s.write(SynchronizerRun.SETTINGS, s.read(SynchronizerRun.SETTINGS).replace("beldalia.BeldaLiaSettings>", "beldalia.Settings>"));
		output = s.run("");
		assertFalse(output, output.contains("Copy from") || output.contains("Saving"));
		assertTrue(s.read(SynchronizerRun.SETTINGS).startsWith("<beldalia.Settings>"));

		write("A/a.txt", "changed", now);
		// Changing a.txt overwrites B's copy, and the old content is kept under ud/Overwritten.
		// The two deleted files share the name f07.txt, so the trash of the run stores the second
		// as f08.txt. Trash and Overwritten use the same run folder name.
		s.file("A/x/f07.txt").delete();
		s.file("A/y/f07.txt").delete();
		assertContains(s.run(""), "a.txt (Changed)", "x/f07.txt (Deleted)");
		assertEquals("changed", s.read("B/a.txt"));
		String run = list("ud/Overwritten")[0];
		assertEquals("one", s.read("ud/Overwritten/" + run + "/a.txt"));
		assertEquals(Arrays.asList("f07.txt", "f08.txt"), Arrays.asList(list("ud/Trash/" + run)));
		assertFalse(s.file("B/x/f07.txt").exists());
	}

	@Test
	public void bothWaysWithConflictQuestion() throws Exception {
		write("A/a.txt", "a", now - 100000);
		write("A/b.txt", "b", now - 100000);
		write("B/new.txt", "new", now - 100000);
		s.configure(s.line("A", " <> ", "B"));
		// The first run with <> copies in both directions, so each side receives the other's new
		// file.
		s.run("");
		assertEquals("a", s.read("B/a.txt"));
		assertEquals("new", s.read("A/new.txt"));

		// Both sides have changed since the last run, and A's copy is newer each time. The answer
		// "R" makes B get A's a.txt, and "T" makes A get B's b.txt.
		write("B/a.txt", "a in B", now - 50000);
		write("A/a.txt", "a in A", now - 10000);
		write("B/b.txt", "b in B", now - 50000);
		write("A/b.txt", "b in A", now - 10000);
		String output = s.run("R\nT\n");
		assertContains(output, "Both to and from files are changed, but at the different time (From is newest)", "Copy fR)om", "Copy T)o");
		assertEquals("a in A", s.read("B/a.txt"));
		assertEquals("b in B", s.read("A/b.txt"));
	}

	@Test
	public void backwards() throws Exception {
		s.write("A/a.txt", "a");
		s.write("B/b.txt", "b");
		// With < only B's file reaches A, and A's file is not copied to B. No answer is needed
		// because both folders exist.
		s.configure(s.line("A", " < ", "B"));
		s.run("");
		assertEquals("b", s.read("A/b.txt"));
		assertFalse(s.file("B/a.txt").exists());
	}

	@Test
	public void deleteOperatorsRemoveExcludedFilesAndEmptyFolders() throws Exception {
		s.write("ud/File Synchronizer Always exclude.txt", "junk/\n");
		s.write("A/keep.txt", "keep");
		s.write("A/junk/a.tmp", "a");
		s.write("B/junk/b.tmp", "b");
		// D<>D deletes the files listed in the always-exclude file on both sides. The excluded
		// files go to the trash of the run, and the emptied junk folders are removed.
		s.configure(s.line("A", " D<>D ", "B"));
		String output = s.run("AD\nAD\n");
		assertContains(output, "Deleting synchronization excluded files", "Directory is empty");
		assertFalse(s.file("A/junk").exists());
		assertFalse(s.file("B/junk").exists());
		assertEquals("keep", s.read("B/keep.txt"));
		String run = list("ud/Trash")[0];
		assertEquals(Arrays.asList("a.tmp", "b.tmp"), Arrays.asList(list("ud/Trash/" + run)));
	}

	@Test
	public void excludeLists() throws Exception {
		s.write("A1/File Synchronizer Exclude.txt", "skip/\n*.tmp\n");
		s.write("ud/File Synchronizer Default exclude.txt", "default/\n");
		s.write("ud/File Synchronizer Always exclude.txt", "always.txt\n");
		for (String folder: new String[] {"A1", "A2"}) {
			for (String name: new String[] {"keep.txt", "skip/s.txt", "x.tmp", "default/d.txt", "always.txt"}) {
				s.write(folder + "/" + name, name);
			}
		}
		s.configure(s.line("A1", " > ", "B1"), s.line("A2", " > ", "B2"));
		s.run("C\nC\n");
		// A1 has its own exclude file, so skip/ and *.tmp stay in A1 while the default exclude is
		// not applied and default/ is copied; the exclude file itself is copied too. A2 has no
		// exclude file, so the default exclude removes default/. The always-exclude file applies
		// to both.
		assertEquals(Arrays.asList("File Synchronizer Exclude.txt", "default", "keep.txt"), Arrays.asList(list("B1")));
		assertEquals(Arrays.asList("keep.txt", "skip", "x.tmp"), Arrays.asList(list("B2")));
	}

	@Test
	public void fileFilterOnTheLeftPathOnly() throws Exception {
		s.write("A/a.txt", "a");
		s.write("A/b.dat", "b");
		s.configure(s.path("A/*.txt") + " > " + s.path("B/"));
		s.run("C\n");
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(list("B")));

		s.configure(s.path("A/") + " > " + s.path("B/*.txt"));
		// A filter on the right-hand path is an error that ends the run with exit code 5.
		assertContains(s.run(""), "A file filter \"*.txt\" was specified on the right path");
		assertEquals(5, s.exitCode);
	}

	@Test
	public void lineFilters() throws Exception {
		s.write("A1/a.txt", "a");
		s.write("A 2/a.txt", "a");
		s.configure(s.line("A1", " > ", "B1"), s.line("A 2", " > ", "B 2"));
		// The program argument "a%202" is read as the filter "a 2", which matches only the line
		// with the folder "A 2", so B1 is never created.
		assertContains(s.run("C\n", "a%202"), "Line filter: a 2", "Number of lines not synchronized because of filter: 1", "Synchronized lines: 1");
		assertTrue(s.file("B 2/a.txt").exists());
		assertFalse(s.file("B1").exists());
	}

	@Test
	public void promptAnswers() throws Exception {
		s.write("A/a.txt", "a");
		s.configure(s.line("A", " > ", "B1"));
		// The invalid "X", the empty line and the bare "A" are each rejected or explained and the
		// question is asked again. The later answers create B1 and store the choice permanently.
		String output = s.run("X\n\nA\nAXC\nAPC\n");
		assertContains(output, "WARNING: Root directory doesn't exist", "\"X\" is not a valid choice!", "Please enter a choice",
				"Always notation:", "=> Create");
		assertTrue(s.file("B1/a.txt").exists());

		// The permanent choice is applied without asking in the next run
		s.configure(s.line("A", " > ", "B1"), s.line("A", " > ", "B2"));
		s.run("");
		assertTrue(s.file("B2/a.txt").exists());

		// Open hands the folder to the desktop opener; Fail ends the run and saves what was done
		write("A/b.txt", "old", now - 100000);
		write("B3/b.txt", "newer", now);
		s.configure(s.line("A", " > ", "B3"));
		// B3 holds a newer b.txt. "O" hands folder A to the opener and the question is asked
		// again. "F" fails the run with exit code 5, but the settings, including line B3, are
		// still saved and the lock file is removed.
		assertContains(s.run("O\nF\n"), "Created, but an newer file already exists in the to directory!!", "Opening file...",
				"Failed as requested by the user");
		assertEquals(5, s.exitCode);
		assertEquals(s.path("A") + "\n", opened());
		assertTrue(s.read(SynchronizerRun.SETTINGS).contains("B3"));
		assertFalse(s.file("ud/File Synchronizer Lock.txt").exists());
	}

	@Test
	public void waitingReminderWithWindows() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		s.write("A/a.txt", "a");
		s.configure(s.line("A", " > ", "B"));
		// The test waits at the prompt for 2.5 s. Splitting the output into more than two parts
		// means the reminder was printed at least twice.
		s.start().waitFor("C)reate");
		Thread.sleep(2500);
		String output = s.finish("I\n");
		assertTrue(output, output.split("File Synchronizer is waiting for your choice!", -1).length > 2);
		assertFalse(output, output.contains("Exception"));
		assertEquals(0, s.exitCode);
	}

	@Test
	public void simulate() throws Exception {
		s.write("A/a.txt", "a");
		s.file("B").mkdirs();
		s.configure(s.line("A", " > ", "B"));
		// Simulate goes to the JVM as a system property. B stays empty, and ud holds only the
		// configuration, with no settings, changelog or lock.
		assertContains(s.run("", "-DSimulate=true"), "NOTE: BeldaLia is simulating", "a.txt (Created)");
		assertEquals(0, list("B").length);
		assertEquals(Arrays.asList("File Synchronizer Configuration.txt"), Arrays.asList(list("ud")));
	}

	@Test
	public void options() throws Exception {
		for (String name: new String[] {"a.txt", "b.txt", "c.txt"}) {
			write("A/" + name, name, now - 100000);
		}
		// The marker's text is two hours after its file time
		write("A/marker.txt", "2020-01-01 12:00:00", DateUtil.stringToDate(DateUtil.DATE_AND_TIME_FORMAT, "2020-01-01 10:00:30").getTime());
		s.write("ud/File Synchronizer Options.txt", "ChangeWarnLimit=2\nDeleteLimit.0=2;" + s.path("B/") + "\n"
				+ "TimeZoneOffset.0=" + s.path("A/") + "|marker.txt\n");
		s.configure(s.line("A", " > ", "B"));
		// With ChangeWarnLimit=2, creating three files prints the warning statistics and waits.
		// The empty answer after "C" is the enter that lets the run continue.
		assertContains(s.run("C\n\n"), "Time zone offset for path \"" + s.path("A/") + "\" set to: 2", "Warning statistics:",
				"3 * Created", "Press enter to continue");
		// Copied times are shifted by the offset: 2 × 3600000 ms.
		assertEquals(now - 100000 + 2 * 3600000, s.file("B/a.txt").lastModified());
		assertFalse(s.file("B/marker.txt").exists());

		s.file("A/a.txt").delete();
		s.file("A/b.txt").delete();
		// Deleting two files under B reaches DeleteLimit 2, which prints a warning, yet the
		// deletion still happens.
		assertContains(s.run("I\n\n"), "WARNING: 2 files have been deleted");
		assertFalse(s.file("B/b.txt").exists());
	}

	@Test
	public void configurationPostfix() throws Exception {
		s.write("A/a.txt", "a");
		// The postfix "Work" selects the configuration and settings files whose names end in "
		// Work".
		s.write("ud/File Synchronizer Configuration postfix.txt", "Work\n");
		s.write("ud/File Synchronizer Configuration Work.txt", s.line("A", " > ", "B") + "\n");
		s.run("C\n");
		assertTrue(s.file("B/a.txt").exists());
		assertTrue(s.file("ud/File Synchronizer Settings Work.xml").exists());
	}

	@Test
	public void lock() throws Exception {
		s.write("A/a.txt", "a");
		// A lock file left from before does not stop the first run, which is waiting at its
		// prompt. A second run on the same user data meanwhile ends at once with exit code 3.
		s.write("ud/File Synchronizer Lock.txt", "");
		s.configure(s.line("A", " > ", "B"));
		s.start().waitFor("C)reate");
		SynchronizerRun second = new SynchronizerRun(temporaryFolder.getRoot());
		assertContains(second.run(""), "Synchronization in progress => Terminate");
		assertEquals(3, second.exitCode);
		s.finish("C\n");
		assertEquals(0, s.exitCode);
		assertTrue(s.file("B/a.txt").exists());
		assertFalse(s.file("ud/File Synchronizer Lock.txt").exists());
	}

	@Test
	public void cleanupOfEntriesOlderThan30Days() throws Exception {
		// The trash, overwritten and changelog entries are named with an old timestamp, plus one
		// trash folder only an hour old.
		String old = "2020-01-01 10:00:00.000";
		String recent = DateUtil.dateToString(DateUtil.DATE_AND_TIME_WITH_MILLISECONDS_FORMAT, new Date(now - 3600000));
		for (String name: new String[] {"ud/Trash/" + old + "/t.txt", "ud/Overwritten/" + old + "/o.txt", "ud/Changelog/Changelog " + old + ".txt",
				"ud/Trash/" + recent + "/t.txt"}) {
			s.write(name, "");
		}
		s.write("A/a.txt", "a");
		s.configure(s.line("A", " > ", "B"));
		// A run given the line filter "a" does not delete the old entries. The unfiltered run
		// after it deletes the three old ones and keeps the recent one.
		s.run("C\n", "a");
		assertTrue(s.file("ud/Trash/" + old).exists());
		assertContains(s.run(""), "Total number of deleted files: 3");
		assertEquals(Arrays.asList(recent), Arrays.asList(list("ud/Trash")));
		assertEquals(0, list("ud/Overwritten").length);
		assertFalse(s.file("ud/Changelog/Changelog " + old + ".txt").exists());
	}

	@Test
	public void progressAndInterrupt() throws Exception {
		for (int i = 0; i < 5000; i++) {
			s.write("A/f" + i + ".txt", "" + i);
		}
		// The program is interrupted while it is working through 5000 files.
		s.write("ud/File Synchronizer Options.txt", "ChangeWarnLimit=0\n");
		s.configure(s.line("A", " > ", "B"));
		s.start().type("C\n");
		s.waitFor("  Checking files in \"" + s.path("A/") + "\" with files in \"" + s.path("B/") + "\" (");
		// SIGINT makes the program stop and save. Afterwards only part of the files are copied,
		// the lock is gone, and the settings hold at least one FileData entry per copied file.
		new ProcessBuilder("sh", "-c", "kill -INT " + s.pid()).start().waitFor();
		String output = s.finish("");
		assertContains(output, "shutdownRequested: true => Stop", "BeldaLia: Saving...");
		int copied = s.file("B").list().length;
		assertTrue(output, copied > 0 && copied < 5000);
		assertFalse(s.file("ud/File Synchronizer Lock.txt").exists());
		assertTrue(s.read(SynchronizerRun.SETTINGS).split("<beldalia.FileData>", -1).length - 1 >= copied);
	}

	@Test
	public void missingRootCreatedAndMissingParentSkipped() throws Exception {
		s.write("A/a.txt", "a");
		s.configure(s.line("A", " > ", "B"), s.line("A", " > ", "missing/B"));
		// The missing root B is created after "C". The line whose parent folder "missing" does not
		// exist is skipped without a question, so only one of the two lines is synchronized.
		assertContains(s.run("C\n"), "WARNING: Root directory doesn't exist", "=> Create",
				"Parent directory to \"" + s.path("missing/B/") + "\" doesn't exist and line is new => No synchronization",
				"Synchronized lines: 1 of 2");
		assertTrue(s.file("B/a.txt").exists());
		assertFalse(s.file("missing").exists());
	}

	@Test
	public void caseInsensitiveAndFat32Destination() throws Exception {
		s.write("A/a.txt", "a");
		s.configure(s.line("A", " > ", "B"));
		String output = s.run("C\n");
		assertTrue(output, output.contains("file system is ") && !output.contains("file system is UNKNOWN"));

		// No FAT32 can be mounted here: B is stored as a case insensitive FAT32 destination, fed from
		// a side that can't mark files executable
		s.write(SynchronizerRun.SETTINGS, s.read(SynchronizerRun.SETTINGS)
				.replace("<isDirectory2CaseSensitive>true", "<isDirectory2CaseSensitive>false")
				.replace("<canFilesInDirectory1BeMarkedExecutable>true", "<canFilesInDirectory1BeMarkedExecutable>false")
				.replaceAll("<fileSystem2>[A-Z]+", "<fileSystem2>FAT32"));
		s.write("A/x.txt", "x");
		s.write("A/X.txt", "X");
		s.write("A/run.sh", "echo");
		s.write("A/zz:bad.txt", "bad");
		// x.txt and X.txt would collide in B, and the name with ":" is not valid on FAT32, so none
		// of them is copied and the run ends with exit code 5. run.sh is copied and is executable
		// in B.
		assertContains(s.run("I\n"), "Files can't be synchronized to directory, because destination directory is not case sensitive",
				"File marked as executable", "is not valid as file system is FAT32");
		assertEquals(5, s.exitCode);
		assertEquals(Arrays.asList("a.txt", "run.sh"), Arrays.asList(list("B")));
		assertTrue(s.file("B/run.sh").canExecute());
	}

	@Test
	public void updateNotice() throws Exception {
		s.write("A/a.txt", "a");
		s.configure(s.line("A", " > ", "B"));
		// A file: URL serves the version text without a network. 1.0.5 is announced as new, and
		// 1.0.4 is not.
		String url = "-DUpdateCheckUrl=" + s.file("version.txt").toURI();
		s.write("version.txt", "1.0.5\n");
		assertContains(s.run("C\n", url), "A new version of File Synchronizer is available: 1.0.5");
		s.write("version.txt", "1.0.4\n");
		assertFalse(s.run("", url).contains("A new version"));
	}
}
