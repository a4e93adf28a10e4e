/*
 * Boots an embedded Felix framework whose cache is cleaned on first init. It installs every jar in
 * target/felix/bundle, remembers the one whose symbolic name equals the PID, then starts all
 * bundles. Each test drives that running bundle through Configuration Admin, the Gogo shell and
 * the log reader, and polls with await wherever the effect can arrive after the triggering call
 * returns. The framework is stopped after every test.
 */
package org.garrator.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.felix.framework.Felix;
import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.CommandSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.log.LogReaderService;

public class ExampleBundleTest {

	private static final String PID = "org.garrator.example";
	private Felix felix;
	private BundleContext context;
	private Bundle example;

	@Before
	public void startFelix() throws Exception {
		// The extra system packages export the cm, log and command APIs from the classpath, so the
		// test and the bundles share these interfaces; the INFO level lets messages such as
		// "Greeting is Hello" reach the log reader.
		felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache",
				Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit",
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6,org.osgi.service.log;version=1.5,org.apache.felix.service.command;version=1.0",
				"org.osgi.service.log.admin.loglevel", "INFO", "org.apache.felix.log.maxSize", "-1"));
		felix.start();
		context = felix.getBundleContext();
		File[] jars = new File("target/felix/bundle").listFiles();
		// The order of listFiles is unspecified, so sorting fixes the install order; if the
		// directory is missing, listFiles returns null and the sort throws.
		Arrays.sort(jars);
		for (File jar : jars) {
			Bundle bundle = context.installBundle(jar.toURI().toString());
			// Non-matching jars keep the earlier match, so example stays null if no jar carries
			// the PID.
			example = PID.equals(bundle.getSymbolicName()) ? bundle : example;
		}
		// Starting only after every jar is installed lets dependencies between the bundles
		// resolve.
		for (Bundle bundle : context.getBundles()) {
			bundle.start();
		}
	}

	@After
	public void stopFelix() throws Exception {
		felix.stop();
		// Waits at most 10 seconds for the shutdown to finish.
		felix.waitForStop(10000);
	}

	@Test
	public void logsThroughLogService() throws Exception {
		await(() -> logged("LogService is attached") && logged("Greeting is Hello"));
		// Felix Log closes before its service goes, so the unbind is seen as the example stops
		example.stop();
		assertTrue(logged("LogService is dettached"));
	}

	@Test
	public void startupStoresDefaultsAndUpdatesReachTheRegistration() throws Exception {
		ServiceReference<?> service = managedService();
		Configuration configuration = service(ConfigurationAdmin.class).getConfiguration(PID);
		assertEquals("Hello", configuration.getProperties().get("greeting"));
		configuration.update(new Hashtable<>(Map.of("greeting", "Hi")));
		// The registration must carry both the new greeting and its service.pid.
		await(() -> "Hi".equals(service.getProperty("greeting")) && PID.equals(service.getProperty(Constants.SERVICE_PID)));
		// The empty greeting is rejected, so the test waits for the logged problem and then checks
		// that the registration still shows "Hi".
		configuration.update(new Hashtable<>(Map.of("greeting", "")));
		await(() -> logged("caused a problem: must not be empty"));
		assertEquals("Hi", service.getProperty("greeting"));
		// Once the configuration is deleted, the registration falls back to the default "Hello".
		configuration.delete();
		await(() -> "Hello".equals(service.getProperty("greeting")));
		assertEquals(PID, service.getProperty(Constants.SERVICE_PID));
	}

	@Test
	public void startupAddsMissingDefaultsButKeepsStoredValues() throws Exception {
		Configuration configuration = service(ConfigurationAdmin.class).getConfiguration(PID);
		example.stop();
		// Stores properties without a greeting while the bundle is stopped, so the restart must
		// add the default and still keep "other".
		configuration.update(new Hashtable<>(Map.of("other", "x")));
		example.start();
		assertEquals("Hello", configuration.getProperties().get("greeting"));
		assertEquals("x", configuration.getProperties().get("other"));
		example.stop();
		// A stored greeting must survive the restart rather than be replaced by the default.
		configuration.update(new Hashtable<>(Map.of("greeting", "Hi")));
		example.start();
		assertEquals("Hi", configuration.getProperties().get("greeting"));
	}

	@Test
	public void startupRegistersServiceAndCommandsAndShutdownUnregistersThem() throws Exception {
		CommandSession session = service(CommandProcessor.class).createSession(System.in, System.out, System.err);
		assertEquals(12.0, session.execute("multiply 3 4"));
		await(() -> "Hello, World".equals(session.execute("greet World")));
		// A non-numeric argument makes execute throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> session.execute("multiply 3 x"));
		assertTrue(managedService() != null);
		// the component is deactivated while its bundle stays active
		context.getServiceReference(ConfigurationAdmin.class).getBundle().stop();
		// After Configuration Admin stops, the ManagedService and the shell commands are both
		// gone.
		assertNull(managedService());
		assertThrows(IllegalArgumentException.class, () -> session.execute("multiply 3 4"));
	}

	private ServiceReference<?> managedService() throws Exception {
		// Returns null when no ManagedService has this PID.
		return context.getServiceReferences(ManagedService.class, "(service.pid=" + PID + ")").stream().findFirst().orElse(null);
	}

	private <T> T service(Class<T> type) {
		return context.getService(context.getServiceReference(type));
	}

	private boolean logged(String message) {
		// Matches by suffix, so a message with any prefix still counts.
		return Collections.list(service(LogReaderService.class).getLog()).stream().anyMatch(entry -> entry.getMessage().endsWith(message));
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times, 50 ms apart (about 5 seconds), then checks once more so a timeout
		// fails through assertTrue.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

}
