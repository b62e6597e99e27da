/*
 * Stand-in written for this project: the class name mapping of the arcommon library, which can't
 * be had here. It builds the XStream instance that reads and writes the settings.
 */
package arcommon.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.HashMap;
import java.util.Map;

public class XmlDeserializerMapper {
	private static Map<String, Class<?>> classMappings = new HashMap<String, Class<?>>();

	/**
	 * XML naming the old class name loads as the given class
	 */
	public static void addClassMapping(String oldName, Class<?> newClass) {
		classMappings.put(oldName, newClass);
	}

	/**
	 * Only the given class's package and arcommon's own types are allowed beside XStream's
	 * standard types
	 */
	public static XStream createXStream(Class<?> settingsClass) {
		XStream xStream = new XStream() {
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@SuppressWarnings("rawtypes")
					@Override
					public Class realClass(String elementName) {
						Class<?> mappedClass = classMappings.get(elementName);
						return mappedClass != null ? mappedClass : super.realClass(elementName);
					}
				};
			}
		};
		xStream.allowTypesByWildcard(new String[] {settingsClass.getPackage().getName() + ".**", "arcommon.**"});
		return xStream;
	}
}
