package com.zalnoren.mbs.test.bundles;

/** A Declarative Services component of the test bundles: provides a Runnable. */
public class Greeter implements Runnable {
	/**
	 * Does nothing when run; the component only provides the Runnable.
	 */
	public void run() {
	}
}
