/*
 * Static facade that hands message binding to the OSGi NLS class, so callers can bind one, two or
 * an array of arguments without importing it.
 */
package com.ibm.xtools.modelcompiler.common.nls;

/**
 * Binds arguments into {0}-style message texts.
 */
public final class NLS {

	/**
	 * Never instantiated; only the static methods are used.
	 */
	private NLS() {
	}

	public static String bind(String message, Object binding) {
		return org.eclipse.osgi.util.NLS.bind(message, binding);
	}

	public static String bind(String message, Object binding1, Object binding2) {
		return org.eclipse.osgi.util.NLS.bind(message, binding1, binding2);
	}

	public static String bind(String message, Object[] bindings) {
		return org.eclipse.osgi.util.NLS.bind(message, bindings);
	}
}
