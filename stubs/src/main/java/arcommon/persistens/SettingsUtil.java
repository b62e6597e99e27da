/*
 * Stand-in written for this project: the settings storage of the arcommon library, which can't be
 * had here. The XML work is handed on to XStream.
 */
package arcommon.persistens;

import arcommon.FileUtil;
import arcommon.xml.XmlDeserializerMapper;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class SettingsUtil {
	private static String settingsFileName;
	private static Class<? extends ISettings> defaultSettingsClass;
	private static ISettings settings;
	private static XStream xStream;

	public static void setSettingsFileName(String fileName) {
		settingsFileName = fileName;
	}

	public static String getSettingsFileName() {
		return settingsFileName;
	}

	public static void setDefaultSettingsClass(Class<? extends ISettings> settingsClass) {
		defaultSettingsClass = settingsClass;
	}

	private static XStream getXStream() {
		if (xStream == null) {
			xStream = XmlDeserializerMapper.createXStream(defaultSettingsClass);
		}
		return xStream;
	}

	/**
	 * Cached: read from the settings file once, or the default class when there is no file
	 */
	public static synchronized ISettings load() {
		if (settings != null) {
			return settings;
		}
		try {
			if (FileUtil.exists(settingsFileName)) {
				settings = (ISettings)getXStream().fromXML(new File(settingsFileName));
			}else {
				settings = defaultSettingsClass.newInstance();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return settings;
	}

	/**
	 * Writes to a temporary file that is moved over the settings file, only when the XML differs
	 * from the file
	 */
	public static synchronized void saveUsingTempFileIfChanged() {
		String xml = getXStream().toXML(load());
		try {
			if (FileUtil.exists(settingsFileName) && new String(Files.readAllBytes(Paths.get(settingsFileName)), StandardCharsets.UTF_8).equals(xml)) {
				return;
			}
			String tempFileName = settingsFileName + ".tmp";
			FileUtil.writeFile(tempFileName, xml);
			Files.move(Paths.get(tempFileName), Paths.get(settingsFileName), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
