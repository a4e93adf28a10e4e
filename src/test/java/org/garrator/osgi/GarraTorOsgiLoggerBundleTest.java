/*
 * Checks that a GarraTorOsgiLoggerBundle with no log service attached writes to standard output.
 * With System.out swapped for an in-memory stream, a debug call with an exception must print the
 * message, a newline and then the exception's class and message, while an error call must print
 * nothing.
 */
package org.garrator.osgi;

import static org.garrator.util.StringTools.NEWLINE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class GarraTorOsgiLoggerBundleTest {

	@Test
	public void logsToConsoleWithoutLogService() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		// The empty startup and shutdown let the bundle run with no framework.
		GarraTorOsgiLoggerBundle bundle = new GarraTorOsgiLoggerBundle() {
			public void startup(ComponentContext cc, Map<String, Object> properties) {
			}

			public void shutdown(ComponentContext cc) {
			}
		};
		bundle.debug("checked", new IllegalStateException("cause"));
		bundle.error("failed");
		// Standard output is restored before the asserts, so a failure still prints normally.
		System.setOut(stdout);
		assertTrue(out.toString().startsWith("checked" + NEWLINE + IllegalStateException.class.getName() + ": cause"));
		assertFalse(out.toString().contains("failed"));
	}

}
