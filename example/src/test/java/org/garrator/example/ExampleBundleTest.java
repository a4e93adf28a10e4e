package org.garrator.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.framework.Felix;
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
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

/**
 * <p>Runs the bundles of target/felix/bundle in an embedded Felix, as the example's start does.</p>
 */
public class ExampleBundleTest {

	private static final String PID = "org.garrator.example";
	private final Map<String, Bundle> bundles = new HashMap<>();
	private final List<LogEntry> log = new CopyOnWriteArrayList<>();
	private Felix felix;
	private BundleContext context;

	@Before
	public void startFelix() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the test shares these API classes with the bundles
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6,org.osgi.service.log;version=1.5");
		config.put("org.osgi.service.log.admin.loglevel", "INFO");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		for (File jar : new File("target/felix/bundle").listFiles()) {
			Bundle bundle = context.installBundle(jar.toURI().toString());
			bundles.put(bundle.getSymbolicName(), bundle);
		}
		for (Bundle bundle : bundles.values()) {
			if (!bundle.getSymbolicName().equals(PID)) {
				bundle.start();
			}
		}
		context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(log::add);
	}

	@After
	public void stopFelix() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}

	@Test
	public void startupRegistersManagedServiceAndShutdownUnregistersIt() throws Exception {
		startExample();
		bundles.get(PID).stop();
		assertNull(managedService());
	}

	@Test
	public void logsThroughLogService() throws Exception {
		startExample();
		await(() -> logged("LogService is attached") && logged("Greeting is Hello"));
		// Felix Log closes its log before its service goes, so the unbind is seen as the example stops
		bundles.get(PID).stop();
		await(() -> logged("LogService is dettached"));
	}

	@Test
	public void startupStoresDefaultsAndUpdatesReachTheRegistration() throws Exception {
		ServiceReference<ManagedService> service = startExample();
		Configuration configuration = context.getService(context.getServiceReference(ConfigurationAdmin.class)).getConfiguration(PID);
		assertEquals("Hello", configuration.getProperties().get("greeting"));
		configuration.update(new Hashtable<>(Map.of("greeting", "Hi")));
		await(() -> "Hi".equals(service.getProperty("greeting")) && PID.equals(service.getProperty(Constants.SERVICE_PID)));
		configuration.update(new Hashtable<>(Map.of("greeting", "")));
		await(() -> log.stream().anyMatch(entry -> entry.getMessage().endsWith("must not be empty")));
		assertEquals("Hi", service.getProperty("greeting"));
		configuration.delete();
		await(() -> "Hello".equals(service.getProperty("greeting")));
		assertNull(service.getProperty(Constants.SERVICE_PID));
	}

	@Test
	public void startupAddsMissingDefaultsToStoredConfiguration() throws Exception {
		Configuration configuration = context.getService(context.getServiceReference(ConfigurationAdmin.class)).getConfiguration(PID, null);
		configuration.update(new Hashtable<>(Map.of("other", "x")));
		startExample();
		assertEquals("Hello", configuration.getProperties().get("greeting"));
		assertEquals("x", configuration.getProperties().get("other"));
		configuration.update(new Hashtable<>(Map.of("greeting", "Hi")));
		bundles.get(PID).stop();
		startExample();
		assertEquals("Hi", configuration.getProperties().get("greeting"));
	}

	private ServiceReference<ManagedService> startExample() throws Exception {
		bundles.get(PID).start();
		await(() -> managedService() != null);
		return managedService();
	}

	private ServiceReference<ManagedService> managedService() throws Exception {
		return context.getServiceReferences(ManagedService.class, "(service.pid=" + PID + ")").stream().findFirst().orElse(null);
	}

	private boolean logged(String message) {
		return log.stream().anyMatch(entry -> message.equals(entry.getMessage()));
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

}
