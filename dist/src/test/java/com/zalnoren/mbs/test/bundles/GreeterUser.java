package com.zalnoren.mbs.test.bundles;

/** A Declarative Services component of the test bundles: needs a Runnable. */
public class GreeterUser {
	/**
	 * Receives the Runnable the component needs but keeps nothing of it.
	 */
	public void setRunner(Runnable runner) {
	}
}
