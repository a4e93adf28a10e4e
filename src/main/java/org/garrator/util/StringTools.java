package org.garrator.util;

/**
 * <p>String helpers shared by GarraTor bundles.</p>
 * 
 */
public final class StringTools {

	/**
	 * <p>The platform's line separator.</p>
	 */
	public static final String NEWLINE = System.lineSeparator();

}
