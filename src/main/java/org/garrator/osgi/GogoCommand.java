package org.garrator.osgi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Defines a <b>Gogo command</b> to be used to annotate methods that are part of the main 
 * bundle class (usually a subclass of {@link GarraTorOsgiBundle}) 
 * for a GarraTor container.</p>
 * Example:
 * <pre>
 * {@code
 * 
 * @GogoCommand("multiply")
 * public double multiplyValues(double val1, double val2) {
 * 	 return val1 * val2;	
 * }
 * 
 * }
 * </pre> 
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GogoCommand {

	/**
	 * <p>The command name to be referred to in outside processes.</p>
	 * 
	 * @return a valid gogo command name
	 */
	String value() default "";
	
}
