/*
 * Checks which calls a Logger at level 4 keeps in its toString text: info and error lines stay,
 * verbose and debug lines are dropped, and performance lines always stay.
 */
package com.sap.mobile.lib.supportability;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void keepsMessagesAtOrAboveItsLevelAndAllPerformanceMessages() {
		Logger logger = new Logger();
		logger.logToAndroid(true);
		logger.setLogLevel(4);
		logger.v("T", "verbose");
		logger.d("T", "debug");
		logger.i("T", "info");
		// The error line appends the bracketed method name and the exception's toString.
		logger.e("T", "failed", new IllegalStateException("x"), "run()");
		logger.p("T", "RR-Readings:5;");

		assertEquals("I/T: info\nE/T: failed [run()]: java.lang.IllegalStateException: x\nP/T: RR-Readings:5;\n",
				logger.toString());
	}
}
