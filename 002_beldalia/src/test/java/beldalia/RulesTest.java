/*
 * Unit tests of rules the synchronizer relies on, run in this JVM without a child process. They
 * cover the order of the split operators, FileDataSet lookups through renames, removals and clear,
 * the modification-time tolerance, exclude patterns, and delete-limit thresholds.
 */
package beldalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The rules that the synchronizer rests on
 */
public class RulesTest {
	@Test
	public void eachOperatorIsTheFirstThatSplitsItsLine() {
		// For each operator the line "/a/<op>/b/" is built, and SPLIT_OPERATORS is scanned in
		// order. The first operator that splits the line into exactly two parts must be the
		// operator itself. Otherwise an earlier operator whose text occurs inside a later one
		// would split that later operator's lines wrongly.
		for (Operator operator: Operator.SPLIT_OPERATORS) {
			String line = "/a/" + operator.operator + "/b/";
			for (Operator first: Operator.SPLIT_OPERATORS) {
				// split takes the operator as a regular expression, and the limit -1 keeps
				// trailing empty parts, so the count reflects every occurrence.
				if (line.split(first.operator, -1).length == 2) {
					assertSame(line, operator, first);
					break;
				}
			}
		}
	}

	@Test
	public void fileDataSetIndexesFollowRenamesAndRemovals() {
		FileDataSet fileDataSet = new FileDataSet();
		FileData fileData = new FileData("dir/a.txt", new Date(0));
		fileDataSet.add(fileData);
		assertSame(fileData, fileDataSet.findFileData("dir/a.txt"));
		assertSame(fileData, fileDataSet.findFileDataIgnoreCase("DIR/A.TXT"));

		// Renaming must move the exact-name index: the old name is no longer found, and the new
		// one is.
		fileDataSet.changeNameOf(fileData, "dir/A.txt");
		assertNull(fileDataSet.findFileData("dir/a.txt"));
		assertSame(fileData, fileDataSet.findFileData("dir/A.txt"));

		// changePath replaces the leading folder "dir/" with "Dir/" in stored names, and the index
		// must follow.
		fileDataSet.changePath("dir/", "Dir/");
		assertSame(fileData, fileDataSet.findFileData("Dir/A.txt"));
		assertNull(fileDataSet.findFileData("dir/A.txt"));

		// Removing through the iterator must also drop the entry from both the exact and the
		// case-ignoring index.
		Iterator<FileData> iterator = fileDataSet.iterator();
		iterator.next();
		iterator.remove();
		assertNull(fileDataSet.findFileData("Dir/A.txt"));
		assertNull(fileDataSet.findFileDataIgnoreCase("dir/a.txt"));

		// Adding the entry again must restore both lookups, and clear must empty both.
		fileDataSet.add(fileData);
		assertSame(fileData, fileDataSet.findFileData("Dir/A.txt"));
		assertSame(fileData, fileDataSet.findFileDataIgnoreCase("dir/a.txt"));
		fileDataSet.clear();
		assertNull(fileDataSet.findFileData("Dir/A.txt"));
		assertNull(fileDataSet.findFileDataIgnoreCase("dir/a.txt"));
	}

	@Test
	public void timesWithinToleranceAreEqualAndOnlyLaterTimesAreChanges() {
		// A difference of 1999 ms counts as equal and 2000 ms does not, so the tolerance is below
		// two seconds.
		assertTrue(BeldaLiaUtil.lastModifiedEqualsWithTolerance(10000, 11999));
		assertFalse(BeldaLiaUtil.lastModifiedEqualsWithTolerance(10000, 12000));
		FileData fileData = new FileData("a.txt", new Date(10000));
		// Unlike the tolerance check, any later time counts as a change: 10001 against 10000 is
		// true, and an equal time is false.
		assertTrue(fileData.changedAfterSynchronization(10001));
		assertFalse(fileData.changedAfterSynchronization(10000));
	}

	@Test
	public void excludeEntriesArePrefixesOrStarPatterns() {
		// "skip/" matches only at the start of the path, so "keep/skip/x.txt" stays. "*.tmp"
		// matches in any subfolder. "?" is not a wildcard, so "a?c.txt" does not match "abc.txt".
		// A null list excludes nothing.
		List<String> excluded = Arrays.asList("skip/", "*.tmp", "a?c.txt");
		assertTrue(BeldaLiaUtil.isFileExcluded("skip/x.txt", excluded));
		assertTrue(BeldaLiaUtil.isFileExcluded("deep/x.tmp", excluded));
		assertFalse(BeldaLiaUtil.isFileExcluded("keep/skip/x.txt", excluded));
		assertFalse(BeldaLiaUtil.isFileExcluded("abc.txt", excluded));
		assertFalse(BeldaLiaUtil.isFileExcluded("x.tmp", null));
	}

	@Test
	public void deleteLimitWarnsAtEachMultipleOfTheFirstMatchingLimit() {
		// The first LimitData whose path starts the deleted file's path decides, and a null path
		// matches any path. DeleteData counts across calls, so the order of calls matters. For
		// /docs/ with limit 2, the first call gives -1 and the second gives 2. The null entry with
		// limit 3 gives 3 on the third /other/ call. /photos/ with limit 0 never warns.
		List<BeldaLiaUtil.DeleteData> deleteData = Arrays.asList(
				new BeldaLiaUtil.DeleteData(new BeldaLiaOptions.LimitData("/photos/", 0)),
				new BeldaLiaUtil.DeleteData(new BeldaLiaOptions.LimitData("/docs/", 2)),
				new BeldaLiaUtil.DeleteData(new BeldaLiaOptions.LimitData(null, 3)));
		assertEquals(-1, BeldaLiaUtil.deleteLimit(deleteData, "/photos/1"));
		assertEquals(-1, BeldaLiaUtil.deleteLimit(deleteData, "/docs/1"));
		assertEquals(2, BeldaLiaUtil.deleteLimit(deleteData, "/docs/2"));
		assertEquals(-1, BeldaLiaUtil.deleteLimit(deleteData, "/other/1"));
		assertEquals(-1, BeldaLiaUtil.deleteLimit(deleteData, "/other/2"));
		assertEquals(3, BeldaLiaUtil.deleteLimit(deleteData, "/other/3"));
	}
}
