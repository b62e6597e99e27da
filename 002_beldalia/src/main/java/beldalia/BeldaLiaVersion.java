/*
 * Holds the program's fixed version string and build number.
 */
package beldalia;

public class BeldaLiaVersion {
	
	public static final String VERSION = "1.0.4";

	public static final int BUILD = 322;
}
