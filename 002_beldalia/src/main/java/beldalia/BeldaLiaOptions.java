/*
 * Reads an optional options properties file once and answers lookups from it, giving null or an
 * empty list when the file is absent. Numbered lists come from the keys name.0, name.1 and so on,
 * and the first missing index ends the list. Limit lists are parsed from "limit;path" entries,
 * closed by a catch-all entry taken from the plain key or a default, and cached on first use.
 * getChangeLimit returns the first entry whose path is a prefix of the file name.
 */
package beldalia;

import arcommon.FileUtil;
import arcommon.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BeldaLiaOptions {

	private static BeldaLiaOptions beldaLiaOptions;
	private Properties properties;
	private List<LimitData> deleteLimits;
	private List<LimitData> changeWarnLimits;

	public static class LimitData {
		public String path;
		public int limit;
		public LimitData(String ppath, int plimit) {
			path = ppath;
			limit = plimit;
		}
		@Override
		public String toString() {
			return limit + " for " + path;
		}
	}
	
	/**
	 * Creates the shared instance on the first call; later calls return it without rereading the
	 * file.
	 */
	public static BeldaLiaOptions load() {
		
		if (beldaLiaOptions == null) {
			beldaLiaOptions = new BeldaLiaOptions();
		}
		return beldaLiaOptions;
	}

	public BeldaLiaOptions() {

		if (!FileUtil.exists(BeldaLia.OPTIONS_FILE_NAME)) {
			return;
		}
		properties = FileUtil.loadPropertyFile(BeldaLia.OPTIONS_FILE_NAME, BeldaLia.OPTIONS_FILE_ENCODING);
	}
	
	public String getProperty(String name) {
		if (properties == null) {
			return null;
		}
		
		return properties.getProperty(name);
	}
	
	public List<String> getPropertyList(String name) {
		
		List<String> result = new ArrayList<String>();
		if (properties == null) {
			return result;
		}
	
		// If x.0 and x.1 exist but x.2 does not, the result has two values; if x.0 is missing, the
		// result is empty even when x.1 exists.
		int i = 0;
		while(true) {
			String key = name + "." + i;
			String value = properties.getProperty(key);
			if (value == null) {
				break;
			}
			result.add(value);
			i++;
		}
		return result;
	}

	public List<LimitData> getDeleteLimits() {
		if (deleteLimits == null) {
			deleteLimits = getLimits(BeldaLia.DELETE_WARN_LIMIT_PROPERTY_NAME, BeldaLia.DEFAULT_DELETE_WARN_LIMIT);
		}
		return deleteLimits;
	}
	
	public int getChangeLimit(String fileName) {
		if (changeWarnLimits == null) {
			changeWarnLimits = getLimits(BeldaLia.CHANGE_WARN_LIMIT_PROPERTY_NAME, BeldaLia.DEFAULT_CHANGE_WARN_LIMIT);
		}
		for(LimitData limitData : changeWarnLimits) {
			
			// Path entries are tried in order, and the null-path catch-all that getLimits appends
			// last matches any name. A stored limit of 0 means unlimited.
			if (limitData.path == null || fileName.startsWith(limitData.path)) {
				if (limitData.limit == 0) {
					return Integer.MAX_VALUE;
				}
				return limitData.limit;
			}
		}
		throw new RuntimeException("Internal error");
	}
	
	private List<LimitData> getLimits(String name, int defaultWarnLimit) {

		List<LimitData> limits = new ArrayList<LimitData>();
		List<String> propertyList = getPropertyList(name);
		if (propertyList != null) {
			for(String s : propertyList) {
				// The -1 keeps trailing empty fields, so "5;" gives limit 5 with path "", which is
				// a prefix of every name.
				String[] sa = s.split(";", -1);
				int limit = StringUtil.stringToInt(sa[0]);
				limits.add(new LimitData(sa[1], limit));
			}
		}
		
		// The plain key without an index overrides the default for the catch-all entry.
		int warnLimit = defaultWarnLimit;
		String s = getProperty(name);
		if (s != null) {
			warnLimit = StringUtil.stringToInt(s);
		}
		limits.add(new LimitData(null, warnLimit));
		return limits;
	}
}
