package org.garrator.osgi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;

/**
 * <p>Subclasses of this class are considered OSGi bundles for a GarraTor container
 * that use the Java ConfigurationAdmin OSGi service.</p>
 * 
 * 
 */
public abstract class GarraTorOsgiCmBundle extends GarraTorOsgiLoggerBundle implements ManagedService {

	private ServiceRegistration<?> managedServiceRegistration = null;
	private ConfigurationAdmin configAdmin = null;
	protected Configuration configuration = null;

	/**
	 * <p>A subclass used to configure the component with accurate default values</p>
	 * 
	 * @return a non-<code>null</code> Dictionary object containing default values for configurable attributes
	 */
	protected abstract Dictionary<String,Object> getDefaults();
	
	
	/**
	 * <p>Returns the service PID that the currently active service will be registered for in the OSGi registry.</p>
	 * @return the service PID
	 */
	protected abstract String getServicePid();
	
	@Override
	public void startup(ComponentContext cc, Map<String, Object> properties) {
		try {
			Dictionary<String,Object> defaults = getDefaults();
			
			// The PID is added to the defaults so the ManagedService registration below carries
			// it; Configuration Admin uses that property to route updates to this service.
			if (defaults.get(Constants.SERVICE_PID) == null) {
				defaults.put(Constants.SERVICE_PID, getServicePid());
			}
			
			// configAdmin must have been supplied through addConfigurationAdmin before startup
			// runs.
			configuration = configAdmin.getConfiguration(getServicePid());
			Dictionary<String,Object> configProperties = configuration.getProperties();
			// Null properties mean no configuration exists yet for this PID, so the defaults, PID
			// included, become the first stored configuration.
			if (configProperties != null) {
				// add missing default values to the existing configuration
				Enumeration<String> defaultKeys = defaults.keys();
				while (defaultKeys.hasMoreElements()) {
					String key = defaultKeys.nextElement();
					// Only keys absent from the stored configuration are filled in, so stored
					// values are never replaced by defaults; the PID key is skipped.
					if (Constants.SERVICE_PID.compareTo(key) != 0 && configProperties.get(key) == null) {
						configProperties.put(key, defaults.get(key));
					}
				}
				
				configuration.update(configProperties);
			} else {
				configuration.update(defaults);
			}
			
			this.managedServiceRegistration = cc.getBundleContext().registerService(ManagedService.class, this, defaults);
			registerCommands(cc.getBundleContext());
		} catch(IOException e) {
			throw new RuntimeException("Error while regsiter commands", e);
		}
	}
	
	@Override
	public void shutdown(ComponentContext cc) {
		unregisterCommands();
		configuration = null;
		if (this.managedServiceRegistration != null) {
			this.managedServiceRegistration.unregister();
			this.managedServiceRegistration = null;
		}
	}
	
	protected abstract void configurationUpdated(Dictionary<String, ?> properties) throws ConfigurationException;
	
	@SuppressWarnings("unchecked")
	@Override
	public final void updated(Dictionary<String, ?> props)
			throws ConfigurationException {
		// A null dictionary means the configuration was deleted or never existed, so the
		// registration reverts to the defaults.
		if (props == null) {
			if (this.managedServiceRegistration != null) {
				Dictionary<String,Object> defaults = getDefaults();
				defaults.put(Constants.SERVICE_PID, getServicePid());
				this.managedServiceRegistration.setProperties(defaults);
			}
		} else {
			// The subclass sees the properties before the PID is added; if it throws
			// ConfigurationException, the registration properties stay unchanged.
			configurationUpdated(props);
	
			if (props.get(Constants.SERVICE_PID) == null) {
				((Dictionary<String, Object>) props).put(Constants.SERVICE_PID, getServicePid());
			}
			
			if (this.managedServiceRegistration != null) {
				this.managedServiceRegistration.setProperties(props);
			}
		}
	}
	
	public void addConfigurationAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}
	
	public void removeConfigurationAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

}
