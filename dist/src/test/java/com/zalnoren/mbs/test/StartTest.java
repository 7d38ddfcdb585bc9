/*
 * Checks that the framework started by Platform has the commands bundle active and, once the log
 * group appears, that help describes it.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class StartTest {
	@Test
	public void startsTheCommandsBundleWithTheLogGroup() throws Exception {
		assertEquals(Bundle.ACTIVE, Platform.bundle("com.zalnoren.mbs.impl.services.commands").getState());
		Platform.awaitGroup("log");
		assertTrue(Platform.run("help").contains("log - Holds the Log Service commands"));
	}
}
