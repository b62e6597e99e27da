/*
 * Holds persisted program state: load casts whatever SettingsUtil.load returns, and save hands the
 * write to SettingsUtil. It stores the file data sets and remembered choices in string-keyed maps.
 */
package beldalia;

import arcommon.persistens.ISettings;
import arcommon.persistens.SettingsUtil;

import java.util.HashMap;

public class BeldaLiaSettings implements ISettings {

	public static final int VERSION = 2;
	private static final long serialVersionUID = -5801918234848856716L;
	
	public int version;
	
	public static BeldaLiaSettings load() {
		
		return (BeldaLiaSettings)SettingsUtil.load();
	}
	
	public static void save() {
		SettingsUtil.saveUsingTempFileIfChanged();
	}

	public HashMap<String, FileDataSet> fileDataMap = new HashMap<String, FileDataSet>();
	public HashMap<String, Choice> alwaysPermanentChoice = new HashMap<String, Choice>();
}
