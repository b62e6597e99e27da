/*
 * Stand-in written for this project: the settings type of the arcommon library, which can't be had
 * here.
 */
package arcommon.persistens;

import java.io.Serializable;

public interface ISettings extends Serializable {
}
