package org.garrator.osgi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.service.command.CommandProcessor;
import org.apache.felix.service.command.Function;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * <p>This is the base abstract class to be used for extensions that are activated
 * as OSGi bundles into/on a GarraTor OSGi container.</p>
 * 
 */
public abstract class GarraTorOsgiBundle {

	private final List<ServiceRegistration<?>> commandRegistrations = new ArrayList<>();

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

	/**
	 * <p>Registers each public method annotated with {@link GogoCommand} as a Gogo command
	 * in the scope "garrator", converting each shell argument to the parameter's type.</p>
	 * 
	 * @param context the bundle context to register the commands with
	 */
	protected void registerCommands(BundleContext context) {
		for (Method method : getClass().getMethods()) {
			GogoCommand command = method.getAnnotation(GogoCommand.class);
			if (command != null) {
				Class<?>[] types = method.getParameterTypes();
				Function function = (session, arguments) -> {
					Object[] values = arguments.toArray();
					for (int i = 0; i < values.length; i++) {
						values[i] = session.convert(types[i], values[i]);
					}
					return method.invoke(this, values);
				};
				String name = command.value().isEmpty() ? method.getName() : command.value();
				commandRegistrations.add(context.registerService(Function.class, function, FrameworkUtil.asDictionary(
						Map.of(CommandProcessor.COMMAND_SCOPE, "garrator", CommandProcessor.COMMAND_FUNCTION, name))));
			}
		}
	}

	/**
	 * <p>Unregisters the commands that {@link #registerCommands(BundleContext)} registered.</p>
	 */
	protected void unregisterCommands() {
		commandRegistrations.forEach(ServiceRegistration::unregister);
		commandRegistrations.clear();
	}
	
}
