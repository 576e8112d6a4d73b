package com.hcl.art.integration.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of the Art integration bundle. Outside OSGi it is never started and the context stays null.
 */
public class Activator implements BundleActivator {

	/**
	 * Set by start and reset by stop, so getContext returns null before start and after stop.
	 */
	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		Activator.context = null;
	}
}
