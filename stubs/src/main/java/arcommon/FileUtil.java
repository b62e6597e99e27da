/*
 * Stand-in written for this project: the file helpers of the arcommon library, which can't be had
 * here. Paths are strings, and a directory path ends with File.separator.
 */
package arcommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class FileUtil {
	private static final String SEPARATOR_PATTERN = Pattern.quote(File.separator);
	private static final Pattern RESERVED_WINDOWS_NAME = Pattern.compile("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?", Pattern.CASE_INSENSITIVE);

	public static enum FILE_SYSTEM {
		UNKNOWN, FAT32, NTFS, EXT, TMPFS, OTHER
	}

	public static class FilterData {
		public String path;
		public String filter;
	}

	public static class DeleteDirectoryData {
		public List<String> filesDeleted = new ArrayList<String>();
		public List<String> directoriesDeleted = new ArrayList<String>();
		public boolean failed;
	}

	public static class LockFile {
		private String path;
		private FileChannel channel;

		private LockFile(String path, FileChannel channel) {
			this.path = path;
			this.channel = channel;
		}

		/**
		 * The file is deleted while it is still locked, so no other run can take a lock on it first
		 */
		public void releaseLockAndDeleteLockFile() {
			new File(path).delete();
			try {
				channel.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// ---------- Tests ----------

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public static long size(String path) {
		return new File(path).length();
	}

	public static long lastModified(String path) {
		return new File(path).lastModified();
	}

	public static void setLastModified(String path, long lastModified) {
		if (!new File(path).setLastModified(lastModified)) {
			throw new RuntimeException("Last modified could not be set for " + path);
		}
	}

	public static boolean getExecutable(String path) {
		return new File(path).canExecute();
	}

	public static void setExecutable(String path, boolean executable) {
		if (!new File(path).setExecutable(executable, false)) {
			throw new RuntimeException("Executable could not be set for " + path);
		}
	}

	/**
	 * A path that does not exist yet is judged by its nearest existing parent
	 */
	public static boolean getWritable(String path) {
		File file = new File(path).getAbsoluteFile();
		while (!file.exists()) {
			file = file.getParentFile();
			if (file == null) {
				return false;
			}
		}
		return Files.isWritable(file.toPath());
	}

	// ---------- Names ----------

	public static String calculatePath(String path) {
		if (isDirectory(path) && !path.endsWith(File.separator)) {
			return path + File.separator;
		}
		return calculatePathNoIO(path);
	}

	public static String calculateFileName(String path) {
		if (isDirectory(path) && !path.endsWith(File.separator)) {
			return "";
		}
		return calculateFileNameNoIO(path);
	}

	public static String calculatePathNoIO(String path) {
		return path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
	}

	public static String calculateFileNameNoIO(String path) {
		return path.substring(path.lastIndexOf(File.separatorChar) + 1);
	}

	public static String calculateFileNameNoExtension(String path) {
		String fileName = calculateFileName(path);
		return fileName.substring(0, fileName.length() - calculateExtension(path).length());
	}

	/**
	 * With the dot: ".txt", or empty
	 */
	public static String calculateExtension(String path) {
		return calculateExtension(path, true);
	}

	public static String calculateExtension(String path, boolean withDot) {
		String fileName = calculateFileName(path);
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex <= 0) {
			return "";
		}
		return fileName.substring(withDot ? dotIndex : dotIndex + 1);
	}

	public static String calculateParentPathFromPath(String directory) {
		return calculatePathNoIO(removeEndSeparator(directory));
	}

	public static String calculateLastDirectoryName(String directory) {
		return calculateFileNameNoIO(removeEndSeparator(directory));
	}

	private static String removeEndSeparator(String path) {
		return path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
	}

	/**
	 * Absolute and normalized, with a trailing separator; links are not resolved
	 */
	public static String calculateAbsolutePath(String path) {
		String absolutePath = calculateAbsoluteFileName(path);
		return absolutePath.endsWith(File.separator) ? absolutePath : absolutePath + File.separator;
	}

	public static String calculateAbsoluteFileName(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize().toString();
	}

	/**
	 * A last element holding '*' or '?' is the filter: "/a/*.txt" gives "/a/" and "*.txt".
	 * Otherwise the filter is "*" and the whole text is the directory.
	 */
	public static FilterData calculateFilter(String pathInLine, boolean isDirectory) {
		FilterData filterData = new FilterData();
		String fileName = calculateFileNameNoIO(pathInLine);
		if (fileName.contains("*") || fileName.contains("?")) {
			filterData.path = calculatePathNoIO(pathInLine);
			filterData.filter = fileName;
		}else {
			filterData.path = isDirectory && !pathInLine.endsWith(File.separator) ? pathInLine + File.separator : pathInLine;
			filterData.filter = "*";
		}
		return filterData;
	}

	// ---------- Listing ----------

	public static List<String> findAllFilesInDirectory(String pathWithOptionalFilter, boolean recursive) {
		return findAllFilesInDirectory(pathWithOptionalFilter, recursive, null);
	}

	/**
	 * Full names of the files whose names match the filter, sorted. Files and folders whose path
	 * relative to the root starts with an excluded entry are skipped.
	 */
	public static List<String> findAllFilesInDirectory(String pathWithOptionalFilter, boolean recursive, List<String> excludedRelativePaths) {
		FilterData filterData = calculateFilter(pathWithOptionalFilter, true);
		return find(filterData.path, filterData.filter, recursive, excludedRelativePaths, true);
	}

	public static List<String> findAllDirectoriesInDirectoryAsList(String directory, boolean recursive) {
		return findAllDirectoriesInDirectoryAsList(directory, recursive, null);
	}

	public static List<String> findAllDirectoriesInDirectoryAsList(String directory, boolean recursive, List<String> excludedRelativePaths) {
		return find(calculateFilter(directory, true).path, "*", recursive, excludedRelativePaths, false);
	}

	private static List<String> find(String root, String filter, boolean recursive, List<String> excludedRelativePaths, boolean files) {
		List<String> result = new ArrayList<String>();
		find(root, root, filter, recursive, excludedRelativePaths, files, result);
		Collections.sort(result);
		return result;
	}

	private static void find(String root, String directory, String filter, boolean recursive, List<String> excludedRelativePaths, boolean files, List<String> result) {
		String[] names = new File(directory).list();
		if (names == null) {
			return;
		}
		for (String name: names) {
			String path = directory + name;
			boolean isDirectory = isDirectory(path);
			if (isDirectory) {
				path += File.separator;
			}
			if (startsWithAny(path.substring(root.length()), excludedRelativePaths)) {
				continue;
			}
			if (isDirectory) {
				if (!files) {
					result.add(path);
				}
				if (recursive) {
					find(root, path, filter, recursive, excludedRelativePaths, files, result);
				}
			}else if (files && StringUtil.doesStringMatchWildcard(name, filter, false)) {
				result.add(path);
			}
		}
	}

	private static boolean startsWithAny(String relativePath, List<String> prefixes) {
		if (prefixes != null) {
			for (String prefix: prefixes) {
				if (relativePath.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	// ---------- Reading and writing ----------

	public static void mkdirs(String path) {
		File file = new File(path);
		if (!file.mkdirs() && !file.isDirectory()) {
			throw new RuntimeException("Directory could not be created: " + path);
		}
	}

	private static void createParentDirectory(String path) {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			mkdirs(parent.getPath());
		}
	}

	public static void writeFile(String path, String text) {
		createParentDirectory(path);
		try {
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeAppendLinesToFile(String path, String line) {
		createParentDirectory(path);
		try {
			Files.write(Paths.get(path), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static List<String> readLinesInFile(String path, String encoding) {
		try {
			return Files.readAllLines(Paths.get(path), Charset.forName(encoding));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String readFirstLineInFile(String path) {
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			return reader.readLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Properties loadPropertyFile(String path, String encoding) {
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(path), encoding)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return properties;
	}

	// ---------- Changing ----------

	public static void copy(String from, String to) {
		copy(from, to, false);
	}

	/**
	 * Keeps the last modified time and creates missing folders. An existing target is refused
	 * unless overwrite is set.
	 */
	public static void copy(String from, String to, boolean overwrite) {
		createParentDirectory(to);
		try {
			if (overwrite) {
				Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			}else {
				Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.COPY_ATTRIBUTES);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A move that creates missing folders and works across file systems
	 */
	public static void rename(String from, String to) {
		createParentDirectory(to);
		try {
			Files.move(Paths.get(from), Paths.get(to));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Goes through an intermediate name when only the letter case differs, so the rename also
	 * works on a case insensitive file system
	 */
	public static boolean renameWithCaseChange(String from, String to, boolean throwExceptionOnFailure) {
		from = removeEndSeparator(from);
		to = removeEndSeparator(to);
		try {
			if (from.equalsIgnoreCase(to)) {
				if (from.equals(to)) {
					return true;
				}
				String intermediate = from + ".case-rename";
				Files.move(Paths.get(from), Paths.get(intermediate));
				from = intermediate;
			}
			Files.move(Paths.get(from), Paths.get(to));
			return true;
		} catch (IOException e) {
			if (throwExceptionOnFailure) {
				throw new RuntimeException(e);
			}
			return false;
		}
	}

	/**
	 * Renames each folder level whose case differs between the two paths
	 */
	public static boolean renameWithCaseChangeFullPath(String fromDirectory, String toDirectory, boolean throwExceptionOnFailure) {
		String[] fromNames = fromDirectory.split(SEPARATOR_PATTERN);
		String[] toNames = toDirectory.split(SEPARATOR_PATTERN);
		String renamed = "";
		for (int i = 0; i < toNames.length; i++) {
			if (!fromNames[i].equals(toNames[i]) && !renameWithCaseChange(renamed + fromNames[i], renamed + toNames[i], throwExceptionOnFailure)) {
				return false;
			}
			renamed += toNames[i] + File.separator;
		}
		return true;
	}

	/**
	 * A file or an empty folder
	 */
	public static void delete(String path) {
		try {
			Files.delete(Paths.get(path));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static DeleteDirectoryData deleteDirectoryTree(String directory, boolean throwExceptionOnFailure) {
		DeleteDirectoryData deleteDirectoryData = new DeleteDirectoryData();
		deleteDirectoryTree(new File(directory), deleteDirectoryData);
		if (deleteDirectoryData.failed && throwExceptionOnFailure) {
			throw new RuntimeException("Directory tree could not be deleted: " + directory);
		}
		return deleteDirectoryData;
	}

	private static void deleteDirectoryTree(File directory, DeleteDirectoryData deleteDirectoryData) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file: files) {
				if (file.isDirectory()) {
					deleteDirectoryTree(file, deleteDirectoryData);
				}else if (file.delete()) {
					deleteDirectoryData.filesDeleted.add(file.getPath());
				}else {
					deleteDirectoryData.failed = true;
				}
			}
		}
		if (directory.delete()) {
			deleteDirectoryData.directoriesDeleted.add(directory.getPath() + File.separator);
		}else {
			deleteDirectoryData.failed = true;
		}
	}

	// ---------- Case and file system ----------

	public static boolean isDirectoryCaseSensitive(String directory) {
		File file = createProbeFile(directory);
		try {
			return !new File(directory, file.getName().toUpperCase()).exists();
		} finally {
			file.delete();
		}
	}

	public static boolean canFilesInDirectoryBeMarkedExecutable(String directory) {
		File file = createProbeFile(directory);
		try {
			return !file.canExecute() && file.setExecutable(true) && file.canExecute();
		} finally {
			file.delete();
		}
	}

	private static File createProbeFile(String directory) {
		try {
			return File.createTempFile("probe", ".tmp", new File(directory));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The path as spelled on disk: each element that is not found as written is matched ignoring
	 * case. Null when an element is not found at all.
	 */
	public static String findFileNameWithCorrectCaseLinux(String path, boolean throwExceptionOnFailure) {
		String[] names = path.split(SEPARATOR_PATTERN);
		if (names.length == 0) {
			return path;
		}
		String result = names[0];
		for (int i = 1; i < names.length; i++) {
			String[] children = new File(result + File.separator).list();
			String found = null;
			for (int c = 0; children != null && c < children.length; c++) {
				if (children[c].equals(names[i])) {
					found = children[c];
					break;
				}
				if (children[c].equalsIgnoreCase(names[i])) {
					found = children[c];
				}
			}
			if (found == null) {
				if (throwExceptionOnFailure) {
					throw new RuntimeException("\"" + names[i] + "\" was not found in " + result + File.separator);
				}
				return null;
			}
			result += File.separator + found;
		}
		return path.endsWith(File.separator) ? result + File.separator : result;
	}

	public static String findFileNameWithCorrectCase(String path) {
		String result = findFileNameWithCorrectCaseLinux(path, false);
		return result == null ? path : result;
	}

	/**
	 * Read from the mount table: the type of the longest mount point that holds the path
	 */
	public static FILE_SYSTEM calculateFileSystemType(String path) {
		String absolutePath = calculateAbsolutePath(path);
		String mountPoint = "";
		String type = null;
		try {
			for (String line: Files.readAllLines(Paths.get("/proc/mounts"))) {
				String[] fields = line.split(" ");
				if (fields.length < 3) {
					continue;
				}
				String directory = calculateAbsolutePath(decodeMountField(fields[1]));
				if (absolutePath.startsWith(directory) && directory.length() >= mountPoint.length()) {
					mountPoint = directory;
					type = fields[2];
				}
			}
		} catch (IOException e) {
			return FILE_SYSTEM.UNKNOWN;
		}
		if (type == null) {
			return FILE_SYSTEM.UNKNOWN;
		}
		if (type.matches("vfat|msdos|exfat")) {
			return FILE_SYSTEM.FAT32;
		}
		if (type.matches("ntfs|ntfs3|fuseblk")) {
			return FILE_SYSTEM.NTFS;
		}
		if (type.matches("ext[234]")) {
			return FILE_SYSTEM.EXT;
		}
		return type.equals("tmpfs") ? FILE_SYSTEM.TMPFS : FILE_SYSTEM.OTHER;
	}

	/**
	 * The mount table writes a space, tab, newline and backslash as a backslash and three octal
	 * digits
	 */
	private static String decodeMountField(String field) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < field.length(); i++) {
			if (field.charAt(i) == '\\' && i + 3 < field.length() && field.substring(i + 1, i + 4).matches("[0-7]{3}")) {
				result.append((char)Integer.parseInt(field.substring(i + 1, i + 4), 8));
				i += 3;
			}else {
				result.append(field.charAt(i));
			}
		}
		return result.toString();
	}

	// ---------- Validity ----------

	public static boolean isPathValid(String path) {
		return isFileNameValid(path);
	}

	public static boolean isFileNameValid(String path) {
		if (Util.isWindowsOS()) {
			return isWindowsFileNameValid(path);
		}
		return path.indexOf('\0') == -1;
	}

	/**
	 * No <>:"|?* or control characters in any name, and no reserved name such as CON
	 */
	public static boolean isWindowsFileNameValid(String path) {
		String[] names = path.split("[\\\\/]");
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (i == 0 && name.matches("[A-Za-z]:")) {
				continue;
			}
			if (RESERVED_WINDOWS_NAME.matcher(name).matches()) {
				return false;
			}
			for (char c: name.toCharArray()) {
				if (c < 32 || "<>:\"|?*".indexOf(c) != -1) {
					return false;
				}
			}
		}
		return true;
	}

	// ---------- Lock ----------

	/**
	 * Holds an operating system lock on the file. Null when another process holds it; a file left
	 * behind by a run that was killed does not block.
	 */
	public static LockFile createLockFile(String path, boolean throwExceptionOnFailure) {
		createParentDirectory(path);
		try {
			FileChannel channel = FileChannel.open(Paths.get(path), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock lock = channel.tryLock();
			if (lock == null) {
				channel.close();
				if (throwExceptionOnFailure) {
					throw new RuntimeException("The file is locked by another process: " + path);
				}
				return null;
			}
			return new LockFile(path, channel);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
