package org.garrator.osgi;

import java.util.Map;

import org.osgi.service.component.ComponentContext;

/**
 * <p>This is the base abstract class to be used for extensions that are activated
 * as OSGi bundles into/on a GarraTor OSGi container.</p>
 * 
 */
public abstract class GarraTorOsgiBundle {

	/**
	 * <p>Starts this bundle.</p>
	 * @param cc the component context
	 * @param properties the component properties
	 */
	public abstract void startup(ComponentContext cc, Map<String, Object> properties);

	/**
	 * <p>Shuts this bundle down.</p>
	 * 
	 * @param cc the component context
	 */
	public abstract void shutdown(ComponentContext cc);
	
}
