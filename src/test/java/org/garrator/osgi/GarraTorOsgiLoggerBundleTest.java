package org.garrator.osgi;

import static org.garrator.util.StringTools.NEWLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class GarraTorOsgiLoggerBundleTest {

	@Test
	public void logsToConsoleWithoutLogService() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		System.setOut(new PrintStream(out));
		System.setErr(new PrintStream(err));
		GarraTorOsgiLoggerBundle bundle = new GarraTorOsgiLoggerBundle() {
			public void startup(ComponentContext cc, Map<String, Object> properties) {
			}

			public void shutdown(ComponentContext cc) {
			}
		};
		bundle.debug("checked");
		bundle.error("failed", new IllegalStateException("cause"));
		System.setOut(stdout);
		System.setErr(stderr);
		assertEquals("checked" + NEWLINE + NEWLINE, out.toString());
		assertTrue(err.toString().startsWith("failed" + NEWLINE + IllegalStateException.class.getName() + ": cause"));
	}

}
