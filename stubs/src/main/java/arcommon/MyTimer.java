/*
 * Stand-in written for this project: the shared timer of the arcommon library, which can't be had
 * here.
 */
package arcommon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

public class MyTimer {
	private static Map<ActionListener, Timer> timers = Collections.synchronizedMap(new HashMap<ActionListener, Timer>());

	/**
	 * Calls the listener every ms milliseconds on the Swing event thread until it is removed
	 */
	public static void addActionListener(int ms, final ActionListener actionListener) {
		Timer timer = new Timer(ms, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// An event already queued when the listener was removed is dropped
				if (timers.containsKey(actionListener)) {
					actionListener.actionPerformed(event);
				}
			}
		});
		timers.put(actionListener, timer);
		timer.start();
	}

	public static void removeActionListener(ActionListener actionListener) {
		Timer timer = timers.remove(actionListener);
		if (timer != null) {
			timer.stop();
		}
	}
}
