/*
 * Stand-in written for this project: the named thread of the arcommon library, which can't be had
 * here.
 */
package arcommon;

public class MyThread extends Thread {
	public MyThread(String name) {
		super(name);
	}
}
