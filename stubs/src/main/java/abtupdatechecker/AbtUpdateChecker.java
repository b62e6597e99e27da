/*
 * Stand-in written for this project: the update checker library, which can't be had here, and its
 * update server. The newest version is the first line at the address in the system property
 * UpdateCheckUrl (a file: address or a server on this machine); without it nothing is checked.
 */
package abtupdatechecker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AbtUpdateChecker {
	public static AbstractUpdateHandler checkForUpdatesInTUIApplicationInTheBackgroundDelayed() {
		final String url = System.getProperty("UpdateCheckUrl");
		AbstractUpdateHandler updateHandler = new AbstractUpdateHandler() {
			@Override
			protected String readNewestVersion() throws Exception {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
					return reader.readLine();
				}
			}
		};
		if (url != null) {
			updateHandler.startDelayed();
		}
		return updateHandler;
	}
}
