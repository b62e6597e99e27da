/*
 * Synchronizes pairs of directories listed one per line in a configuration file, where each line
 * joins a left and a right path with an operator that decides the copy and delete directions. main
 * starts a low-priority thread that walks the lines, matches them against optional command-line
 * filters, and looks up or creates the persisted per-line record of file names and last-modified
 * times. Each accepted line then runs fixed phases: read exclude lists, drop records excluded on
 * both sides, propagate deletions, copy changed files in each enabled direction, and delete
 * excluded files. Per-file decisions compare both sides' times with the recorded time and ask
 * BeldaLiaUtil.warn where the outcome is unclear. The static ignoredFiles list is shared with
 * BeldaLiaUtil from init onward and marks paths to skip for the rest of the run; SIMULATE turns
 * writes into printed reports.
 */
package beldalia;

import arcommon.ApplicationUtil;
import arcommon.DateUtil;
import arcommon.FileUtil;
import arcommon.MyThread;
import arcommon.StringUtil;
import arcommon.Util;
import arcommon.exception.ExceptionUtil;
import arcommon.exception.MyLog;
import arcommon.persistens.SettingsUtil;
import arcommon.progress.ProgressState;
import arcommon.progress.ProgressThreadData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BeldaLia {
    /**
     * Boolean.getBoolean is true only when the system property "Simulate" is set to "true". When
     * it is set, deletions, copies, renames, new line records and settings saves are skipped,
     * while checks and prompts still run.
     */
    public static final boolean SIMULATE = Boolean.getBoolean("Simulate");

// ---------- Internal options ----------

    private static final boolean WARNING_ON_NOT_COPIED_ENTIRELY_CORRECT = false;

    public static final int DAYS_BEFORE_DELETE = 30;

    /**
     * Shared by every user data file name below and by the per-directory exclude file name.
     */
    public static final String FILE_NAME_PREFIX = "File Synchronizer ";

    public static final String CONFIGURATION_POSTFIX_FILE_NAME = ApplicationUtil.USER_DATA_PATH + FILE_NAME_PREFIX + "Configuration postfix.txt";

    /**
     * Static fields initialize in textual order, so this must stay above the three file names that
     * append it. A different postfix therefore selects a separate configuration, options and
     * settings file.
     */
    private final static String CONFIGURATION_POSTFIX = BeldaLiaUtil.getConfigurationPostfix();

    /**
     * Example: with the postfix " B" the name ends in "File Synchronizer Configuration B.txt";
     * with an empty postfix it ends in "Configuration.txt".
     */
    public static final String CONFIGURATION_FILE_NAME = ApplicationUtil.USER_DATA_PATH + FILE_NAME_PREFIX + "Configuration" + CONFIGURATION_POSTFIX + ".txt";
    private static final String CONFIGURATION_FILE_ENCODING = "UTF-8";

    public static final String OPTIONS_FILE_NAME = ApplicationUtil.USER_DATA_PATH + FILE_NAME_PREFIX + "Options" + CONFIGURATION_POSTFIX + ".txt";
    public static final String OPTIONS_FILE_ENCODING = "UTF-8";

    public static final String SETTINGS_FILE_NAME = ApplicationUtil.USER_DATA_PATH + FILE_NAME_PREFIX + "Settings" + CONFIGURATION_POSTFIX + ".xml";

    private static final String EXCLUDE_FILE_ENCODING = "UTF-8";
    /**
     * Has no user data path in front: readExcludedPaths appends it to a synchronized directory, so
     * each root can carry its own exclude list.
     */
    private static final String EXCLUDE_LIST_FILE_NAME = FILE_NAME_PREFIX + "Exclude.txt";

    /**
     * Read only for directories that have no exclude file of their own, and cached in
     * defaultExcludeFileContent after the first read.
     */
    private static final String DEFAULT_EXCLUDE_LIST_FILE_NAME = ApplicationUtil.USER_DATA_PATH + FILE_NAME_PREFIX + "Default exclude.txt";

    /**
     * Null until first needed. A missing file caches an empty list, but a file holding only blank
     * lines yields null again, so it is reread on the next call.
     */
    private static List<String> defaultExcludeFileContent;

    /**
     * Its entries are appended to the list of every directory, whether that directory uses its own
     * exclude file or the default one.
     */
    private static final String ALWAYS_EXCLUDE_LIST_FILE_NAME = ApplicationUtil.USER_DATA_PATH + FILE_NAME_PREFIX + "Always exclude.txt";

    /**
     * Cached the same way as defaultExcludeFileContent, with the same null rules.
     */
    private static List<String> alwaysExcludeFileContent;

    /**
     * When running normally, this file should always be deleted.
     * It will only be here if the program has been terminated abnormally.
     */
    public static final String LOCK_FILE_NAME = ApplicationUtil.USER_DATA_PATH + FILE_NAME_PREFIX + "Lock.txt";

    /**
     * Each storage location comes in three forms: a postfix under the user data path, and fixed
     * defaults for Windows and for Linux.
     */
    public static final String TRASH_USER_DATA_PATH_POSTFIX = "Trash" + File.separator;
    public static final String TRASH_DEFAULT_PATH_WINDOWS = "D:\\User\\Java\\Small projects\\File Synchronizer data\\Trash\\";
    public static final String TRASH_DEFAULT_PATH_LINUX = "../File Synchronizer data/Trash/";

    public static final String OVERWRITTEN_USER_DATA_PATH_POSTFIX = "Overwritten" + File.separator;
    public static final String OVERWRITTEN_DEFAULT_PATH_PREFIX_WINDOWS = "D:\\User\\Java\\Small projects\\File Synchronizer data\\Overwritten\\";
    public static final String OVERWRITTEN_DEFAULT_PATH_PREFIX_LINUX = "../File Synchronizer data/Overwritten/";

    public static final String CHANGELOG_FILE_USER_DATA_NAME_POSTFIX = "Changelog" + File.separator + "Changelog ";

    public static final String CHANGELOG_FILE_DEFAULT_NAME_PREFIX_WINDOWS = "D:\\User\\Java\\Small projects\\File Synchronizer data\\Changelog\\Changelog ";
    public static final String CHANGELOG_FILE_DEFAULT_NAME_PREFIX_LINUX = "../File Synchronizer data/Changelog/Changelog ";
    public static final String CHANGELOG_FILE_NAME_POSTFIX = ".txt";

    /**
     * Matched against the extension of a freshly copied target. The target gets the executable bit
     * only when the source side can't store that bit and the target side can. Example: "start.sh"
     * copied from a directory that can't mark files executable into one that can.
     */
    public static final HashSet<String> AUTO_MARK_EXECUTABLE = new HashSet<String>(Arrays.asList(
            "jar", "sh",
            "desktop"));

    /**
     * Warn if more than X files are deleted
     */
    public static final int DEFAULT_DELETE_WARN_LIMIT = 5;
    public static final String DELETE_WARN_LIMIT_PROPERTY_NAME = "DeleteLimit";

    public static final String TIME_ZONE_OFFSET_SET_PROPERTY_NAME = "TimeZoneOffset";

    public static final long TOLERANCE_LIMIT = 2000;


    /**
     * These texts are shown to the user. WARNING_PARENT_DIRECTORY_DOES_NOT_EXIST is also handed to
     * BeldaLiaUtil.getAlwaysChoice, so its exact wording is the key that lookup receives.
     */
    public static final String WARNING_CREATED_BUT_SAME_EXISTS
            = "Created, but a file with same last modified already exists in the to directory";
    public static final String WARNING_NOT_COPIED_ENTIRELY
            = "Last modified was not copied entirely correct";
    /**
     * Raised after a copy pass whose source list is empty, counted after exclusion and after
     * removal of case collisions.
     */
    public static final String WARNING_ROOT_DIRECTORY_IS_EMPTY
            = "Root directory is empty or all files in the directory have been excluded";
    public static final String WARNING_PARENT_DIRECTORY_DOES_NOT_EXIST
            = "Parent directory doesn't exist => No synchronization";

    /**
     * Warn if more than X files are changed
     */
    public static final int DEFAULT_CHANGE_WARN_LIMIT = 7;
    public static final String CHANGE_WARN_LIMIT_PROPERTY_NAME = "ChangeWarnLimit";

    // ---------- Synchronize temp variables ----------

    private static List<String> ignoredPathChange = new ArrayList<String>();
    /**
     * Absolute paths to skip for the rest of the run. They are added on IGNORE answers, case
     * collisions, unresolved case renames and simulated deletions. main passes this same list to
     * BeldaLiaUtil.init. ignoredPathChange above holds directory paths whose case change has
     * already been reported or was only simulated.
     */
    private static List<String> ignoredFiles = new ArrayList<String>();
    /**
     * Absolute paths actually deleted during this run; this class only adds to it.
     */
    private static List<String> deletedFiles = new ArrayList<String>();

    // This is to check that no lines are doubles in the configuration file
    private static Set<String> usedLines = new HashSet<String>();

    // ---------- Synchronize main entrance ----------

    /**
     * This is the main entrance for the file synchronizer.
     * <p>
     * The synchronization is run in a separate thread.
     * <p>
     * Without parameters all lines in the configuration file are synchronized.
     * Otherwise only the lines containing one of the parameters (ignoring case) are synchronized.
     *
     * @param args Line filters
     */
    public static void main(String[] args) {
        // Printed before anything else so simulated output is clearly marked.
        if (SIMULATE) {
            System.out.println("NOTE: BeldaLia is simulating");
        }

        // args is captured by the anonymous thread; synchronizeAllDirectories lowercases its
        // elements in place.
        MyThread thread = new MyThread("File Synchronizer Thread") {
            @Override
            public void run() {
                synchronizeAllDirectories(args);
            }
        };
        // The whole synchronization runs at the lowest thread priority.
        thread.setPriority(Thread.MIN_PRIORITY);
        // Registers the thread and the shared ignoredFiles list with BeldaLiaUtil before the
        // thread starts, so the util code sees the list from the first line on.
        BeldaLiaUtil.init(thread, ignoredFiles);

        System.out.println("CONFIGURATION_POSTFIX_FILE_NAME: " + CONFIGURATION_POSTFIX_FILE_NAME);
        System.out.println("CONFIGURATION_POSTFIX" + ":" + CONFIGURATION_POSTFIX);
        System.out.println("SettingsUtil.getSettingsFileName()" + ": " + SettingsUtil.getSettingsFileName());

        // main returns right after this; the work continues on the started thread.
        thread.start();
    }

    /**
     * Synchronizes all lines in the configuration file. This can also be called directly.
     *
     * @param args Line filters
     */
    public static void synchronizeAllDirectories(String[] args) {
        System.out.println("BeldaLia: Synchronizing files" + (SIMULATE ? " (Simulating)" : ""));

        // Filters are matched case-insensitively and "%20" stands for a space. Example: the
        // argument "My%20Docs" becomes "my docs" and matches any line key containing "My Docs" in
        // any case.
        for (int i = 0; i < args.length; i++) {
            args[i] = args[i].toLowerCase();
            // %20 in a filter is read as a space
            args[i] = args[i].replace("%20", " ");

            System.out.println("Line filter: " + args[i]);
        }

        System.out.println("BeldaLia: Loading synchronization configuration...");

        // The whole configuration is read before any settings load or synchronization starts.
        List<String> fileLines = FileUtil.readLinesInFile(CONFIGURATION_FILE_NAME, CONFIGURATION_FILE_ENCODING);

        System.out.println("BeldaLia: Loading synchronization data...");

        // Called again below wherever fileDataMap is needed; every per-line record is read from
        // and stored into that map.
        BeldaLiaSettings.load();

        int numberOfLinesNotSynchronizedBecauseOfFilter = 0;
        int numberOfTotalLines = 0;
        int numberOfSynchronizedLines = 0;

        try {
            boolean atLeastOneSynchronizedDirectory = false;

            for (String line : fileLines) {
                BeldaLiaUtil.checkForStop();

                // Must be tested before the "//" comment check, because "/// " lines also start
                // with "//". The text after the four-character prefix is echoed as a progress
                // note.
                if (line.startsWith("/// ")) {
                    System.out.println(line.substring(4));
                    continue;
                }

                // Any other line starting with "//" is a comment; leading spaces make it a normal
                // line.
                if (line.startsWith("//")) {
                    // Skip commented lines
                    continue;
                }

                if (line.trim().length() == 0) {
                    // Skip blank lines
                    continue;
                }

                String path1InLine = null;
                String path2InLine = null;
                Operator operator = null;
                boolean operatorFound = false;

                // Operators are tried in SPLIT_OPERATORS order and the first one that splits the
                // line into exactly two parts wins. String.split takes a regular expression, so
                // the operator text is used as a pattern. The -1 limit keeps trailing empty
                // strings, so an operator at the very end still gives two parts, while an operator
                // that occurs twice gives three and is rejected.
                for (int operatorNumber = 0; operatorNumber < Operator.SPLIT_OPERATORS.length; operatorNumber++) {
                    String[] lineSplit = line.split(Operator.SPLIT_OPERATORS[operatorNumber].operator, -1);

                    if (lineSplit.length == 2) {
                        path1InLine = lineSplit[0];
                        path2InLine = lineSplit[1];
                        operator = Operator.SPLIT_OPERATORS[operatorNumber];

                        operatorFound = true;

                        break;
                    }
                }

                // Falls through to the catch below, which saves settings and terminates with code
                // 5.
                if (!operatorFound) {
                    throw new RuntimeException("Split operator ("
                            + Arrays.toString(Operator.SPLIT_OPERATORS)
                            + ") was not found in line \"" + line + "\"");
                }

                // Counts every line that has an operator, including lines a filter leaves out.
                numberOfTotalLines++;
                atLeastOneSynchronizedDirectory = true;

                // ----- Calculate paths and filters -----

                FileUtil.FilterData filterDataPath1 = FileUtil.calculateFilter(path1InLine, true);
                String directory1 = filterDataPath1.path;
                FileUtil.FilterData filterDataPath2 = FileUtil.calculateFilter(path2InLine, true);
                String directory2 = filterDataPath2.path;

                // A right-side filter aborts the whole run through the catch below.
                if (!filterDataPath2.filter.equals("*")) {
                    throw new RuntimeException("A file filter \"" + filterDataPath2.filter + "\" " +
                            "was specified on the right path. This is only allowed on the left path. " +
                            "Line: \"" + line + "\"");
                }

                String lineChoice = directory1
                        + (filterDataPath1.filter.equals("*") ? "" : filterDataPath1.filter)
                        + operator.operator
                        + directory2;

                boolean syncLine = true;

                // A line is synchronized if at least one filter is a substring of its lowercased
                // key; the loop stops at the first match, so syncLine ends false only when no
                // filter matched.
                if (args.length >= 1) {
                    for (int i = 0; i < args.length; i++) {
                        syncLine = lineChoice.toLowerCase().contains(args[i]);

                        if (syncLine) {
                            break;
                        }
                    }

                    if (!syncLine) {
                        numberOfLinesNotSynchronizedBecauseOfFilter++;
                    }
                }

                // A null record means the line has not been synchronized before, or its key has
                // changed.
                FileDataSet fileDataSet = BeldaLiaSettings.load().fileDataMap.get(lineChoice);

                // A new line is accepted only when each directory exists or has an existing
                // parent. A record is created even for a line the filter left out, as long as
                // these parents exist.
                if (fileDataSet == null) {
                    if (!parentExists(directory1)) {
                        System.out.println("Parent directory to \"" + directory1 + "\" doesn't exist and line is new => No synchronization");
                        syncLine = false;
                    } else if (!parentExists(directory2)) {
                        System.out.println("Parent directory to \"" + directory2 + "\" doesn't exist and line is new => No synchronization");
                        syncLine = false;
                    } else {
                        // This is a new line
                        fileDataSet = new FileDataSet();

                        // Case sensitivity and executable support are probed only on writable
                        // directories; otherwise the new record keeps its field defaults for that
                        // side.
                        if (FileUtil.getWritable(directory1)) {
                            fileDataSet.isDirectory1CaseSensitive = BeldaLiaUtil.isDirectoryCaseSensitive(directory1);
                            fileDataSet.canFilesInDirectory1BeMarkedExecutable = BeldaLiaUtil.canFilesInDirectoryBeMarkedExecutable(directory1);
                        } else {
                            BeldaLiaUtil.warn("Path \"" + directory1 + "\" is not writable"
                                    + " => isDirectory1CaseSensitive"
                                    + " and canFilesInDirectory1BeMarkedExecutable"
                                    + " can't be calculated", null, directory1);
                        }

                        if (FileUtil.getWritable(directory2)) {
                            fileDataSet.isDirectory2CaseSensitive = BeldaLiaUtil.isDirectoryCaseSensitive(directory2);
                            fileDataSet.canFilesInDirectory2BeMarkedExecutable = BeldaLiaUtil.canFilesInDirectoryBeMarkedExecutable(directory2);
                        } else {
                            BeldaLiaUtil.warn("Path \"" + directory2 + "\" is not writable"
                                    + " => isDirectory1CaseSensitive"
                                    + " and canFilesInDirectory1BeMarkedExecutable"
                                    + " can't be calculated", null, directory2);
                        }

                        // In simulate mode the new record lives only for this run and is never put
                        // into the settings map.
                        if (!SIMULATE) {
                            BeldaLiaSettings.load().fileDataMap.put(lineChoice, fileDataSet);

                            BeldaLiaUtil.markAsChanged();
                        }

                        BeldaLiaUtil.addDefaultCreatedChoices();
                    }
                }

                // The "Synchronizing ..." text below has no line end. checkPath ends that line
                // itself before warning about a missing path, so after CREATED no extra newline is
                // printed.
                boolean printNewLine = true;

                // When syncLine is still true here, fileDataSet is not null, because the branch
                // that leaves it null also sets syncLine to false.
                if (syncLine) {
                    // Each side is adjusted with its own recorded case sensitivity; every later
                    // step of this line uses the adjusted paths.
                    directory1 = BeldaLiaUtil.adjustPath(directory1, line, fileDataSet.isDirectory1CaseSensitive);
                    directory2 = BeldaLiaUtil.adjustPath(directory2, line, fileDataSet.isDirectory2CaseSensitive);

                    System.out.print("Synchronizing "
                            + BeldaLiaUtil.pathToDisplayStringHack(directory1)
                            + " and "
                            + BeldaLiaUtil.pathToDisplayStringHack(directory2) + "...");
                }

                if (syncLine) {
                    // Directory 2 is checked only if directory 1 passed, so a missing left root
                    // never leads to a second prompt for the right one.
                    CheckPathResult checkPathResult = checkPath(directory1);

                    switch (checkPathResult) {
                        case EXISTS:
                            // Everything is fine. Continue.
                            break;

                        case MISSING:
                            syncLine = false;
                            break;

                        case CREATED:
                            // Path was created
                            printNewLine = false;
                            break;

                        default:
                            throw new RuntimeException("Unknown checkPath " + checkPathResult);
                    }
                }

                // MISSING here drops the line even if directory 1 was just created.
                if (syncLine) {
                    CheckPathResult checkPathResult = checkPath(directory2);

                    switch (checkPathResult) {
                        case EXISTS:
                            // Everything is fine. Continue.
                            break;

                        case MISSING:
                            syncLine = false;
                            break;

                        case CREATED:
                            // Path was created
                            printNewLine = false;
                            break;

                        default:
                            throw new RuntimeException("Unknown checkPath " + checkPathResult);
                    }
                }

                if (syncLine) {
                    if (printNewLine) {
                        System.out.println();
                    }

                    numberOfSynchronizedLines++;

                    // Only on Linux, and only while the stored value is null or UNKNOWN. The
                    // detected file system stays in the record and is passed as the target system
                    // when copying toward that side.
                    if (Util.isLinuxOS()) {
                        if (fileDataSet.fileSystem1 == null || fileDataSet.fileSystem1 == FileUtil.FILE_SYSTEM.UNKNOWN) {
                            fileDataSet.fileSystem1 = BeldaLiaUtil.calculateFileSystem(directory1);
                        }

                        if (fileDataSet.fileSystem2 == null || fileDataSet.fileSystem2 == FileUtil.FILE_SYSTEM.UNKNOWN) {
                            fileDataSet.fileSystem2 = BeldaLiaUtil.calculateFileSystem(directory2);
                        }
                    }

                    // The left filter is passed for both sides, because a right filter was
                    // rejected above.
                    synchronizeDirectories(directory1, fileDataSet.isDirectory1CaseSensitive,
                            directory2, fileDataSet.isDirectory2CaseSensitive,
                            operator, fileDataSet, filterDataPath1.filter);
                }

                // usedLines collects every key in the file, filtered out or not. The check comes
                // after the line has been processed, so a repeated line is handled again before
                // the run stops with this exception.
                if (usedLines.contains(lineChoice)) {
                    throw new RuntimeException("Line \"" + lineChoice + "\" is double");
                }

                // Keeping filtered-out keys here stops removeUnusedSynchronizationData from
                // discarding records of lines that were only skipped in this run.
                usedLines.add(lineChoice);

                BeldaLiaUtil.clearLineChoice();
            }

            // True as soon as any line had an operator, even if every line was filtered out or
            // skipped.
            if (!atLeastOneSynchronizedDirectory) {
                Choice choice = BeldaLiaUtil.error("No synchronization lines was found in the configuration file!", new String[]{
                                "  File name: " + CONFIGURATION_FILE_NAME
                        },
                        CONFIGURATION_FILE_NAME, Choice.EDIT);

                if (choice == Choice.EDIT) {
                    BeldaLiaUtil.createAndViewConfigurationFile(CONFIGURATION_FILE_NAME);
                }

                BeldaLiaUtil.terminate(4);
            }

            // Reached only when every line was read without an exception, so usedLines holds the
            // complete set of keys.
            BeldaLiaUtil.removeUnusedSynchronizationData(usedLines);
        } catch (Exception x) {
            if (!SIMULATE) {
                BeldaLiaUtil.saveSettings();
            }

            BeldaLiaUtil.printAndLog("Run of File Synchronizer failed with exception message: " + x.getMessage());
            ExceptionUtil.printException(x);

            MyLog.logException(x);

            BeldaLiaUtil.terminate(5);
        }

        // Saving happens only here and in the catch above; per-file changes are otherwise kept in
        // memory.
        if (!SIMULATE) {
            BeldaLiaUtil.saveSettings();
        }

        // Old-file cleanup runs only on unfiltered runs.
        if (args == null || args.length == 0) {
            BeldaLiaUtil.deleteOldFiles();
        }

        // Removed only at the end of a run that gets this far, which is how the lock file marks an
        // abnormal stop.
        BeldaLiaUtil.deleteLockFile();

        BeldaLiaUtil.printTotalWarningStatistics();

        // With filters the total line count isn't shown, since unmatched lines are expected to be
        // skipped.
        if (args.length >= 1) {
            System.out.println("Number of lines not synchronized because of filter: " + numberOfLinesNotSynchronizedBecauseOfFilter);
            System.out.println("Synchronized lines: " + numberOfSynchronizedLines);
        } else {
            if (numberOfTotalLines != numberOfSynchronizedLines) {
                System.out.println("Synchronized lines: " + numberOfSynchronizedLines + " of " + numberOfTotalLines);
            } else {
                System.out.println("Synchronized lines: " + numberOfSynchronizedLines);
            }
        }

        BeldaLiaUtil.printCheckForUpdatesResultIfInteresting();

        System.out.println("BeldaLia: Synchronization done");
    }

    /**
     * True when the directory exists, or else when its parent exists. Used only when deciding
     * whether a new line may create its record.
     */
    private static boolean parentExists(String directory) {
        if (FileUtil.exists(directory)) {
            return true;
        }

        String parentFileName = FileUtil.calculateParentPathFromPath(directory);

        return FileUtil.exists(parentFileName);
    }

    private static enum CheckPathResult {
        EXISTS, MISSING, CREATED
    }

    /**
     * EXISTS  -> Path exists
     * MISSING -> Don't synchronize the line
     * CREATED -> Path was missing and has been created
     */
    private static CheckPathResult checkPath(String path) {
        // Returns EXISTS without any prompt. A missing path with a missing parent always yields
        // MISSING. A missing path with an existing parent is offered for creation.
        if (FileUtil.exists(path)) {
            return CheckPathResult.EXISTS;
        }

        // Only the direct parent is checked, so a root can be created at most one level below an
        // existing directory.
        String parentDirectory = FileUtil.calculateParentPathFromPath(path);

        if (!FileUtil.exists(parentDirectory)) {
            // When a stored "always" answer exists for this warning, only a short note is printed
            // and counted instead of a prompt. In either case the line is skipped.
            if (BeldaLiaUtil.getAlwaysChoice(BeldaLia.WARNING_PARENT_DIRECTORY_DOES_NOT_EXIST) != null) {
                System.out.println(" => " + BeldaLia.WARNING_PARENT_DIRECTORY_DOES_NOT_EXIST);

                BeldaLiaUtil.increaseNumberOfMissingParentDirectories();
            } else {
                System.out.println();

                BeldaLiaUtil.warn(BeldaLia.WARNING_PARENT_DIRECTORY_DOES_NOT_EXIST, new String[]{
                        "    " + BeldaLiaUtil.pathToDisplayStringHack(parentDirectory),
                        "    " + BeldaLiaUtil.pathToDisplayStringHack(path),
                }, null);
            }

            return CheckPathResult.MISSING;
        }

        // Ends the unfinished "Synchronizing ..." line before the prompt; this is why the caller
        // prints no newline after CREATED.
        System.out.println();
        Choice choice = BeldaLiaUtil.warn("Root directory doesn't exist", new String[]{
                        "    " + BeldaLiaUtil.pathToDisplayStringHack(path)
                },
                null,
                Choice.CREATE);

        // Any answer except IGNORE leads to creating the directory.
        if (choice == Choice.IGNORE) {
            return CheckPathResult.MISSING;
        }

        // mkdirs is called whether or not SIMULATE is set.
        FileUtil.mkdirs(path);

        return CheckPathResult.CREATED;
    }


    // ---------- Synchronize directory ----------

    private static void synchronizeDirectories(
            String directory1, boolean isDirectory1CaseSensitive,
            String directory2, boolean isDirectory2CaseSensitive, Operator operator,
            FileDataSet fileDataSet, String filtered1) {
        // caseDiffers tells whether exactly one side is case sensitive. Example: a case-sensitive
        // left root and a case-insensitive right root give caseDiffers true and
        // mightNeedFancyCaseMatching true.
        boolean caseDiffers = isDirectory1CaseSensitive != isDirectory2CaseSensitive;
        // True when at least one side ignores case, which turns on the on-disk case lookups in the
        // deletion and copy passes.
        boolean mightNeedFancyCaseMatching = !isDirectory1CaseSensitive || !isDirectory2CaseSensitive;

        // ----- Read exclude files to memory -----

        List<String> excludedPaths1 = null;

        // An exclude list is read only for a side that is copied from or cleaned; otherwise it
        // stays null and that side is never listed.
        if (operator.copyFrom1 || operator.deleteSynchronizationExcludedFiles1) {
            excludedPaths1 = readExcludedPaths(directory1);
        }

        List<String> excludedPaths2 = null;

        if (operator.copyFrom2 || operator.deleteSynchronizationExcludedFiles2) {
            excludedPaths2 = readExcludedPaths(directory2);
        }

        // ----- Remove older exclude data -----

        removeExcludedFileData(fileDataSet, excludedPaths1, excludedPaths2);

        // ----- Synchronize deletion of files -----

        if (operator.copyFrom1) {
            // Deletions are handled before any copying and use only the records. A file removed
            // from one side is therefore removed from the other before a copy pass could see it as
            // new and copy it back.
            synchronizeDeletionOfFiles(directory1, fileDataSet, directory2, mightNeedFancyCaseMatching);
        }

        BeldaLiaUtil.clearDirectoryChoice();

        // The reverse deletion pass runs only on lines that also copy from directory 2.
        if (operator.copyFrom2) {
            synchronizeDeletionOfFiles(directory2, fileDataSet, directory1, mightNeedFancyCaseMatching);
        }

        // ----- Synchronize changed files -----

        FilesInDirectoryData filesInDirectoryData1 = findFilesInDirectory(directory1, excludedPaths1, filtered1,
                operator.copyFrom1,
                operator.deleteSynchronizationExcludedFiles1);

        // The last argument is true only when directory 1 is case sensitive and directory 2 is
        // not; only then does the pass look for names that would collide on the target.
        if (operator.copyFrom1) {
            synchronizeChangedFiles(directory1, filesInDirectoryData1.includedFilesInDirectory,
                    fileDataSet.canFilesInDirectory1BeMarkedExecutable,
                    operator, fileDataSet, directory2, fileDataSet.canFilesInDirectory2BeMarkedExecutable,
                    fileDataSet.fileSystem2,
                    mightNeedFancyCaseMatching, caseDiffers && isDirectory1CaseSensitive);
        }

        BeldaLiaUtil.clearDirectoryChoice();

        // The left filter is used for directory 2 too, so both sides are listed with the same file
        // pattern.
        FilesInDirectoryData filesInDirectoryData2 = findFilesInDirectory(directory2, excludedPaths2, filtered1,
                operator.copyFrom2,
                operator.deleteSynchronizationExcludedFiles2);

        if (operator.copyFrom2) {
            synchronizeChangedFiles(directory2, filesInDirectoryData2.includedFilesInDirectory,
                    fileDataSet.canFilesInDirectory2BeMarkedExecutable,
                    operator, fileDataSet, directory1, fileDataSet.canFilesInDirectory1BeMarkedExecutable,
                    fileDataSet.fileSystem1,
                    mightNeedFancyCaseMatching, caseDiffers && isDirectory2CaseSensitive);
        }

        BeldaLiaUtil.clearDirectoryChoice();

        // Cleaning runs after both copy passes and uses the excluded lists gathered before them;
        // it is followed by removal of directories left empty.
        if (operator.deleteSynchronizationExcludedFiles1) {
            deleteSynchronizationExcludedFiles(directory1, filesInDirectoryData1.excludedFilesInDirectory, directory2, fileDataSet);
            BeldaLiaUtil.deleteEmptyDirectories(directory1);
        }

        BeldaLiaUtil.clearDirectoryChoice();

        if (operator.deleteSynchronizationExcludedFiles2) {
            deleteSynchronizationExcludedFiles(directory2, filesInDirectoryData2.excludedFilesInDirectory, directory1, fileDataSet);
            BeldaLiaUtil.deleteEmptyDirectories(directory2);
        }

        BeldaLiaUtil.printDirectoryWarningStatistics(directory1, directory2);
    }

    // ---------- Find exclude paths ----------

    private static List<String> readExcludedPaths(String directory) {
        // A directory's own exclude file replaces the default list, and the always-exclude entries
        // are added in both cases. Example: a root with its own file listing "tmp" ends up with
        // "tmp" plus every always-exclude entry.
        List<String> result = new ArrayList<String>();

        // The exclude file sits directly in the synchronized root, so the directory is expected to
        // end with a separator.
        String fileName = directory + EXCLUDE_LIST_FILE_NAME;

        if (FileUtil.exists(fileName)) {
            result = readExcludedFile(fileName);

            // An exclude file with only blank lines gives no list
            if (result == null) {
                result = new ArrayList<String>();
            }
        } else {
            // The default file is read once and reused for every directory without its own list.
            if (defaultExcludeFileContent == null) {
                defaultExcludeFileContent = readExcludedFile(DEFAULT_EXCLUDE_LIST_FILE_NAME);
            }

            if (defaultExcludeFileContent != null && defaultExcludeFileContent.size() > 0) {
                result.addAll(defaultExcludeFileContent);
            }
        }

        // The always-exclude file is cached the same way and appended for every directory.
        if (alwaysExcludeFileContent == null) {
            alwaysExcludeFileContent = readExcludedFile(ALWAYS_EXCLUDE_LIST_FILE_NAME);
        }

        if (alwaysExcludeFileContent != null && alwaysExcludeFileContent.size() > 0) {
            result.addAll(alwaysExcludeFileContent);
        }

        return result;
    }

    // Returns null if the file only contains blank lines
    private static List<String> readExcludedFile(String fileName) {
        // A missing file gives an empty list, not null, which lets the callers cache it as loaded.
        if (!FileUtil.exists(fileName)) {
            return new ArrayList<String>();
        }

        // A file that exists but has no non-empty lines leaves result null, as the comment above
        // the method says.
        List<String> lines = FileUtil.readLinesInFile(fileName, EXCLUDE_FILE_ENCODING);

        List<String> result = null;

        boolean errorMessagesSend = false;

        for (String line : lines) {
            // Only zero-length lines are skipped; a line holding just spaces is kept as an entry.
            if (line.length() == 0) {
                // A blank line => skip
                continue;
            }

            if (result == null) {
                result = new ArrayList<String>();
            }

            String initialLine = line;
            // Both slash styles become the platform separator, so one exclude file works on
            // Windows and on Linux.
            line = line.replace('/', File.separatorChar);
            line = line.replace('\\', File.separatorChar);

            // Entries are matched relative to the root, so one leading separator is removed.
            // Example on Linux: "/build/" becomes "build/". The file name is printed once, before
            // its first such warning.
            if (line.startsWith(File.separator)) {
                // Remove root / or \ in excluded paths

                if (!errorMessagesSend) {
                    errorMessagesSend = true;

                    System.out.println("FileName: " + BeldaLiaUtil.pathToDisplayStringHack(fileName));
                }

                System.out.println("WARNING" + ": " + "Excluded line \"" + initialLine + "\" starts with " + initialLine.charAt(0));

                result.add(line.substring(1));
            } else {
                result.add(line);
            }
        }

        return result;
    }

    // ---------- Synchronize deletion of files ----------

    private static void synchronizeDeletionOfFiles(
            String deleteFromDirectory, FileDataSet fileDataSet, String deleteInDirectory, boolean mightNeedFancyCaseMatching) {
        // Each record whose file is gone from deleteFromDirectory is deleted in deleteInDirectory.
        // If the file is already gone there too, only the stale record is dropped. The iterator
        // removes records while the set is being walked.
        boolean directoryDisplayed = false;

        List<BeldaLiaUtil.DeleteData> deleteData = BeldaLiaUtil.buildDeleteData();

        Iterator<FileData> iterator = fileDataSet.iterator();

        while (iterator.hasNext()) {
            FileData fileData = iterator.next();

            // Record names are relative to the line's roots, so they are prefixed with each root
            // in turn.
            String fileNameFromDirectory = deleteFromDirectory + fileData.fileName;

            if (FileUtil.exists(fileNameFromDirectory)) {
                continue;
            }

            // A file has been deleted

            String fileNameInDeleteInDirectory = deleteInDirectory + fileData.fileName;

            // Both copies are gone, so the record only needs removing; this happens in simulate
            // mode too.
            if (!FileUtil.exists(fileNameInDeleteInDirectory)) {
                // File has already been deleted from the delete in directory
                iterator.remove();

                BeldaLiaUtil.markAsChanged();

                continue;
            }

            if (!directoryDisplayed) {
                directoryDisplayed = true;

                BeldaLiaUtil.printAndLog("Deleting files that have been removed from directory "
                        + BeldaLiaUtil.pathToDisplayStringHack(deleteFromDirectory)
                        + " in directory "
                        + BeldaLiaUtil.pathToDisplayStringHack(deleteInDirectory));
            }

            BeldaLiaUtil.printAndLog("  " + fileData.fileName + " (Deleted)");

            // On a case-insensitive side the path may exist under a different case. If the on-disk
            // name differs, the user is asked first, and IGNORE skips both spellings for the rest
            // of the run.
            if (mightNeedFancyCaseMatching) {
                String fileNameInDeleteInDirectoryWithCorrectCase
                        = BeldaLiaUtil.findFileNameWithCorrectCase(fileNameInDeleteInDirectory);

                if (!fileNameInDeleteInDirectoryWithCorrectCase.equals(fileNameInDeleteInDirectory)) {
                    Choice choice = BeldaLiaUtil.warn("From file has been deleted, but to file has changed case.",
                            new String[]{
                                    "    Sync: " + BeldaLiaUtil.pathToDisplayStringHack
                                            (fileNameInDeleteInDirectory),
                                    "    To:   " + BeldaLiaUtil.pathToDisplayStringHack
                                            (fileNameInDeleteInDirectoryWithCorrectCase)
                            },
                            fileNameInDeleteInDirectory,
                            Choice.DELETE);

                    if (choice == Choice.IGNORE) {
                        ignoredFiles.add(fileNameInDeleteInDirectory);
                        ignoredFiles.add(fileNameInDeleteInDirectoryWithCorrectCase);
                        continue;
                    }
                }
            }

            // The remaining copy is deleted without a prompt only when its time matches the record
            // within tolerance. A newer or an older copy needs a DELETE answer, and IGNORE keeps
            // both the file and its record.
            long lastModifiedDeleteInDirectory = BeldaLiaUtil.lastModified(fileNameInDeleteInDirectory);

            // changedAfterSynchronization separates a copy edited since the last run from one
            // whose time went back, so each case gets its own message.
            if (!BeldaLiaUtil.lastModifiedEqualsWithTolerance(fileData, lastModifiedDeleteInDirectory)) {
                if (fileData.changedAfterSynchronization(lastModifiedDeleteInDirectory)) {
                    Choice choice = BeldaLiaUtil.warn("From file has been deleted, but to file is changed.", new String[]{
                            "    Sync: " + BeldaLiaUtil.formatDate(fileData.lastModified),
                            "    To:   " + BeldaLiaUtil.formatDate(lastModifiedDeleteInDirectory)
                    }, fileNameInDeleteInDirectory, Choice.DELETE);

                    if (choice == Choice.IGNORE) {
                        ignoredFiles.add(fileNameInDeleteInDirectory);
                        continue;
                    }
                } else {
                    Choice choice = BeldaLiaUtil.warn("From file has been deleted, but to file is older than last synchronization.", new String[]{
                            "    Sync: " + BeldaLiaUtil.formatDate(fileData.lastModified),
                            "    To:   " + BeldaLiaUtil.formatDate(lastModifiedDeleteInDirectory)
                    }, fileNameInDeleteInDirectory, Choice.DELETE);

                    if (choice == Choice.IGNORE) {
                        ignoredFiles.add(fileNameInDeleteInDirectory);
                        continue;
                    }
                }
            }

            // The record is dropped only after a real delete. In simulate mode the file stays and
            // is marked ignored, so the copy pass that follows won't report it again.
            if (!SIMULATE) {
                BeldaLiaUtil.logWarningStatistic("Deleted", null);

                BeldaLiaUtil.delete(fileNameInDeleteInDirectory);

                deletedFiles.add(fileNameInDeleteInDirectory);

                iterator.remove();

                BeldaLiaUtil.markAsChanged();
            } else {
                // Nothing is deleted here, but the delete limit below is still counted.
                ignoredFiles.add(fileNameInDeleteInDirectory);
            }

            // deleteLimit tracks the deletions made through deleteData; a positive result is the
            // count to warn about.
            int deleteLimit = BeldaLiaUtil.deleteLimit(deleteData, fileNameInDeleteInDirectory);

            if (deleteLimit > 0) {
                BeldaLiaUtil.warn(deleteLimit + (deleteLimit != 1 ? " files have" : " file has") + " been deleted", null, null);
            }
        }
    }

    // ---------- Find files in directory ----------

    private static class FilesInDirectoryData {
        /**
         * Both lists hold absolute file names that begin with the listed directory;
         * calculateFilesInDirectoryData enforces this.
         */
        public List<String> includedFilesInDirectory;
        public List<String> excludedFilesInDirectory;

        @Override
        public String toString() {
            return "Included: " + includedFilesInDirectory.toString() + "\n" +
                    "Excluded: " + excludedFilesInDirectory.toString();
        }
    }

    /**
     * Returns null for a side that is neither copied from nor cleaned; callers read the result
     * only under the same operator flags.
     */
    private static FilesInDirectoryData findFilesInDirectory(
            String directory, List<String> excludedPathList, String filtered,
            boolean copyFromDirectory, boolean deleteSynchronizationExcludedFiles) {
        if (copyFromDirectory ||
                deleteSynchronizationExcludedFiles) {
            if (filtered.equals("*")) {
                filtered = "";
            }

            // If we're copying from, and not deleting synchronization excluded files, we just need the included files

            List<String> avoidParsingExclude = null;

            // When only copying, the non-wildcard exclude entries are handed to the file search.
            // When cleaning, it gets null, so excluded files are listed too and can be found for
            // deletion.
            if (copyFromDirectory && !deleteSynchronizationExcludedFiles && excludedPathList != null) {
                avoidParsingExclude = new ArrayList<String>(excludedPathList);

                Iterator<String> iterator = avoidParsingExclude.iterator();

                while (iterator.hasNext()) {
                    String excludePath = iterator.next();

                    // Wildcard entries are not passed on to the file search
                    if (excludePath.contains("*")) {
                        iterator.remove();
                    }
                }
            }

            // The full exclude list, wildcards included, is applied again to the found files.
            return calculateFilesInDirectoryData(
                    directory,
                    FileUtil.findAllFilesInDirectory(directory + filtered, true, avoidParsingExclude),
                    excludedPathList);
        } else {
            // Null here is read only by the caller's branches that are themselves skipped for this
            // side.
            return null;
        }
    }

    private static FilesInDirectoryData calculateFilesInDirectoryData(
            String directory, List<String> fileNames, List<String> excludedPathList) {
        // The fileNames list is split into includedFilesInDirectory and excludedFilesInDirectory

        FilesInDirectoryData result = new FilesInDirectoryData();

        // Without exclusions the found list itself becomes the included list, so later removals on
        // it change that same list object.
        if (excludedPathList == null || excludedPathList.size() == 0) {
            result.includedFilesInDirectory = fileNames;
            result.excludedFilesInDirectory = new ArrayList<String>();
        } else {
            result.includedFilesInDirectory = new ArrayList<String>();
            result.excludedFilesInDirectory = new ArrayList<String>();

            for (String fileName : fileNames) {
                // Exclusion is tested on the path relative to the root, so a name outside the root
                // can't be matched and aborts the run.
                if (!fileName.startsWith(directory)) {
                    throw new RuntimeException("!fileName.startsWith(path) " + fileName + " " + directory);
                }

                // Example: with root "/r/" and the file "/r/build/x.o", isFileExcluded is asked
                // about "build/x.o".
                if (BeldaLiaUtil.isFileExcluded(fileName.substring(directory.length()), excludedPathList)) {
                    result.excludedFilesInDirectory.add(fileName);
                } else {
                    result.includedFilesInDirectory.add(fileName);
                }
            }
        }

        return result;
    }

    // ---------- Synchronize changes in files ----------

    private static void synchronizeChangedFiles(
            String fromDirectory, List<String> fromFileNames, boolean fromCanBeExecutable,
            Operator operator, FileDataSet fileDataSet,
            String toDirectory, boolean toCanBeExecutable,
            FileUtil.FILE_SYSTEM toFileSystem,
            boolean mightNeedFancyCaseMatching, boolean fromDirectoryIsCaseSensitive) {
        // On a case-insensitive target, two source names that differ only in case would land on
        // the same file. Example: "/r/Readme" and "/r/README" share the key "/r/readme", so both
        // are warned about, removed from the list and ignored for the rest of the run.
        if (fromDirectoryIsCaseSensitive) {
            // The case sensitivity is in the from directory
            // We are synchronizing to a case insensitive directory

            HashMap<String, String> toLowerCaseMap = new HashMap<String, String>();
            HashSet<String> removeSet = new HashSet<String>();

            for (String fileName : fromFileNames) {
                String toLowerCaseFileName = fileName.toLowerCase();
                String toPreviousFileName = toLowerCaseMap.get(toLowerCaseFileName);

                if (toPreviousFileName != null) {
                    BeldaLiaUtil.warn("Files can't be synchronized to directory, because destination directory is not case sensitive", new String[]{
                            "    File name1: " + fileName,
                            "    File name2: " + toPreviousFileName,
                            "    To path: " + BeldaLiaUtil.pathToDisplayStringHack(toDirectory)
                    }, fileName);

                    removeSet.add(fileName);
                    removeSet.add(toPreviousFileName);
                }

                toLowerCaseMap.put(toLowerCaseFileName, fileName);
            }

            // This removes from the list passed in, which may be filesInDirectoryData's included
            // list.
            fromFileNames.removeAll(removeSet);
            ignoredFiles.addAll(removeSet);
        }

        boolean directoryDisplayed = false;

        String fileSynchronizedHeader = "Copy from directory "
                + BeldaLiaUtil.pathToDisplayStringHack(fromDirectory)
                + " to directory " + BeldaLiaUtil.pathToDisplayStringHack(toDirectory);

        // The progress bar counts one step per remaining source file and is disposed after the
        // loop.
        ProgressState progressState = ProgressThreadData.createProgressState();
        progressState.setMaximum(fromFileNames.size());
        progressState.setName("Checking files in " + BeldaLiaUtil.pathToDisplayStringHack(fromDirectory) + " with files in " + BeldaLiaUtil.pathToDisplayStringHack(toDirectory));

        // directoryDisplayed is passed through every call, so the header for this copy direction
        // is printed at most once.
        for (String fromFileName : fromFileNames) {
            BeldaLiaUtil.checkForStop();

            // Each name must start with the source root, so stripping its length gives the
            // relative name used in the records.
            if (!fromFileName.startsWith(fromDirectory)) {
                throw new RuntimeException("!fileName.startsWith(fromPath) " + fromFileName + " " + fromDirectory);
            }

            directoryDisplayed = synchronizeChangedFile(fromDirectory, fromFileName.substring(fromDirectory.length()),
                    fromCanBeExecutable,
                    operator, fileDataSet,
                    toDirectory, toCanBeExecutable, toFileSystem,
                    mightNeedFancyCaseMatching, fileSynchronizedHeader, directoryDisplayed);

            progressState.incCurrent();
        }

        ProgressThreadData.disposeProgressState(progressState);

        // Checked after the collision removal, so a root whose files all collided also triggers
        // this warning.
        if (fromFileNames.size() == 0) {
            BeldaLiaUtil.warn(BeldaLia.WARNING_ROOT_DIRECTORY_IS_EMPTY, new String[]{
                    "    " + BeldaLiaUtil.pathToDisplayStringHack(fromDirectory)},
                    fromDirectory);
        }
    }

    /**
     * @return true if a header message has been printed
     */
    private static boolean synchronizeChangedFile(String fromDirectory, String fileName,
                                                  boolean fromCanBeExecutable, Operator operator, FileDataSet fileDataSet,
                                                  String toDirectory, boolean toCanBeExecutable,
                                                  FileUtil.FILE_SYSTEM toFileSystem,
                                                  boolean mightNeedFancyCaseMatching, String fileSynchronizedHeader,
                                                  boolean directoryDisplayed) {
        // Records are looked up by the relative name with exact case first. toFileNameActual
        // starts as the same relative name under the target root and is corrected once the real
        // on-disk case is known.
        FileData fileData = fileDataSet.findFileData(fileName);
        String fromFileName = fromDirectory + fileName;
        String toFileName = toDirectory + fileName;
        String toFileNameActual = toFileName;
        // With fancy matching the target name may differ in case on disk, so it counts as
        // unresolved until findFileNameWithCorrectCase runs.
        boolean toFileNameIsWithCorrectCase = !mightNeedFancyCaseMatching;

        // Paths marked ignored earlier this run, on either side, are skipped without any output.
        if (ignoredFiles.contains(fromFileName) || ignoredFiles.contains(toFileNameActual)) {
            return directoryDisplayed;
        }

        boolean fileNameCaseHasChanged = false;

        // A record that matches only when case is ignored means the name's case changed on the
        // source side since the last run, or in the directory part, or in the file part.
        if (fileData == null && mightNeedFancyCaseMatching) {
            fileData = fileDataSet.findFileDataIgnoreCase(fileName);

            if (fileData != null) {
                // 1. Match with the file with different case

                String fileNameWithoutPath = FileUtil.calculateFileNameNoIO(fileName);
                // Names without directories, so the case of the file part can be compared apart
                // from the case of its directories.
                String syncNameWithoutPath = FileUtil.calculateFileNameNoIO(fileData.fileName);

                // From here on toFileNameActual holds the name as it really is on disk in the to
                // directory, while toFileName keeps the name taken from the from side.
                toFileNameActual = BeldaLiaUtil.findFileNameWithCorrectCase(toFileNameActual);
                toFileNameIsWithCorrectCase = true;

                // 2. Match case of directory

                {
                    // syncPath is the directory part as recorded and fromPath is the directory
                    // part as it now is on the source side.
                    String syncPath = FileUtil.calculatePathNoIO(fileData.fileName);
                    String fromPath = FileUtil.calculatePathNoIO(fileName);

                    // Directories differ only in case here, because the record was found by an
                    // ignore-case lookup.
                    if (!fromPath.equals(syncPath)) {
                        // The case of a directory has changed

                        String toPathWithCorrectCase = FileUtil.calculatePathNoIO(toFileNameActual);

                        // The target's real directory must still lie under the target root,
                        // otherwise the relative path can't be derived and the run is aborted.
                        if (!toPathWithCorrectCase.startsWith(toDirectory)) {
                            if (!directoryDisplayed) {
                                directoryDisplayed = true;
                                BeldaLiaUtil.printAndLog(fileSynchronizedHeader);
                            }

                            throw new RuntimeException("!toPathWithCorrectCase.startsWith(toPath) " + toPathWithCorrectCase + " " + toDirectory);
                        }

                        // toPath is the target's directory part, relative to the root, in its real
                        // on-disk case.
                        String toPath = toPathWithCorrectCase.substring(toDirectory.length());

                        String logPath = fromDirectory + fromPath;

                        // When the target directory matches neither the record nor the source,
                        // both sides were renamed differently. Example: recorded "Docs/", source
                        // "DOCS/", target "docs/". The file is then addressed through the record's
                        // directory on the source side and the real directory on the target side.
                        if (!toPath.equals(syncPath) && !toPath.equals(fromPath)) {
                            // Need merge

                            fileName = FileUtil.calculatePath(fileData.fileName) + FileUtil.calculateFileName(fileName);
                            toFileName = FileUtil.calculatePath(toFileNameActual) + FileUtil.calculateFileName(toFileName);

                            // The warning is given once per source directory; both directories are
                            // then remembered so later files under them stay quiet.
                            if (!ignoredPathChange.contains(logPath) &&
                                    !ignoredPathChange.contains(logPath)) {
                                if (!directoryDisplayed) {
                                    directoryDisplayed = true;
                                    BeldaLiaUtil.printAndLog(fileSynchronizedHeader);
                                }

                                // Merge directory
                                BeldaLiaUtil.warn("Both path cases have changed. Must be merge manually!", new String[]{
                                        "    Sync: " + BeldaLiaUtil.pathToDisplayStringHack(syncPath),
                                        "    From: " + BeldaLiaUtil.pathToDisplayStringHack(fromPath),
                                        "    To:   " + BeldaLiaUtil.pathToDisplayStringHack(toPath),
                                        "    File: \"" + fileNameWithoutPath + "\""
                                }, fromDirectory + fileData.fileName);

                                // The directories stay unmerged; the copy decision for this file
                                // still runs below.
                                ignoredPathChange.add(logPath);
                                ignoredPathChange.add(toPathWithCorrectCase);
                            }
                        } else {
                            // Change directory name
                            if (!directoryDisplayed) {
                                directoryDisplayed = true;
                                BeldaLiaUtil.printAndLog(fileSynchronizedHeader);
                            }

                            BeldaLiaUtil.printAndLog("  Case of directory changed:");
                            BeldaLiaUtil.printAndLog("    From: " + BeldaLiaUtil.pathToDisplayStringHack(syncPath));
                            BeldaLiaUtil.printAndLog("    To:   " + BeldaLiaUtil.pathToDisplayStringHack(fromPath));

                            if (!SIMULATE) {
                                // The target directory takes the source's case, then the record
                                // path is updated and the target file name rebuilt under the
                                // renamed directory.
                                FileUtil.renameWithCaseChangeFullPath(toDirectory + syncPath, toDirectory + fromPath, true);

                                // The in-memory record follows the rename so later lookups in this
                                // pass find the new case.
                                fileDataSet.changePath(syncPath, fromPath);

                                BeldaLiaUtil.markAsChanged();

                                // The file part keeps its real case from disk; only the directory
                                // part changes.
                                toFileNameActual = toDirectory + fromPath + FileUtil.calculateFileName(toFileNameActual);
                            } else {
                                // In simulate mode nothing is renamed, and the directory is
                                // remembered instead.
                                ignoredPathChange.add(logPath);
                                ignoredPathChange.add(toPathWithCorrectCase);
                            }

                            BeldaLiaUtil.increaseNumberOfDirectoryCaseChanges();
                        }
                    }

                    // 3. Match with the index file case

                    if (!fileNameWithoutPath.equals(syncNameWithoutPath)) {
                        // The file part itself changed case on the source side; this later renames
                        // the target file and the record.
                        fileNameCaseHasChanged = true;

                        // If the target isn't found under the name derived so far, the recorded
                        // name under the target root is tried.
                        if (!FileUtil.exists(toFileNameActual)) {
                            // Fall back to the name stored in the synchronization data
                            String syncIndexFileNameActual = toDirectory + fileData.fileName;

                            if (FileUtil.exists(syncIndexFileNameActual)) {
                                toFileNameActual = syncIndexFileNameActual;
                            }
                        }

                        // The target file part in its real case, compared with both the recorded
                        // and the source spelling.
                        String toNameWithoutPath = FileUtil.calculateFileNameNoIO(toFileNameActual);

                        // The target matches neither spelling: both sides renamed the file
                        // differently. Example: recorded "notes.txt", source "Notes.txt", target
                        // "NOTES.txt".
                        if (!toNameWithoutPath.equals(syncNameWithoutPath)
                                && !toNameWithoutPath.equals(fileNameWithoutPath)) {
                            if (!ignoredFiles.contains(toFileNameActual) && !ignoredFiles.contains(fromFileName)) {
                                // Merge manually
                                BeldaLiaUtil.warn("Both file name cases have changed. Must be merged manually.", new String[]{
                                        "    Sync: " + BeldaLiaUtil.pathToDisplayStringHack(syncNameWithoutPath),
                                        "    From: " + BeldaLiaUtil.pathToDisplayStringHack(fileNameWithoutPath),
                                        "    To:   " + BeldaLiaUtil.pathToDisplayStringHack(toNameWithoutPath)
                                }, toFileNameActual);
                            }

                            // No rename is made for a conflicting case; both paths are ignored and
                            // the relative name falls back to the record's file part so the record
                            // isn't renamed.
                            fileNameCaseHasChanged = false;

                            ignoredFiles.add(toFileNameActual);
                            ignoredFiles.add(fromFileName);

                            // Keeps the source's directory part but uses the record's file part
                            // for output and record updates.
                            fileName = FileUtil.calculatePath(fileName) + FileUtil.calculateFileName(fileData.fileName);
                        }
                    }
                }
            }
        }

        // The decision below compares three times: fromLastModified, toLastModified (-1 while the
        // target hasn't been read) and the recorded time, all with tolerance. A non-null reason
        // leads to a prompt; a warnMessage alone is only printed.
        long fromLastModified = BeldaLiaUtil.lastModified(fromFileName);

        long toLastModified = -1;
        boolean increaseNumberOfSynchronizedFiles = false;
        boolean copy = false;
        boolean reverseCopy = false;
        String reason = null;
        String warnMessage = null;
        String mergeWarning = null;
        boolean fromIsNotNewAndMissingWarning = false;
        boolean toIsNotNewAndMissingWarning = false;

        // No record: the file is new to this line. An equal target is just recorded, an older
        // target is overwritten, and a newer target is offered for reverse copying.
        if (fileData == null) {
            copy = true;

            // toFileNameActual may still be in the derived case; existence checks don't need the
            // on-disk case.
            if (FileUtil.exists(toFileNameActual)) {
                toLastModified = BeldaLiaUtil.lastModified(toFileNameActual);

                if (BeldaLiaUtil.lastModifiedEqualsWithTolerance(toLastModified, fromLastModified)) {
                    reason = BeldaLia.WARNING_CREATED_BUT_SAME_EXISTS;
                    copy = false;
                    increaseNumberOfSynchronizedFiles = true;
                } else if (toLastModified < fromLastModified) {
                    reason = "Created, but an older file already exists in the to directory";
                } else {
                    reason = "Created, but an newer file already exists in the to directory!!";
                    reverseCopy = true;
                }
            } else {
                // File has been created
                warnMessage = "Created";
            }
        } else {
            // A record exists but the target is gone, so a forward copy is planned; the reason
            // depends on how the source compares with the record.
            if (!FileUtil.exists(toFileNameActual)) {
                copy = true;

                // An unchanged source with a missing target needs confirmation before the target
                // is recreated.
                if (BeldaLiaUtil.lastModifiedEqualsWithTolerance(fileData, fromLastModified)) {
                    reason = "Missing";
                } else if (fileData.changedAfterSynchronization(fromLastModified)) {
                    increaseNumberOfSynchronizedFiles = true;
                    reason = "From is changed, but to is missing";
                } else {
                    reason = "From is older, and to is missing";
                }
            } else {
                toLastModified = BeldaLiaUtil.lastModified(toFileNameActual);

                // For each side, "NotNew" means its time differs from the record and
                // changedAfterSynchronization reports false, so it went back in time. fileChanged
                // means it differs and changedAfterSynchronization reports true.
                fromIsNotNewAndMissingWarning = !BeldaLiaUtil.lastModifiedEqualsWithTolerance(fileData, fromLastModified) &&
                        !fileData.changedAfterSynchronization(fromLastModified);
                toIsNotNewAndMissingWarning = !BeldaLiaUtil.lastModifiedEqualsWithTolerance(fileData, toLastModified) &&
                        !fileData.changedAfterSynchronization(toLastModified);

                // These flags mean the side was edited since the last synchronization.
                boolean fileChanged1 = !BeldaLiaUtil.lastModifiedEqualsWithTolerance(fileData, fromLastModified) &&
                        fileData.changedAfterSynchronization(fromLastModified);

                boolean fileChanged2 = !BeldaLiaUtil.lastModifiedEqualsWithTolerance(fileData, toLastModified) &&
                        fileData.changedAfterSynchronization(toLastModified);

                // Equal times: nothing is copied and the record is brought up to date. Any change
                // flags only produce an explanatory reason, and when neither changed a size
                // difference triggers a prompt.
                if (BeldaLiaUtil.lastModifiedEqualsWithTolerance(fromLastModified, toLastModified)) {
                    increaseNumberOfSynchronizedFiles = true;

                    if (fileChanged1 && fileChanged2) {
                        // Both have changed during the same time frame
                        reason = "Both to and from files are changed at the exactly same time";
                    } else if (fileChanged1) {
                        reason = "The from file is changed to the exact same time as the to file";
                    } else if (fileChanged2) {
                        reason = "The to file is changed to the exact same time as the from file";
                    } else {
                        // Sizes are compared only when the times match and neither side changed,
                        // because that is when a content difference would otherwise go unnoticed.
                        long fromSize = FileUtil.size(fromFileName);
                        long toSize = FileUtil.size(toFileNameActual);

                        if (fromSize != toSize) {
                            if (!directoryDisplayed) {
                                directoryDisplayed = true;
                                BeldaLiaUtil.printAndLog(fileSynchronizedHeader);
                            }

                            Choice choice = BeldaLiaUtil.warn("File sizes are not equal", new String[]{
                                            "  File: " + fileName,
                                            "  From size: " + StringUtil.longToStringWithUnit(fromSize) + " (" + fromSize + ")",
                                            "  To size  : " + StringUtil.longToStringWithUnit(toSize) + " (" + toSize + ")"
                                    },
                                    fromFileName);

                            if (choice == Choice.IGNORE) {
                                ignoredFiles.add(fromFileName);
                                ignoredFiles.add(toFileNameActual);
                            }
                        }
                    }
                } else if (fromLastModified > toLastModified) {
                    // Source is newer. Only when the source alone changed is the copy silent
                    // ("Changed"); the other cases carry a reason for the prompt.
                    copy = true;

                    // Both sides edited: the forward copy and both reverse options are offered
                    // along with the merge warning.
                    if (fileChanged1 && fileChanged2) {
                        reason = "Both to and from files are changed, but at the different time (From is newest)";
                        mergeWarning = "BOTH FILES HAVE BEEN CHANGED. Must be merged manually!!!";
                        reverseCopy = true;
                    } else if (fileChanged1) {
                        // File has been changed
                        warnMessage = "Changed";
                    } else if (fileChanged2) {
                        reason = "The from file is the newest file, but not is changed and to is changed";
                        mergeWarning = "Must be merged manually!!!";
                    } else {
                        // Neither side counts as edited: if the target went back in time, the copy
                        // is offered in both directions; the flags are cleared because the reason
                        // already says this.
                        if (toIsNotNewAndMissingWarning) {
                            if (fromIsNotNewAndMissingWarning) {
                                reason = "The to and from files are changed back in time (from is newest)";
                                fromIsNotNewAndMissingWarning = false;
                            } else {
                                reason = "The to file is changed back in time (from is not changed)";
                            }

                            toIsNotNewAndMissingWarning = false;
                            copy = true;
                            reverseCopy = true;
                        } else {
                            reason = "The from file is the newest file, but neither from or to is changed";
                        }
                    }
                } else {
                    // Target is newer: a forward copy is never planned silently here.
                    if (fileChanged1 && fileChanged2) {
                        reason = "Both to and from files are changed, but at the different time (To is newest)";
                        mergeWarning = "BOTH FILES HAVE BEEN CHANGED. Must be merged manually!!!";
                        copy = true;
                        reverseCopy = true;
                    } else if (fileChanged1) {
                        // Only the source changed, yet the target is newer, so no copy is planned
                        // and only SYNCHRONIZE is offered beside IGNORE.
                        reason = "The from file is changed, but is not the newest file";

                        increaseNumberOfSynchronizedFiles = true;
                    } else if (fileChanged2) {
                        // For a two-way line nothing is done here, because the opposite pass sees
                        // this target as the newer, changed source and copies it back.
                        if (!operator.copyFrom1 || !operator.copyFrom2) {
                            reason = "The to file is the newest file, the from file is not changed and the line is not set to synchronize both ways";

                            // This is reverse synchronization
                            copy = true;
                            reverseCopy = true;
                        }
                    } else {
                        // The source went back in time while the target kept its record time, so
                        // both copy directions are offered.
                        if (fromIsNotNewAndMissingWarning) {
                            if (toIsNotNewAndMissingWarning) {
                                reason = "The to and from files are changed back in time (to is newest)";
                                toIsNotNewAndMissingWarning = false;
                            } else {
                                reason = "The from file is changed back in time (to is not changed)";
                            }

                            fromIsNotNewAndMissingWarning = false;
                            copy = true;
                            reverseCopy = true;
                        } else {
                            reason = "The to file is the newest file, but neither from or to is changed";
                        }
                    }
                }
            }
        }

        // Set only when the file part changed case; it triggers the target rename below and can be
        // cleared by IGNORE or SYNCHRONIZE.
        boolean recalibrateFileDate = false;

        // Example: source "Report.TXT" with record "report.txt" gives the message "Case of file
        // has been changed", or "Created. Case of file has been changed" when the file is also
        // new.
        if (fileNameCaseHasChanged) {
            String prefix;

            if (warnMessage == null) {
                prefix = "";
            } else {
                prefix = warnMessage + ". ";
            }

            warnMessage = prefix + "Case of file has been changed";

            recalibrateFileDate = true;
        }

        // Cleared when the user ignores the file or in simulate mode, so the record keeps its old
        // time and the same case shows up on the next run.
        boolean updateRecord = true;

        // Anything to copy, explain, warn about or rename prints the header once and then the
        // file's line.
        if (copy || reason != null || fromIsNotNewAndMissingWarning || toIsNotNewAndMissingWarning || recalibrateFileDate) {
            if (!directoryDisplayed) {
                directoryDisplayed = true;
                BeldaLiaUtil.printAndLog(fileSynchronizedHeader);
            }

            BeldaLiaUtil.printAndLog("  " + fileName + (warnMessage != null ? " (" + warnMessage + ")" : ""));

            if (warnMessage != null) {
                BeldaLiaUtil.logWarningStatistic(warnMessage, null);
            }

            // The source line shows its difference to the record, and the target line its
            // difference to the source.
            if (reason != null || fromIsNotNewAndMissingWarning || toIsNotNewAndMissingWarning) {
                String fromDiffString = "";
                if (fileData != null) {
                    long fileDataLastModified = fileData.lastModified.getTime();

                    BeldaLiaUtil.printAndLog("    Sync: " + BeldaLiaUtil.formatDate(fileDataLastModified));
                    fromDiffString = " (" + BeldaLiaUtil.lastModifiedDiffToString(fileDataLastModified, fromLastModified) + ")";
                }

                BeldaLiaUtil.printAndLog("    From: " + BeldaLiaUtil.formatDate(fromLastModified) + fromDiffString);

                if (toLastModified != -1) {
                    BeldaLiaUtil.printAndLog("    To:   " + BeldaLiaUtil.formatDate(toLastModified) + " (" + BeldaLiaUtil.lastModifiedDiffToString(toLastModified, fromLastModified) + ")");
                }
            }

            // IGNORE here keeps the record unchanged; SYNCHRONIZE is offered only when the
            // decision above allowed it.
            if (fromIsNotNewAndMissingWarning) {
                Choice choice = BeldaLiaUtil.warn("From is older than last synchronization", null, fromFileName,
                        increaseNumberOfSynchronizedFiles ? Choice.SYNCHRONIZE : null);

                if (choice == Choice.IGNORE) {
                    updateRecord = false;
                }
            }

            // The target's real case is resolved before it is used as a copy target or rename
            // source.
            if (!toFileNameIsWithCorrectCase) {
                toFileNameIsWithCorrectCase = true;
                toFileNameActual = BeldaLiaUtil.findFileNameWithCorrectCase(toFileNameActual);
            }

            if (toIsNotNewAndMissingWarning) {
                BeldaLiaUtil.warn("To is older than last synchronization", null, toFileNameActual);
            }

            // Copy endpoints default to forward; the choice below may swap them together with the
            // executable capabilities.
            String from = fromFileName;
            String to = toFileNameActual;
            boolean fromCanBeMarkedAsExecutable = fromCanBeExecutable;
            boolean toCanBeMarkedAsExecutable = toCanBeExecutable;

            if (reason != null) {
                String[] warnings = null;

                if (mergeWarning != null) {
                    warnings = new String[]{mergeWarning};
                }

                // Options that don't apply are passed as null. COPY is offered for a plain forward
                // copy, COPY_FROM and COPY_TO for a reverse-capable decision, SYNCHRONIZE when the
                // record may be updated without copying.
                Choice choice = BeldaLiaUtil.warn(reason, warnings, fromFileName, copy && !reverseCopy ? Choice.COPY : null,
                        increaseNumberOfSynchronizedFiles ? Choice.SYNCHRONIZE : null,
                        reverseCopy ? Choice.COPY_FROM : null, reverseCopy ? Choice.COPY_TO : null);

                // Without a reason there is no prompt, so copy and reverseCopy keep the values
                // chosen above.
                switch (choice) {
                    case IGNORE:
                        copy = false;
                        recalibrateFileDate = false;
                        updateRecord = false;

                        ignoredFiles.add(fromFileName);
                        ignoredFiles.add(toFileNameActual);
                        break;

                    case COPY:
                        from = fromFileName;
                        to = toFileNameActual;
                        break;

                    case COPY_FROM:
                        from = fromFileName;
                        to = toFileNameActual;

                        reverseCopy = false; // Copy from, so we have copy forward
                        break;

                    // reverseCopy stays true, so the expected time after copying is the target's
                    // time, and that time is also what the record gets.
                    case COPY_TO:
                        from = toFileNameActual;
                        to = fromFileName;
                        fromCanBeMarkedAsExecutable = toCanBeExecutable;
                        toCanBeMarkedAsExecutable = fromCanBeExecutable;
                        break;

                    // Accepts both files as they are: nothing is copied and no rename happens, but
                    // the record is updated to the source time.
                    case SYNCHRONIZE:
                        copy = false;
                        recalibrateFileDate = false;
                        break;

                    // Reached only if warn returns a choice outside the cases handled here.
                    default:
                        throw new RuntimeException("Unknown choice");
                }
            }

            // ----- Rename the to file when the case of the file name has changed -----

            if (recalibrateFileDate && !toFileNameActual.equals(toFileName)) {
                // toFileName carries the source side's case while toFileNameActual is the real
                // target name; renaming makes the target match the source.
                BeldaLiaUtil.printAndLog("    Changing file name from");
                BeldaLiaUtil.printAndLog("      \"" + toFileNameActual + "\" to");
                BeldaLiaUtil.printAndLog("      \"" + toFileName + "\"");

                if (!SIMULATE) {
                    FileUtil.renameWithCaseChange(toFileNameActual, toFileName, true);
                }

                // After the rename any endpoint still pointing at the old target spelling is moved
                // to the new one. Example: target "b/report.txt" renamed to "b/Report.TXT".
                if (from.equals(toFileNameActual)) {
                    from = FileUtil.calculatePath(from) + FileUtil.calculateFileName(toFileName);
                }

                if (to.equals(toFileNameActual)) {
                    to = FileUtil.calculatePath(to) + FileUtil.calculateFileName(toFileName);
                }
            }

            // ----------

            if (mightNeedFancyCaseMatching) {
                // The target directory is compared with its on-disk case and renamed to the wanted
                // case when they differ; in simulate mode this is only printed.
                String dir = FileUtil.calculatePath(to);

                String actualDir
                        = BeldaLiaUtil.findFileNameWithCorrectCase(dir);
                if (!actualDir.endsWith(File.separator)) {
                    actualDir += File.separator;
                }

                if (!dir.equals(actualDir)) {
                    BeldaLiaUtil.printAndLog("  Case of directory changed:");
                    BeldaLiaUtil.printAndLog("    From: " + BeldaLiaUtil.pathToDisplayStringHack(actualDir));
                    BeldaLiaUtil.printAndLog("    To:   " + BeldaLiaUtil.pathToDisplayStringHack(dir));

                    if (!SIMULATE) {
                        FileUtil.renameWithCaseChangeFullPath(actualDir, dir, true);
                    }
                }
            }

            // ----- Perform copying of file -----

            if (copy) {
                // In simulate mode nothing is copied and the record is left unchanged, so the next
                // real run sees the same difference.
                if (!SIMULATE) {
                    // The target's old time is saved so it can be put back if the copy fails part
                    // way.
                    boolean toExist = FileUtil.exists(to);
                    long toLastModifiedSave = 0;

                    if (toExist) {
                        toLastModifiedSave = FileUtil.lastModified(to);
                    }

                    boolean copyOver = false;

                    if (FileUtil.exists(to)) {
                        BeldaLiaUtil.overwrite(to, copyOver);
                    }

                    long fileLastModified;

                    // Reverse copies write the target side's time, and fromLastModified is
                    // overwritten so the record stores that time too.
                    if (reverseCopy) {
                        fileLastModified = toLastModified;
                        fromLastModified = toLastModified;
                    } else {
                        fileLastModified = fromLastModified;
                    }

                    // On Linux, a FAT32 or NTFS target can't hold every Linux file name. Names
                    // invalid for Windows, or containing a backslash, abort the run. Example:
                    // "a:b.txt".
                    if (Util.isLinuxOS() &&
                            (toFileSystem == FileUtil.FILE_SYSTEM.FAT32 ||
                                    toFileSystem == FileUtil.FILE_SYSTEM.NTFS) &&
                            (!FileUtil.isWindowsFileNameValid(to.replace("/", "\\")) || to.contains("\\"))) {
                        throw new RuntimeException("File name \"" + to + "\" is not valid as file system is " + toFileSystem);
                    }

                    try {
                        // On failure the old time is restored on an existing target, and the error
                        // is rethrown to end the run through the outer catch.
                        FileUtil.copy(from, to, copyOver);
                    } catch (Exception x) {
                        System.out.println(DateUtil.dateToString(DateUtil.DATE_AND_TIME_FORMAT, new Date(toLastModifiedSave)));
                        System.out.println("destinationExists: " + toExist);

                        if (toExist) {
                            FileUtil.setLastModified(to, toLastModifiedSave);
                        }

                        throw new RuntimeException(x);
                    }

                    // The time is read back after adjustment and compared with the expected time;
                    // only a difference beyond tolerance is reported.
                    BeldaLiaUtil.adjustLastModifiedAfterCopy(from, to);

                    long calculatedLastModifiedAfterCopy = BeldaLiaUtil.lastModified(to);

                    if (fileLastModified != calculatedLastModifiedAfterCopy) {
                        String error = null;

                        if (!BeldaLiaUtil.lastModifiedEqualsWithTolerance
                                (fileLastModified, calculatedLastModifiedAfterCopy)) {
                            error = "Last modified was not copied entirely corret at all";
                        }

                        if (error != null) {
                            BeldaLiaUtil.warn(error, new String[]{
                                    (reverseCopy ? "    to: " : "    from: ") + BeldaLiaUtil.formatDate(fileLastModified),
                                    "    copy: " + BeldaLiaUtil.formatDate(calculatedLastModifiedAfterCopy),
                                    "    diff: " + BeldaLiaUtil.lastModifiedDiffToString(fileLastModified, calculatedLastModifiedAfterCopy)
                            }, to);
                        }
                    }

                    // The extension is looked up without a dot, matching entries such as "sh".
                    String extension = FileUtil.calculateExtension(to, false);

                    // The bit is added only when the source side can't carry it, the target side
                    // can, and the file isn't executable yet.
                    if (AUTO_MARK_EXECUTABLE.contains(extension) && !fromCanBeMarkedAsExecutable && toCanBeMarkedAsExecutable && !FileUtil.getExecutable(to)) {
                        FileUtil.setExecutable(to, true);

                        BeldaLiaUtil.printAndLog("    File marked as executable, because of file extension (\"" + extension + "\")");
                    }
                } else {
                    updateRecord = false;
                }
            }
        }

        // The counter rises for every file that keeps updateRecord, including files that needed no
        // action.
        if (updateRecord) {
            BeldaLiaUtil.increaseNumberOfSynchronizedFiles();

            // Only the time and, on a case change, the name of an existing record are updated; the
            // record is marked changed only when something differs.
            if (fileData != null) {
                if (!BeldaLiaUtil.lastModifiedEqualsWithTolerance(fileData, fromLastModified)) {
                    fileData.setLastModified(fromLastModified);

                    BeldaLiaUtil.markAsChanged();
                }

                if (fileNameCaseHasChanged) {
                    fileDataSet.changeNameOf(fileData, fileName);

                    BeldaLiaUtil.markAsChanged();
                }
            } else {
                // A new record is created with the source time, or with the target's time after a
                // reverse copy.
                fileDataSet.add(new FileData(fileName, new Date(fromLastModified)));

                BeldaLiaUtil.markAsChanged();
            }
        }

        return directoryDisplayed;
    }

    // ---------- Remove old exclude paths ----------

    private static void removeExcludedFileData(FileDataSet fileDataSet, List<String> excludedPathList1,
                                               List<String> excludedPathList2) {
        // Records are removed only outside simulate mode.
        if (SIMULATE) {
            return;
        }

        // With no exclusions on either side there is nothing to remove.
        if ((excludedPathList1 == null || excludedPathList1.size() == 0) &&
                (excludedPathList2 == null || excludedPathList2.size() == 0)) {
            return;
        }

        Iterator<FileData> iterator = fileDataSet.iterator();

        while (iterator.hasNext()) {
            FileData fileData = iterator.next();

            // A record is dropped only when isFileExcluded holds for both sides' lists, so a file
            // excluded on one side alone keeps its record.
            if (BeldaLiaUtil.isFileExcluded(fileData.fileName, excludedPathList1) &&
                    BeldaLiaUtil.isFileExcluded(fileData.fileName, excludedPathList2)) {
                // If we are in non-simulate mode, we can simply just remove the fileData
                iterator.remove();

                BeldaLiaUtil.markAsChanged();
            }
        }
    }

    // ---------- Delete synchronization excluded files ----------

    private static void deleteSynchronizationExcludedFiles(String deleteFromDirectory,
                                                           List<String> syncExcludedFileNames, String deleteDirectory, FileDataSet fileDataSet) {
        // A missing root has nothing to clean.
        if (!FileUtil.exists(deleteFromDirectory)) {
            return;
        }

        // Files skipped earlier in this run, for example by IGNORE, are never offered for
        // deletion.
        syncExcludedFileNames.removeAll(ignoredFiles);

        // All files in this list are excluded

        boolean directoryDisplayed = false;

        for (String fileNameFromDirectory : syncExcludedFileNames) {
            BeldaLiaUtil.checkForStop();

            if (!fileNameFromDirectory.startsWith(deleteFromDirectory)) {
                throw new RuntimeException("!fileName.startsWith(deleteFromPath) " + fileNameFromDirectory + " " + deleteFromDirectory);
            }

            // This is the name of the file relative to the directory
            String deleteFrom = fileNameFromDirectory.substring(deleteFromDirectory.length());

            // An excluded file that still has a record belongs to the synchronized set and is left
            // alone.
            if (fileDataSet.findFileData(deleteFrom) != null) {
                // It is remembered as a file to sync, so just skip this one
                continue;
            }

            if (!directoryDisplayed) {
                directoryDisplayed = true;

                BeldaLiaUtil.printAndLog("Deleting synchronization excluded files in directory " + BeldaLiaUtil.pathToDisplayStringHack(deleteFromDirectory));
            }

            Choice choice = BeldaLiaUtil.warn("File exists", new String[]{
                    "    " + deleteFrom
            }, fileNameFromDirectory, Choice.DELETE);

            // Only an explicit DELETE outside simulate removes the file; every other outcome marks
            // it ignored for the rest of the run.
            if (!SIMULATE && choice == Choice.DELETE) {
                BeldaLiaUtil.delete(fileNameFromDirectory);

                deletedFiles.add(fileNameFromDirectory);
            } else {
                ignoredFiles.add(fileNameFromDirectory);
            }
        }
    }
}
