/*
 * Provides the static support layer of a command-line file synchronizer. init checks the
 * configuration file, measures per-path time zone offsets, takes the lock file, prints progress
 * and installs a shutdown hook. After that the rest of the code relies on timeZoneOffsetMap,
 * lockFile and checkForUpdates. Interactive warn/error prompts can remember an answer at
 * directory, line, session or permanent scope. Deleted and overwritten files are moved into dated
 * trash and overwritten directories, a dated changelog is appended, and old entries are purged.
 * The shutdown hook sets shutdownRequested, and checkForStop turns it into an exception in the
 * progress listener and before and during each prompt.
 */
package beldalia;

import abtupdatechecker.AbstractUpdateHandler;
import abtupdatechecker.AbtUpdateChecker;

import arcommon.ApplicationUtil;
import arcommon.DateUtil;
import arcommon.FileUtil;
import arcommon.MyThread;
import arcommon.MyTimer;
import arcommon.StringUtil;
import arcommon.Util;
import arcommon.persistens.SettingsUtil;
import arcommon.progress.ProgressAction;
import arcommon.progress.ProgressActionListener;
import arcommon.progress.ProgressThreadData;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.AbstractJFrame;
import arcommon.xml.XmlDeserializerMapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class BeldaLiaUtil {
	/**
	 * Remembered answers keyed by the warning message text. This map holds the session scope and
	 * lasts the rest of the run. getAlwaysChoice checks directory, then line, then session, then
	 * permanent scope.
	 */
	private static HashMap<String,Choice> alwaysSessionChoice = new HashMap<String,Choice>();
	/**
	 * Line-scope answers, emptied by clearLineChoice. addDefaultCreatedChoices seeds two entries
	 * here.
	 */
	private static HashMap<String,Choice> alwaysLineChoice = new HashMap<String,Choice>();
	/**
	 * Directory-scope answers, emptied by clearDirectoryChoice.
	 */
	private static HashMap<String,Choice> alwaysDirectoryChoice = new HashMap<String,Choice>();
	
	/**
	 * Warning counts for the current directory pair. printWarningStatistics adds them into
	 * totalWarningStatistics and then clears this map.
	 */
	private static HashMap<String, Integer> warningStatistics = new HashMap<String, Integer>(); 
	private static HashMap<String, Integer> totalWarningStatistics = new HashMap<String, Integer>();
	/**
	 * Run-wide counters that are only printed as part of the total statistics.
	 */
	private static int numberOfMissingParentDirectories = 0;
	private static int numberOfDirectoryCaseChanges = 0; 
	private static int numberOfSynchronizedFiles = 0;
	private static int totalNumberOfDeletedFiles = 0; 
	private static int totalNumberOfDeletedDirectories = 0; 
	/**
	 * Created by init. deleteLockFile and terminate dereference it, so they must only run after
	 * init has taken the lock.
	 */
	private static FileUtil.LockFile lockFile;
	/**
	 * Frames opened by showWaitingMessage. hideWaitingMessage disposes all of them together.
	 */
	private static List<JFrame> frames = new ArrayList<JFrame>();
	/**
	 * The listener currently registered on MyTimer. Each startWaitingMessageTimer overwrites it,
	 * so stopWaitingMessageTimer can only remove the latest one.
	 */
	private static ActionListener waitingMessageTimerActionListener;
	/**
	 * Set by init. Until then makeChoice neither starts nor stops the waiting-message timer.
	 */
	private static boolean useWaitTimer;  
	/**
	 * Lazily computed by calculatePath or calculateFileName on first use, then reused for the rest
	 * of the run.
	 */
	private static String trashPath;
	private static String overwritePath;
	private static String changelogFileName;
	/**
	 * Computed once per run and shared by the trash, overwritten and changelog names, so one run's
	 * files carry the same timestamp.
	 */
	private static String dateString;
	
	/**
	 * True if changes are done to the settings -> settings should be saved 
	 */
	private static boolean changed = false;
	
	/**
	 * Set to true by the shutdown hook. Checked by checkForStop()
	 */
	private static volatile boolean shutdownRequested = false;
	
	/**
	 * True once terminate() is about to call System.exit()
	 */
	private static volatile boolean exitInProgress = false;
	
	
	/**
	 * Time zone offset in hours per path
	 */
	private static Map<String, Integer> timeZoneOffsetMap = new HashMap<String, Integer>();

	/**
	 * Paths that have time zone offsets configured, even though the path didn't exist at the start of BeldaLia 
	 */
	private static ArrayList<String> timeZoneOffsetNotSet = new ArrayList<String>();
	
	
	/**
	 * Update check running in the background, started after a short delay
	 */
	private static AbstractUpdateHandler checkForUpdates;
	
	
	/**
	 * Returns an empty string when the postfix file is absent. Otherwise it returns a space
	 * followed by the file's first line.
	 */
	public static String getConfigurationPostfix() {
		if (!FileUtil.exists(BeldaLia.CONFIGURATION_POSTFIX_FILE_NAME)) return "";
		return " " + FileUtil.readFirstLineInFile(BeldaLia.CONFIGURATION_POSTFIX_FILE_NAME);
	}
	
	
	/**
	 * Must run before synchronization starts. Each missing-precondition branch calls System.exit
	 * with its own code: 1 for no configuration, 2 for an empty configuration, 3 for a held lock.
	 * The return after each exit only ends the method if exit returns.
	 */
	public static void init(final MyThread myThread, final List<String> fileNames) {  
		ApplicationUtil.initTuiApplication("File Synchronizer", BeldaLiaVersion.VERSION, BeldaLiaVersion.BUILD);
		XmlDeserializerMapper.addClassMapping("beldalia.Settings", BeldaLiaSettings.class);
		SettingsUtil.setSettingsFileName(BeldaLia.SETTINGS_FILE_NAME);
		SettingsUtil.setDefaultSettingsClass(BeldaLiaSettings.class);
		
		if (!FileUtil.exists(BeldaLia.CONFIGURATION_FILE_NAME)) {
			// The user may create the file, but the program exits either way, so the new
			// configuration is only read on the next run.
			if (error("The configuration file is missing!", new String[] {"  File name: " + BeldaLia.CONFIGURATION_FILE_NAME}, BeldaLia.CONFIGURATION_FILE_NAME, Choice.CREATE) == Choice.CREATE) {
				createAndViewConfigurationFile(BeldaLia.CONFIGURATION_FILE_NAME);
			}
			System.exit(1);
			return;
		}
		
		// A size of 0 or 1 byte counts as empty, so a file holding only a newline is rejected too.
		if (FileUtil.size(BeldaLia.CONFIGURATION_FILE_NAME) <= 1) {
			if (error("The configuration file is empty!", new String[] {"  File name: " + BeldaLia.CONFIGURATION_FILE_NAME}, BeldaLia.CONFIGURATION_FILE_NAME, Choice.EDIT) == Choice.EDIT) {
				createAndViewConfigurationFile(BeldaLia.CONFIGURATION_FILE_NAME);
			}
			System.exit(2);
			return;
		}
		
		
		for(String timeZoneString: BeldaLiaOptions.load().getPropertyList(BeldaLia.TIME_ZONE_OFFSET_SET_PROPERTY_NAME)) {
			int splitterIndex = timeZoneString.indexOf("|"); 
			if (splitterIndex == -1) {
				throw new RuntimeException("Time zone offset splitter | is missing for time zone offset \"" + timeZoneString + "\""); 
			}
			
			if (timeZoneString.charAt(splitterIndex - 1) != File.separatorChar) {
				throw new RuntimeException("Time zone offset splitter | must only be placed after File.separator " + File.separator + " for time zone offset \"" + timeZoneString + "\"");
			}
			
			String path = timeZoneString.substring(0, splitterIndex);
			String fileName = path + timeZoneString.substring(splitterIndex + 1);
			
			if (!FileUtil.exists(fileName)) {
				//The path isn't available yet, so the offset can't be calculated now
				if (!FileUtil.exists(path)) {
					timeZoneOffsetNotSet.add(path);
					continue;
				}
				
				// The directory exists but its stamp file does not, so no offset can be measured
				// and start-up fails.
				throw new RuntimeException("FileUtil.exists(path) && !FileUtil.exists(fileName) \"" + path + "\"  \"" + fileName + "\" doesn't exist");
			}
			
			long lastModified = FileUtil.lastModified(fileName);
			// The first line of the stamp file holds a date and time. Its difference from the file
			// system's modification time is the offset.
			String dateAndTimeString = FileUtil.readFirstLineInFile(fileName);
			Date date = DateUtil.stringToDate(DateUtil.DATE_AND_TIME_FORMAT, dateAndTimeString);
			long time = date.getTime();

			// The difference is rounded to whole hours. For example, a stamp of 12:00 against a
			// reported 10:00 gives 7,200,000 ms / 3,600,000, which is 2.
			int timeZoneOffset = (int) Math.round(((double) (time - lastModified)) / (1000 * 60 * 60));
			System.out.println("Time zone offset for path \"" + path + "\" set to: " + timeZoneOffset);
			timeZoneOffsetMap.put(path, timeZoneOffset);
			
			// Adds the stamp file to the caller's list.
			fileNames.add(fileName);
		}
		
		lockFile = FileUtil.createLockFile(BeldaLia.LOCK_FILE_NAME, false);
		// A null lock means another run already holds the lock file, so this run exits.
		if (lockFile == null) {
			System.out.println("Synchronization in progress => Terminate");
			System.exit(3);
			return;
		}
		
		useWaitTimer = true;
		
		ProgressThreadData.updateInterval = 50;
		ProgressThreadData.addProgressActionListener(myThread, new ProgressActionListener() {
			@Override
			public void progressChanged(ProgressAction progressAction) {
				// Keeps only the text from "Copying file" or "Comparing files" onward, drops its
				// last character, and indents it by four spaces. Any other state string is printed
				// whole with two spaces of indent.
				String progressStateString = progressAction.getProgressThreadData().getProgressStateString();
				int progressStateStartIndex = progressStateString.indexOf("Copying file");
				if (progressStateStartIndex == -1) {
					progressStateStartIndex = progressStateString.indexOf("Comparing files");
						
				}
				
				String line; 
				if (progressStateStartIndex != -1) {
					line = "    " + progressStateString.substring(progressStateStartIndex, progressStateString.length() - 1);
				}else {
					line = "  " + progressStateString;
				} 
				System.out.println(line);
				
				// Runs on every progress update, so a requested shutdown interrupts a long copy or
				// compare in the thread that reports progress.
				BeldaLiaUtil.checkForStop();
			}

		});
		
		// The hook only raises the flag. It then waits up to 1000 × 100 ms, about 100 s, for the
		// synchronization thread to stop on its own at its next checkForStop.
		Thread shutdownHookThread = new Thread("Shutdown hook thread") {
			@Override
			public void run() {
				shutdownRequested = true;
				
				//Waits at most 1000 * 100 ms for the synchronization thread to stop
				int i = 0;
				final int debugThreshold = 50;
				// exitInProgress ends the wait at once. When terminate calls System.exit from
				// myThread, that thread stays alive inside exit while the hook runs, so without
				// the flag the hook would wait the full 100 s.
				while (myThread.isAlive() && i++ < 1000 && !exitInProgress) {
					Util.sleep(100);
					
					// Prints once after about 200 ms, when the thread is still running.
					if (i == 2 && myThread.isAlive()) {
						System.out.println("shutdownRequested = true;");
					}
					
					
					// After 50 rounds, about 5 s, prints the thread's state on every further
					// round.
					if (i > debugThreshold) {
						System.out.println("myThread.isAlive(): " + myThread.isAlive() + "   " + i);
					}
				}
			}
		};
		shutdownHookThread.setDaemon(true);
		Runtime.getRuntime().addShutdownHook(shutdownHookThread);
		
		// Stores the handle that printCheckForUpdatesResultIfInteresting uses, so that method
		// depends on init having run.
		checkForUpdates = AbtUpdateChecker.checkForUpdatesInTUIApplicationInTheBackgroundDelayed();
	}
	
	
	/**
	 * Checks the flag shutdownRequested (set by the shutdown hook) and stops by throwing an exception if it is set
	 */
	public static void checkForStop() {
		// The exception unwinds whichever thread calls this. That can be the synchronization
		// thread inside makeChoice, or the waiting loop of a prompt.
		if (shutdownRequested) {
			System.out.println("shutdownRequested: " + shutdownRequested);
			
			throw new RuntimeException("shutdownRequested: " + shutdownRequested + " => Stop");
		}
	}
	
	/**
	 * Creates an empty file only when none exists, so an existing configuration is never
	 * overwritten. The file is then opened with the system's default handler.
	 */
	public static void createAndViewConfigurationFile(String fileName) {
		if (!FileUtil.exists(fileName)) {
			System.out.println("Creating the file...");
			FileUtil.writeFile(fileName, "");
		}
		System.out.println("Opening the file...");
		Util.openFile(fileName);
		
		if (Util.isLinuxOS()) {
			System.out.println("Warning: The opened text editor might be killed by Linux, if the terminal is closed!");
		}
	}
	
	/**
	 * Deletes the lock first so a later run is not refused with exit code 3. exitInProgress is set
	 * before exit so the shutdown hook does not wait on this thread.
	 */
	public static void terminate(int exitCode) {
		deleteLockFile();
		System.out.println("Terminating");
		exitInProgress = true;
		System.exit(exitCode); 
	}
	
	/**
	 * Finds a directory to probe. A missing path is replaced by its parent, which must exist. An
	 * existing file is replaced by its containing path. An existing directory is used as it is.
	 */
	public static boolean isDirectoryCaseSensitive(String path) {
		if (!FileUtil.exists(path)) {
			String parentPath = FileUtil.calculateParentPathFromPath(path);
			if (!FileUtil.exists(parentPath)) throw new RuntimeException("Parent path of " + path + " is missing. Case sensitivity of directory can't be calculated");
			path = parentPath;
		}else if (!FileUtil.isDirectory(path)) {
			path = FileUtil.calculatePath(path);
		}
		
		return FileUtil.isDirectoryCaseSensitive(path);
	}
	
	/**
	 * Uses the same path resolution as isDirectoryCaseSensitive before asking the file system.
	 */
	public static boolean canFilesInDirectoryBeMarkedExecutable(String path) {
		if (!FileUtil.exists(path)) {
			String parentPath = FileUtil.calculateParentPathFromPath(path);
			if (!FileUtil.exists(parentPath)) throw new RuntimeException("Parent path of " + path + " is missing. The can files in directory be marked executable of directory can't be calculated");
			path = parentPath;
		}else if (!FileUtil.isDirectory(path)) {
			path = FileUtil.calculatePath(path);
		}
		
		return FileUtil.canFilesInDirectoryBeMarkedExecutable(path);
	}
	
	/**
	 * When absoluteDirectory is true, the configured directory must already equal its absolute
	 * form. Otherwise the letter case on disk must match the configured case. Either mismatch
	 * throws with the offending configuration line, and the absolute form is returned.
	 */
	public static String adjustPath(String directory, String line, boolean absoluteDirectory) {
		String absoluteDirectoryWithSeparator = FileUtil.calculateAbsolutePath(directory);
		
		if (absoluteDirectory) {
			if (!absoluteDirectoryWithSeparator.equals(directory)) {
				throw new RuntimeException("Configured root directory doesn't match absolute directory:\n Configurered directory:   " + directory + "\n Absolute directory:       " + absoluteDirectoryWithSeparator + "\n Line: " + line);
			}
			
			return absoluteDirectoryWithSeparator;
		}
		
		// For example, a configured "data" whose directory on a case-insensitive disk is really
		// named "Data" yields a case-corrected path that differs, so the check below throws.
		String correctNameCase = findFileNameWithCorrectCase(absoluteDirectoryWithSeparator);
		// Appends a trailing separator so the comparison with absoluteDirectoryWithSeparator is not
		// thrown off by the separator alone.
		if (!correctNameCase.endsWith(File.separator)) {
			correctNameCase += File.separator;
		}
		if (!correctNameCase.equals(absoluteDirectoryWithSeparator)) {
			String absoluteDirectoryLine = "";  
			if (!absoluteDirectoryWithSeparator.equals(directory)) {
				absoluteDirectoryLine = " Configurered (Absolute):  " + absoluteDirectoryWithSeparator + "\n";
			}
			throw new RuntimeException("Case of root directory doesn't match:\n" +
					" Configurered directory:   " + directory + "\n" + absoluteDirectoryLine + 
					" Case corrected directory: " + correctNameCase + "\n Line: " + line);
		}
		
		return absoluteDirectoryWithSeparator;
	}
	
	
	/**
	 * Prints the path and the detected file system type, then returns the type.
	 */
	public static FileUtil.FILE_SYSTEM calculateFileSystem(String path) {
		System.out.println("Calculating file system for " + pathToDisplayStringHack(path) + "...");
		FileUtil.FILE_SYSTEM fileSystem = FileUtil.calculateFileSystemType(path);
		System.out.println("    file system is " + fileSystem);
		return fileSystem;
	}
	
	/**
	 * Takes time zone offset into account
	 */
	public static long lastModified(String path) {
		// Converts the stored offset from hours to milliseconds. An offset of 2 adds 7,200,000 ms
		// to the file system's value, and paths without an offset get 0.
		return FileUtil.lastModified(path) + calculateTimeZoneOffset(path) * 3600000L; 
	}
	
	/**
	 * Matches by string prefix. The offset map is a HashMap, so when configured paths nest, which
	 * one is found first depends on its iteration order.
	 */
	private static int calculateTimeZoneOffset(String path) {
		for(String timeZoneOffsetPath: timeZoneOffsetMap.keySet()) {
			if (path.startsWith(timeZoneOffsetPath)) {
				return timeZoneOffsetMap.get(timeZoneOffsetPath);
			}
		}
		
		for(String timeZoneOffsetPath: timeZoneOffsetNotSet) {
			if (path.startsWith(timeZoneOffsetPath)) {
				// The path was configured but unavailable at start-up, so no offset was measured.
				// Treating it as 0 would compare times wrongly, so the call fails.
				throw new RuntimeException("The file \"" + path + "\" is located in the path \"" + timeZoneOffsetPath +  "\" which has been configured to have a time zone offset, but the path was not available at the start of this tool, and the zone offset has therefore not been calculated.");
			}
		}
		
		return 0;
	}
	
	/**
	 * Only one side may carry an offset. When the source has one, the target gets the corrected
	 * time. When the target has one, the offset is subtracted so that lastModified(to) reads back
	 * the source's time.
	 */
	public static void adjustLastModifiedAfterCopy(String from, String to) {
		int fromTimeZoneOffset = calculateTimeZoneOffset(from);
		int toTimeZoneOffset = calculateTimeZoneOffset(to);
		
		if (fromTimeZoneOffset == 0 && toTimeZoneOffset == 0) return;
		
		// Both sides having an offset is rejected rather than combined.
		if (fromTimeZoneOffset != 0 && toTimeZoneOffset != 0) throw new RuntimeException("fromTimeZoneOffset != 0 && toTimeZoneOffset != 0");
		
		long lastModified = FileUtil.lastModified(from);
		if (fromTimeZoneOffset != 0) {
		 lastModified += fromTimeZoneOffset * 3600000L;  
		}else {
			// Example: with a target offset of 2 and a source time T, the target is stamped T −
			// 7,200,000. Adding the offset back in lastModified(to) gives T.
			lastModified -= toTimeZoneOffset * 3600000L;
		}
		
		FileUtil.setLastModified(to, lastModified);
	}

	/**
	 * On Linux the lookup may return null, and then the path is returned unchanged. On other
	 * systems the library result is returned directly.
	 */
	public static String findFileNameWithCorrectCase(String path) {
		if (Util.isLinuxOS()) {
			String correctPath = FileUtil.findFileNameWithCorrectCaseLinux(path, false);
			if (correctPath != null) {
				path = correctPath;
			}
		}else {
			path = FileUtil.findFileNameWithCorrectCase(path);
		}
		return path;
	}
	
	public static void markAsChanged() {
		changed = true;
	}
	
	/**
	 * Saves when settings changed, or when the stored version differs from VERSION. Older settings
	 * files are therefore rewritten once with the version set, and the changed flag is reset
	 * afterwards.
	 */
	public static void saveSettings() {
		// Also saves when the stored settings version is not VERSION, so older settings files are
		// rewritten once with the version set.
		if (changed || BeldaLiaSettings.load().version != BeldaLiaSettings.VERSION) {
			System.out.println("BeldaLia: Saving...");
			BeldaLiaSettings.load().version = BeldaLiaSettings.VERSION;
			BeldaLiaSettings.save();
			System.out.println("BeldaLia: ...done");
			changed = false;
		}
	}
	
	public static void deleteLockFile() {
		lockFile.releaseLockAndDeleteLockFile();
	}
	
	
	/**
	 * The directory list is taken once. Passes repeat while a deletion happened, because removing
	 * an empty child can leave its parent empty for the next pass.
	 */
	public static void deleteEmptyDirectories(String path) {
		Collection<String> directoryList = FileUtil.findAllDirectoriesInDirectoryAsList(path, true, null);
		
		boolean directoryDeleted = true;
		List<String> directoriesTakeNoDeletionAction = new ArrayList<String>();
		while (directoryDeleted) {
			directoryDeleted = false;
			
			for(String directory: directoryList) {
				// Directories the user chose to ignore are skipped in later passes, so the user is
				// not asked about them again.
				if (directoriesTakeNoDeletionAction.contains(directory)) continue;
				
				File directoryFile = new File(directory);
				if (!directoryFile.exists()) continue;
				if (directoryFile.list().length > 0) continue;
				
				Choice choice = warn("Directory is empty", new String[] {"    " + pathToDisplayStringHack(directory)}, directory, Choice.DELETE);
				switch (choice) {
				case DELETE: 
					// In simulation nothing is deleted and directoryDeleted stays false. The loop
					// therefore ends after one pass instead of asking about the same directory
					// forever.
					if (!BeldaLia.SIMULATE) {
						FileUtil.delete(directory);
						directoryDeleted = true;
					}
					
					break;
				case IGNORE:
					directoriesTakeNoDeletionAction.add(directory);
					break;
				// Reached when a remembered answer for "Directory is empty" is neither DELETE nor
				// IGNORE.
				default:
					throw new RuntimeException("Unknown choice: " + choice);
				}
			}
		}
		
	}
	
	/**
	 * Drops stored synchronization data for roots absent from presentRoots. The iterator's remove
	 * is used so the map can shrink while it is being walked.
	 */
	public static void removeUnusedSynchronizationData(Set<String> presentRoots) {
		Iterator<String> iterator = BeldaLiaSettings.load().fileDataMap.keySet().iterator();
		while(iterator.hasNext()) {
			String root = iterator.next();
			if (presentRoots.contains(root)) continue;
			
			System.out.println("Removing synchronization data for directory \"" + root + "\", because it is not used");
			// Simulation only reports the removal and leaves the settings untouched.
			if (!BeldaLia.SIMULATE) {
				iterator.remove();
				BeldaLiaUtil.markAsChanged();
			}
		}
	}
	
	/**
	 * Does not delete anything. It moves the file into this run's trash directory under a free
	 * name, and it must not be called while simulating.
	 */
	public static void delete(String path) {
		if (BeldaLia.SIMULATE) throw new RuntimeException("Internal error");
		
		trashPath = calculatePath(trashPath, BeldaLia.TRASH_USER_DATA_PATH_POSTFIX, "D:\\Kasper\\Java\\Small projects\\File Synchronizer data\\Trash\\", "../File Synchronizer data/Trash/"); 
		renameToPath(path, trashPath);
	}
	
	/**
	 * Pairs a configured delete limit with the number of deletions counted against it during this
	 * run.
	 */
	public static class DeleteData{
		public int count;

		public BeldaLiaOptions.LimitData limitData;
		
		public DeleteData(BeldaLiaOptions.LimitData limitData) {
			this.limitData = limitData;
		}
		
		@Override
		public String toString() {
			return count + " / " + limitData.limit + " for " + limitData.path;
		}
		
		
	}
	
	public static List<DeleteData> buildDeleteData() {
		List<DeleteData> deleteDataList = new ArrayList<DeleteData>();
		Collection<BeldaLiaOptions.LimitData> limitDataList = BeldaLiaOptions.load().getDeleteLimits();
		for (BeldaLiaOptions.LimitData limitData: limitDataList) {
			deleteDataList.add(new DeleteData(limitData)); 
		}
		return deleteDataList;
	}
	
	/**
	 * @return -1, if nothing needs to be done
	 */
	public static int deleteLimit(List<DeleteData> deleteDataList, String path) {
		for(DeleteData deleteData: deleteDataList) {
			if (deleteData.limitData.path != null) {
				if (!path.startsWith(deleteData.limitData.path)) continue;
			}
			
			if (deleteData.limitData.limit == 0) return -1;
			
			deleteData.count++;
			if (deleteData.count % deleteData.limitData.limit == 0) {
				return deleteData.count;
			}
			
			return -1;
		}
		
		return -1;
	}
	
	/**
	 * Preserves the target's current content in this run's overwritten directory. copy keeps the
	 * file in place, and otherwise the file is moved away.
	 */
	public static void overwrite(String path, boolean copy) {
		if (BeldaLia.SIMULATE) throw new RuntimeException("Internal error");
		
		overwritePath = calculatePath(overwritePath, BeldaLia.OVERWRITTEN_USER_DATA_PATH_POSTFIX, "D:\\Kasper\\Java\\Small projects\\File Synchronizer data\\Overwritten\\", "../File Synchronizer data/Overwritten/"); 
		if (copy) {
			copyToPath(path, overwritePath);
		}else {
			renameToPath(path, overwritePath);
		}
	}
	
	/**
	 * The message always reaches the console. Only real runs also append it to this run's
	 * changelog, named prefix + date + ".txt".
	 */
	public static void printAndLog(String string) {
		System.out.println(string);

		if (BeldaLia.SIMULATE) return;
		changelogFileName = calculateFileName(changelogFileName, BeldaLia.CHANGELOG_FILE_USER_DATA_NAME_POSTFIX, "D:\\Kasper\\Java\\Small projects\\File Synchronizer data\\Changelog\\Changelog ", "../File Synchronizer data/Changelog/Changelog ", ".txt");
		
		FileUtil.writeAppendLinesToFile(changelogFileName, string);
	}
	
	/**
	 * Directory variant: the date is followed by a separator, and the result must be a valid path.
	 */
	private static String calculatePath(String field, String postfix, String defaultStringForWindows, String defaultStringForLinux) {
		String path = calculatePathOrFileName(field, postfix, defaultStringForWindows, defaultStringForLinux, File.separator);
		if (!FileUtil.isPathValid(path)) {
			throw new RuntimeException("!FileUtil.isPathValid() " + path);
		}
		return path;
	}
	
	/**
	 * File variant: the date is followed by the suffix, and the result must be a valid file name.
	 */
	private static String calculateFileName(String field, String postfix, String defaultStringForWindows, String defaultStringForLinux, String suffix) {
		String path = calculatePathOrFileName(field, postfix, defaultStringForWindows, defaultStringForLinux, suffix);
		if (!FileUtil.isFileNameValid(path)) {
			throw new RuntimeException("!FileUtil.isFileNameValid() " + path);
		}
		return path;
	}
	
	/**
	 * Acts as a cache. A non-null field is returned as is, and the caller stores a fresh result
	 * back into that field.
	 */
	private static String calculatePathOrFileName(String field, String postfix, String defaultStringForWindows, String defaultStringForLinux, String suffix) {
		if (field != null) {
			return field;
		}
		String pathOrFileName = calculateFileNamePrefix(postfix, defaultStringForWindows, defaultStringForLinux);
		pathOrFileName += calculateDateString();
		pathOrFileName += suffix;
		return pathOrFileName;
	}
	
	/**
	 * A non-empty user data path takes precedence, with the postfix appended. Otherwise an
	 * OS-specific default is used.
	 */
	private static String calculateFileNamePrefix(String postfix, String defaultStringForWindows, String defaultStringForLinux) {
		String prefix = ApplicationUtil.USER_DATA_PATH;
		if (prefix.length() != 0) {
			return prefix + postfix;
		}
		
		if (Util.isWindowsOS()) {
			return defaultStringForWindows;
		}
		return defaultStringForLinux;
	}
	
	
	/**
	 * The first call fixes the timestamp for the whole run. On every OS except Linux, colons
	 * become dashes because Windows file names cannot contain ':'.
	 */
	private static String calculateDateString() {
		if (dateString != null) return dateString;
		
		dateString = formatDate(new Date());
		if (!Util.isLinuxOS()) {
			dateString = dateString.replace(":", "-");
		}
		
		return dateString;
	}
	
	private static void renameToPath(String path, String pathDir) {
		String pathFileName = findFreeFileName(path, pathDir);
		FileUtil.rename(path, pathFileName);
	}
	
	private static void copyToPath(String path, String pathDir) {
		String pathFileName = findFreeFileName(path, pathDir);
		FileUtil.copy(path, pathFileName);
	}

	/**
	 * Tries the plain name first. On a clash, it increments the name's trailing number while
	 * keeping its digit width. "report7" becomes "report8", "file09" becomes "file10", and
	 * "report" becomes "report2".
	 */
	private static String findFreeFileName(String pathFileName, String pathDir) {
		String fileName = FileUtil.calculateFileNameNoExtension(pathFileName);
		String extension = FileUtil.calculateExtension(pathFileName);
		String pathFileName2 = pathDir + fileName + extension;
		
		while(FileUtil.exists(pathFileName2)) {
			int c; 
			for(c=fileName.length()-1;c>=0; c--) {
				if (!Character.isDigit(fileName.charAt(c))) {
					break;
				}
				//At most 8 digits
				if (fileName.length() - c > 8) {
					break;
				}
			}
			
			long i = 1; 
			if (c < fileName.length() - 1) {
				i = StringUtil.stringToLong(fileName.substring(c + 1));
			}
			//Next number
			i++;
			int length = fileName.length() - c - 1;
			// A name without trailing digits still gets a one-digit counter starting at 2.
			length = Math.max(length, 1);
			
			fileName = fileName.substring(0, c + 1) + StringUtil.longToStringWithFixLengthWith0(i, length);
			pathFileName2 = pathDir + fileName + extension;
		}
		return pathFileName2;
	}

	/**
	 * Patterns containing '*' are matched as wildcards. Any other pattern excludes every path that
	 * starts with it, and a null or empty list excludes nothing.
	 */
	public static boolean isFileExcluded(String file, List<String> excludeFilesList) {
		if (excludeFilesList == null) return false;
		if (excludeFilesList.size() == 0) return false;
		
		for(String excludeFile: excludeFilesList) {
			if (excludeFile.contains("*")) {
				if (StringUtil.doesStringMatchWildcard(file, excludeFile, false)) {
					return true;
				}
				continue;
			}
			
			if (file.startsWith(excludeFile)) return true;
		}
		
		return false;
	}

	/**
	 * Delete files older than 30 days
	 */
	public static void deleteOldFiles() {
		// Running totals are kept across the trash, overwritten and changelog passes and printed
		// only when something was deleted.
		deleteOldFiles(BeldaLia.TRASH_USER_DATA_PATH_POSTFIX, "D:\\Kasper\\Java\\Small projects\\File Synchronizer data\\Trash\\", "../File Synchronizer data/Trash/");
		deleteOldFiles(BeldaLia.OVERWRITTEN_USER_DATA_PATH_POSTFIX, "D:\\Kasper\\Java\\Small projects\\File Synchronizer data\\Overwritten\\", "../File Synchronizer data/Overwritten/");
		deleteOldChangelogs();
		
		if (totalNumberOfDeletedFiles != 0 || totalNumberOfDeletedDirectories != 0) {
			System.out.println("Total number of deleted files: " + totalNumberOfDeletedFiles);
			System.out.println("Total number of deleted directories: " + totalNumberOfDeletedDirectories);
		}
	}
	
	/**
	 * Each subdirectory of the trash or overwritten area is named by a run's date string.
	 * Subdirectories dated DAYS_BEFORE_DELETE days ago or earlier are deleted as whole trees.
	 */
	private static void deleteOldFiles(String postfix, String defaultStringForWindows, String defaultStringForLinux) {
		String trashDir = FileUtil.calculateAbsolutePath(calculateFileNamePrefix(postfix, defaultStringForWindows, defaultStringForLinux));
		
		System.out.println("Deleting old file in " + trashDir + "...");
		
		Collection<String> directoryList = FileUtil.findAllDirectoriesInDirectoryAsList(trashDir, false);
		long currentTime = System.currentTimeMillis();
		
		long millisecondsIn30Days = 1000L * 60 * 60 * 24 * BeldaLia.DAYS_BEFORE_DELETE;
		
		for(String directory: directoryList) {
			String directoryName = FileUtil.calculateLastDirectoryName(directory);
			Date date = parseDateAndTime(directoryName, "  WARNING: Directory is using old naming " + directoryName, "  Unexpected directory name: " + directoryName);
			// Names that don't parse as a date are reported by parseDateAndTime and left in place.
			if (date == null) continue;  
			

			if (date.getTime() <= currentTime - millisecondsIn30Days) {
				System.out.println("  " + directory);
				
				System.out.println("    => Delete");
				FileUtil.DeleteDirectoryData deleteDirectoryData = FileUtil.deleteDirectoryTree(directory, false);
				
				if (deleteDirectoryData.filesDeleted != null) {
					for(int i=0;i<deleteDirectoryData.filesDeleted.size(); i++) {
						String fileName = deleteDirectoryData.filesDeleted.get(i); 
						System.out.println("    " + fileName);
						
						// Lists at most 5 file names. With 7 or more, the fifth is followed by
						// "... and N more", while exactly 6 are all listed.
						if (i >= 4 && deleteDirectoryData.filesDeleted.size() >= 7) {
							System.out.println("    ... and " + (deleteDirectoryData.filesDeleted.size() - i - 1) + " more");
							break;
							
						}
					}
					totalNumberOfDeletedFiles += deleteDirectoryData.filesDeleted.size();
				}
				
				if (deleteDirectoryData.directoriesDeleted != null) {
					totalNumberOfDeletedDirectories += deleteDirectoryData.directoriesDeleted.size();
				}
				
				// The count is printed only when it is not exactly 1.
				if (deleteDirectoryData.directoriesDeleted == null || deleteDirectoryData.directoriesDeleted.size() != 1) {
					System.out.println("    Directories deleted: " +  (deleteDirectoryData.directoriesDeleted == null ? 0 : deleteDirectoryData.directoriesDeleted.size()));
				}
				
				if (deleteDirectoryData.failed) {
					System.out.println("    Failed!!");
				}
			}
			
		}
	}
	
	/**
	 * The changelog prefix ends with the start of a file name. It is split into the directory to
	 * scan and the name prefix each changelog must begin with, and the text between that prefix
	 * and ".txt" is the run's date.
	 */
	private static void deleteOldChangelogs() {
		String changelogPath = calculateFileNamePrefix(BeldaLia.CHANGELOG_FILE_USER_DATA_NAME_POSTFIX, "D:\\Kasper\\Java\\Small projects\\File Synchronizer data\\Changelog\\Changelog ", "../File Synchronizer data/Changelog/Changelog ");
		String changelogDirectory = FileUtil.calculateAbsolutePath(FileUtil.calculatePath(changelogPath));
		String changelogFileName = FileUtil.calculateFileName(changelogPath);
		
		System.out.println("Deleting old file in " + changelogDirectory + "...");
		
		Collection<String> fileList = FileUtil.findAllFilesInDirectory(changelogDirectory, false);
		long currentTime = System.currentTimeMillis();
		
		long millisecondsIn30Days = 1000L * 60 * 60 * 24 * BeldaLia.DAYS_BEFORE_DELETE;
		
		for(String path: fileList) {
			String fileName = FileUtil.calculateFileName(path);
			
			if (!fileName.startsWith(changelogFileName)) {
				System.out.println("Unexpected: File \"" + path + "\" doesn't starts with \"" + changelogPath + "\"");
				continue;
			} 

			if (!fileName.endsWith(".txt")) {
				System.out.println("Unexpected: File \"" + path + "\" doesn't ends with \"" + ".txt" + "\"");
				continue;
			}
			
			Date date = parseDateAndTime(fileName.substring(changelogFileName.length(), fileName.length() - ".txt".length()), "  WARNING: File name is using old naming " + fileName, "Unexpected file name part: " + fileName);
			if (date == null) continue;

			if (date.getTime() <= currentTime - millisecondsIn30Days) {
				System.out.println("  " + fileName + " (Deleted)");
				FileUtil.delete(path);
				totalNumberOfDeletedFiles++;
			}
			
		}
	}
	
	
	/**
	 * Takes the first 11 characters as the date part and the rest as the time part. Dashes in the
	 * time part are turned back into colons. On Linux, where names are written with colons, that
	 * form is reported as old naming.
	 */
	private static Date parseDateAndTime(String directoryName, String warningMessage, String exceptionMessage) {
		String timePart = directoryName.substring(11);
		if (timePart.contains("-")) {
			if (Util.isLinuxOS()) {
				System.out.println(warningMessage);
			}
			timePart = timePart.replace('-', ':');
		}
		String dateString = directoryName.substring(0, 11) + timePart;
		Date date;
		try {
			date = DateUtil.stringToDate(DateUtil.DATE_AND_TIME_WITH_MILLISECONDS_FORMAT, dateString, true);
		} catch (ParseException e) {
			System.out.println(exceptionMessage);
			return null;
		}
		return date;
	}
	
	
	/**
	 * Stored at line scope, so clearLineChoice also removes these defaults.
	 */
	public static void addDefaultCreatedChoices() {
		alwaysLineChoice.put(BeldaLia.WARNING_CREATED_BUT_SAME_EXISTS, Choice.SYNCHRONIZE);
		alwaysLineChoice.put(BeldaLia.WARNING_ROOT_DIRECTORY_IS_EMPTY, Choice.IGNORE);
	}
	
	public static void clearLineChoice() {
		alwaysLineChoice.clear();
	}
	
	public static void clearDirectoryChoice() {
		alwaysDirectoryChoice.clear();
	}
	
	public static Choice warn(String message, String[] details, String path, Choice... allowedChoices) {
		return makeChoice("WARNING: ", message, details, path, allowedChoices);
	}
	
	public static Choice error(String message, String[] details, String path, Choice... allowedChoices) {
		return makeChoice("ERROR: " , message, details, path, allowedChoices);
	}
	
	/**
	 * @return null if no always choice exists for this key
	 */
	public static Choice getAlwaysChoice(String key) {
		if (BeldaLiaSettings.load().alwaysPermanentChoice == null) {
			changed = true;
			BeldaLiaSettings.load().alwaysPermanentChoice = new HashMap<String, Choice>();
		}
		
		@SuppressWarnings("unchecked")
		HashMap<String,Choice>[] alwaysChoiceHashMaps = new HashMap[] {
				alwaysDirectoryChoice, alwaysLineChoice, alwaysSessionChoice, BeldaLiaSettings.load().alwaysPermanentChoice
		};
		for (int i = 0; i < alwaysChoiceHashMaps.length; i++) {
			Choice choice = alwaysChoiceHashMaps[i].get(key);
			if (choice != null) return choice;
		}
		
		return null;
	}
	
	/**
	 * Answers are remembered by message text only, not by details or path. Input grammar: a single
	 * letter answers once. "A" plus a letter remembers the answer for the session, and "A", a
	 * level (D, L or P) and a letter remember it at that level. Ignore and Fail are always
	 * offered.
	 */
	private static Choice makeChoice(String messagePrefix, String message, String[] details, String path, Choice... allowedChoices) {
		checkForStop();
		
		printAndLog(messagePrefix + message);
		if (details != null) {
			for (String detail: details) {
				printAndLog(detail);
			}
		}			

		// A remembered answer is returned without prompting, even if it is not among
		// allowedChoices.
		Choice choice = getAlwaysChoice(message);
		if (choice != null) {
			printAndLog("=> " + choice.action);
			logWarningStatistic(message, choice);
			return choice;
		}
		
		String allowedChoicesLine = "I)gnore" + "  F)ail";
		if (path != null) {
			allowedChoicesLine += "  O)pen directory";
		}
		for(int i=0; i<allowedChoices.length; i++) {
			if (allowedChoices[i] == null) continue;
			
			allowedChoicesLine += "  " + allowedChoices[i].message;
		}
		allowedChoicesLine += "  " + "A)lways? ";
		
		// The timer pops up reminder windows while the prompt waits for the user.
		if (useWaitTimer) {
			startWaitingMessageTimer();
		}
		
		String input = null;
		while(true) {
			if (input != null) {
				// An empty line gets "Please enter a choice". Any other rejected input is echoed
				// back as invalid on the next round.
				if (input.length() == 0) {
					System.out.println("Please enter a choice");
				}else {
					System.out.println("\"" + input + "\" is not a valid choice!");
				}
			}
			
			checkForStop();
			System.out.print(allowedChoicesLine);
			
			// Upper-casing lets lower-case answers such as "adi" work.
			input = Util.readLineFromStdIn().toUpperCase();

			if (input.length() < 1 || input.length() > 3) {
				continue;
			}
			
			
			
			if (input.equals("F")) {
				stopWaitingMessageTimer();
				throw new RuntimeException("Failed as requested by the user");
			}
			
			if (input.equals("O") && path != null ) {
				path = FileUtil.calculateAbsoluteFileName(path);
				String absolutePath = FileUtil.calculateAbsolutePath(path);
				// A missing path or a directory opens its containing path. An existing file opens
				// its folder with the file selected, and then the prompt repeats.
				if (!FileUtil.exists(path) || FileUtil.isDirectory(absolutePath)) {
					System.out.println("Opening directory...");
					Util.openDirectory(FileUtil.calculatePath(path));
				}else {
					System.out.println("Opening file...");
					Util.openContainedDirectoryAndSelectFile(path);
				}
				
				input = null;
				continue;
			}
			
			// Two- and three-character input is only valid in the "A" notation. Something like
			// "XI" is rejected silently.
			if (input.length() > 1) {
				if (!input.startsWith("A")) continue;
			}
			
			if (input.equals("A")) {
				printAlwaysHelp();
				continue;
			}
			
			choice = null;
			if (input.endsWith("I") || input.endsWith("IGNORE")) {
				choice = Choice.IGNORE;
			}else {
				for(int i=0; i<allowedChoices.length; i++) {
					if (allowedChoices[i] == null) continue;
						
					if (input.endsWith("" + allowedChoices[i].selectCharacter)) {
						choice = allowedChoices[i];
						break;
					}
				}
			}
			
			if (choice == null) {
				if (input.length() > 1) {
					printAlwaysHelp();
				}
				continue;
			}
			
			// The middle character of a three-character answer selects the scope. Two-character
			// input has no level and falls to the session case, and P also marks settings for
			// saving.
			if (input.length() > 1) {
				char level = ' ';
				if (input.length() == 3) {
					level = input.charAt(1);
					
					if (level != 'D' && level != 'L' && level != 'P') {
						printAlwaysHelp();
						continue;
					}
				}
				
				switch (level) {
				case ' ':
					alwaysSessionChoice.put(message, choice);
					break;
				case 'D':
					alwaysDirectoryChoice.put(message, choice);
					break;
				case 'L':
					alwaysLineChoice.put(message, choice);
					break;
				case 'P':
					BeldaLiaSettings.load().alwaysPermanentChoice.put(message, choice);
					BeldaLiaUtil.markAsChanged();
					break;
				default:
					throw new RuntimeException("Internal error");
				}
			}
			break;
		}
				
		// The choice is logged, counted in the statistics, and the reminder timer is stopped
		// before returning.
		printAndLog("=> " + choice.action);
		logWarningStatistic(message, choice);
		
		if (useWaitTimer) {
			stopWaitingMessageTimer();
		}
		return choice;
	}
	
	private static void printAlwaysHelp() {
		System.out.println("Always notation:");
		System.out.println("  A [ <level> ] <choice>");
		System.out.println("  Level:");
		System.out.println("    D: Directory. Choice is repeated for this directory (A -> B)");
		System.out.println("    L: Line. Choice is repeated for this line (A -> B and A <- B)");
		System.out.println("    P: Permanent. Choice is repeated for the rest of this run and all future runs");
		System.out.println("    <Omitted>. Choice is repeated for the rest of this run");
		
		System.out.println("  Examples:");
		System.out.println("    ADI - Ignore this warning for this directory.");
		System.out.println("    AI  - Ignore this warning for this run.");
	}
	
	/**
	 * Registers a listener with interval 500 on MyTimer. Each tick prints a reminder and opens
	 * another small window, and it stops itself once shutdown is requested.
	 */
	private static void startWaitingMessageTimer() {
		waitingMessageTimerActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (shutdownRequested) {
					stopWaitingMessageTimer();
					return; 
				}
				
				System.out.print("\nFile Synchronizer is waiting for your choice!");
				showWaitingMessage();
			}
		};
		MyTimer.addActionListener(500, waitingMessageTimerActionListener);
	}

	/**
	 * Removes the timer listener before disposing the windows.
	 */
	private static void stopWaitingMessageTimer() {
		MyTimer.removeActionListener(waitingMessageTimerActionListener);
		hideWaitingMessage();
	}
	
	private static void showWaitingMessage() {
		JFrame frame = new AbstractJFrame() {
			private static final long serialVersionUID = 3243944697193368667L;
			
		};
		JLabel label = new JLabel("File Synchronizer is waiting for your choice");  
		frame.getContentPane().add(label);
		GUIUtil.packAndCenterOnScreen(frame);
		frame.setVisible(true);
		
		frames.add(frame);
	}
	
	/**
	 * Disposal runs on the Swing event thread, and the caller blocks until all windows are gone
	 * and the list is empty. Checked exceptions are rethrown unchecked.
	 */
	private static void hideWaitingMessage() {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					for(JFrame frame: frames) {
						frame.dispose();
					}
					frames.clear();
				}
			});
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The key joins the choice's action wording with the message, so the same warning answered
	 * differently counts separately. A null choice counts the message text alone.
	 */
	public static void logWarningStatistic(String message, Choice choice) {
		String statisticsString = "";

		if (choice != null) {				
			statisticsString += choice.actionLog + " warning(s) \"" + message + "\"";
		}else {
			statisticsString += message;
		}
		
		Integer integerNumberOfWarnings = warningStatistics.get(statisticsString);
		int numberOfWarnings;
		if (integerNumberOfWarnings == null) { 
			numberOfWarnings = 1;
		}else {
			numberOfWarnings = integerNumberOfWarnings + 1;
		}
		warningStatistics.put(statisticsString, numberOfWarnings);
	}
	
	public static void increaseNumberOfMissingParentDirectories() {
		numberOfMissingParentDirectories++;
	}
	
	public static void increaseNumberOfDirectoryCaseChanges() {
		numberOfDirectoryCaseChanges++;
	}
	
	public static void increaseNumberOfSynchronizedFiles() {
		numberOfSynchronizedFiles++;
	}

	/**
	 * Clears warningStatistics 
	 */
	public static void printDirectoryWarningStatistics(String dirA, String dirB) {
		int changeLimitA = BeldaLiaOptions.load().getChangeLimit(dirA);
		int changeLimitB = BeldaLiaOptions.load().getChangeLimit(dirB);
		int numberOfMinimum = Math.min(changeLimitA, changeLimitB);
		printWarningStatistics(warningStatistics, numberOfMinimum);
	}
	
	public static void printTotalWarningStatistics() {
		printWarningStatistics(totalWarningStatistics, 0);
	}
	
	/**
	 * Example: limits of 10 and 5 give a threshold of 5. Six warnings print the list and wait for
	 * Enter, while five print nothing. Totals use a threshold of 0, so they print whenever any
	 * warning occurred, and are also written to the changelog.
	 */
	private static void printWarningStatistics(HashMap<String, Integer> warningStatistics, int maximumNumberOfChangesEnsuringWarningStatistics) {
		int numberOfWarnings = 0;
		// Reference comparison with the field decides whether this call handles the totals or one
		// directory pair.
		boolean totalWarningStatistics = warningStatistics == BeldaLiaUtil.totalWarningStatistics;
		for(String warning: warningStatistics.keySet()) {
			numberOfWarnings += warningStatistics.get(warning);
		}
		
		if (numberOfWarnings > maximumNumberOfChangesEnsuringWarningStatistics && numberOfWarnings > 0) {
			boolean log = totalWarningStatistics;
			print(log, (totalWarningStatistics ? "Total warning" : "Warning") + " statistics:" + (BeldaLia.SIMULATE ? " (Simulating)" : ""));
			
			ArrayList<String> list = new ArrayList<String>(warningStatistics.keySet());
			Collections.sort(list);
			for (String statisticsString: list) {
				int value = warningStatistics.get(statisticsString);
				print(log, "  " + value + " * " + statisticsString);
			}
			
			if (totalWarningStatistics) {
				if (numberOfMissingParentDirectories > 0) {
					print(log, "  " + numberOfMissingParentDirectories + " * " + "Not synchronized directories caused by missing parent directory"); 
				}
				
				if (numberOfDirectoryCaseChanges > 0) {
					print(log, "  " + numberOfDirectoryCaseChanges + " * " + "Directories case changed");
			    }
				
				print(log, "  " + numberOfSynchronizedFiles + " * " + "Synchronized files");
			}
			
			if (!totalWarningStatistics) {
				startWaitingMessageTimer();
				System.out.print("Press enter to continue");
				Util.readLineFromStdIn();
				stopWaitingMessageTimer();
			}
		}else if (totalWarningStatistics){
			if (numberOfMissingParentDirectories > 0) {
				System.out.println("Number of not synchronized directories caused by missing parent directory: " + numberOfMissingParentDirectories); 
			}
			
			if (numberOfDirectoryCaseChanges > 0) {
				System.out.println("Number of case changed directories: " + numberOfDirectoryCaseChanges);
		    }
			System.out.println("Synchronized files: " + numberOfSynchronizedFiles);
		}
		
		// Per-directory counts are added into the totals, then cleared so the next directory pair
		// starts from zero.
		if (!totalWarningStatistics) {
			ArrayList<String> list = new ArrayList<String>(warningStatistics.keySet());
			Collections.sort(list);
			for (String statisticsString: list) {
				Integer directoryNumberOfWarnings = warningStatistics.get(statisticsString);
				
				Integer totalNumberOfWarnings = BeldaLiaUtil.totalWarningStatistics.get(statisticsString);
				if (totalNumberOfWarnings == null) {
					totalNumberOfWarnings = directoryNumberOfWarnings; 
				}else {
					totalNumberOfWarnings += directoryNumberOfWarnings;
				}
				BeldaLiaUtil.totalWarningStatistics.put(statisticsString, totalNumberOfWarnings);
			}
			
			warningStatistics.clear();
		}
	}
	
	/**
	 * Routes the text to the changelog as well when log is set, otherwise only to the console.
	 */
	private static void print(boolean log, String string) {
		if (log) {
			printAndLog(string);
		}else {
			System.out.println(string);
		}
	}

	public static void printCheckForUpdatesResultIfInteresting() {
		checkForUpdates.printResultIfInteresting();
	}
	
	public static boolean lastModifiedEqualsWithTolerance(FileData fileData, long lastModified) {
		return lastModifiedEqualsWithTolerance(fileData.lastModified.getTime(), lastModified); 
	}
	/**
	 * Returns true if the last modified timestamps differ by less than 2 seconds
	 */
	public static boolean lastModifiedEqualsWithTolerance(long lastModified1, long lastModified2) {
		// The difference must be strictly below TOLERANCE_LIMIT. A difference exactly equal to it
		// counts as different.
		return Math.abs(lastModified1 - lastModified2) < BeldaLia.TOLERANCE_LIMIT; 
	}
	
	
	public static String lastModifiedDiffToString(long lastModifiedFrom, long lastModifiedTo) {
		// The sign follows to − from. From 1000 to 500 gives "-" plus the formatted 500 ms.
		long diff = lastModifiedTo - lastModifiedFrom;
		String minusString = diff < 0 ? "-" : "";
		diff = Math.abs(diff);
		return minusString + DateUtil.millisecondsDiffToString(diff, true);
	}
	
	
	public static String formatDate(long time) {
		return formatDate(new Date(time));
	}
	
	public static String formatDate(Date date) {
		return DateUtil.dateToString(DateUtil.DATE_AND_TIME_WITH_MILLISECONDS_FORMAT, date);
	}
	
	
	/**
	 * Replaces known path prefixes with short names for display
	 */
	public static String pathToDisplayStringHack(String path) {
		// The first matching prefix wins, so longer prefixes must come before shorter ones they
		// start with. A match becomes the quoted short name, a separator and the rest of the path,
		// and a path with no match is returned quoted as it is.
		String[][] replacements = new String[][] {
			{"Small projects\\File Synchronizer\\Test data\\", "Test data"},
			{"D:\\Kasper\\Java\\Small projects\\File Synchronizer\\Test data\\", "Test data"},
			
			{"D:\\Kasper\\Java\\Small projects\\", "Small projects"},
			{"D:\\Kasper\\Java\\File Tool data\\File Tool output2\\0-Data backup\\", "File Tool backup directory"},
			{"D:\\Kasper\\Java\\", "Java projects"},
			{"D:\\Kasper\\C\\", "C++ projects"},
			
			{"D:\\Kasper\\z-Diverse\\", "z-Diverse"},
			{"C:\\Documents and Settings\\Kasper_2\\Dokumenter\\Google Drev\\", "Google Drive"},
			
			{"F:\\0-Data backup\\", "Phone"},
			{"I:\\Podcast\\", "Ex HD"},
			
			{"D:\\Kasper\\Dokumenter\\Privat\\DPIW\\Backup\\", "DPIW - Backup"},
			{"D:\\Kasper\\Dokumenter\\Privat\\DPIW\\HTML\\", "DPIW - HTML"},
			{"D:\\Kasper\\Dokumenter\\Privat\\DPIW\\Indhold\\", "DPIW - Content"},
			{"D:\\Kasper\\Dokumenter\\", "Dokumenter"},
			
			
			{"/home/kasper/Mit/Java/File Synchronizer/Test data/", "Test data"},
			{"/home/kasper/Mit/Java/File Tool data/File Tool output2/0-Data backup/", "File Tool backup directory"},
			{"/home/kasper/Mit/Java/", "Java projects"},
			{"/home/kasper/Mit/z-Diverse/", "z-Diverse"},
			{"/home/kasper/Mit/C++/", "C++ projects"},
			{"/media/kasper/3230-3866/0-Data backup/", "Phone"}, 
			{"/media/kasper/Maxtor/0-Flyttet/", "Ex HD"},
			{"/home/kasper/Google Drive/", "Google Drive"}
			
		};
		
		for(int i=0; i<replacements.length; i++) {
			if (path.startsWith(replacements[i][0])) {
				return "\"" + replacements[i][1] + File.separator + path.substring(replacements[i][0].length()) + "\"";
			}
		}

		return "\"" + path  + "\"";
	}
}
