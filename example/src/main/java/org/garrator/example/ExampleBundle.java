/*
 * Keeps one greeting under the PID org.garrator.example, seeded with "Hello" and checked each time
 * properties arrive, and offers three shell commands: one multiplies two numbers, one greets a
 * name with the stored text, and one writes a new greeting back into the configuration.
 */
package org.garrator.example;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.garrator.osgi.GarraTorOsgiCmBundle;
import org.garrator.osgi.GogoCommand;
import org.osgi.service.cm.ConfigurationException;

/**
 * <p>An example bundle that keeps a greeting in the Configuration Admin service.</p>
 * 
 */
public class ExampleBundle extends GarraTorOsgiCmBundle {

	private String greeting;

	@Override
	protected Dictionary<String, Object> getDefaults() {
		Dictionary<String, Object> defaults = new Hashtable<>();
		defaults.put("greeting", "Hello");
		return defaults;
	}

	@Override
	protected String getServicePid() {
		return "org.garrator.example";
	}

	@Override
	protected void configurationUpdated(Dictionary<String, ?> properties) throws ConfigurationException {
		String value = (String) properties.get("greeting");
		// A missing or empty greeting throws before the assignment, so the last accepted greeting
		// stays in effect; a value that is not a String fails earlier, at the cast.
		if (value == null || value.isEmpty()) {
			throw new ConfigurationException("greeting", "must not be empty");
		}
		greeting = value;
		info("Greeting is " + greeting);
	}

	@GogoCommand("multiply")
	public double multiplyValues(double val1, double val2) {
		return val1 * val2;
	}

	@GogoCommand("greet")
	public String greet(String name) {
		return greeting + ", " + name;
	}

	@GogoCommand("greeting")
	public void greeting(String greeting) throws IOException {
		// Only the greeting key is replaced, and the whole dictionary is written back, so other
		// stored keys are kept.
		Dictionary<String, Object> properties = configuration.getProperties();
		properties.put("greeting", greeting);
		configuration.update(properties);
	}

}
