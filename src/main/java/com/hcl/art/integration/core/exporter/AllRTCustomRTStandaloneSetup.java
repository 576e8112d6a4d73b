/*
 * Standalone setup whose injector is built from the custom command-line module, so serialization
 * uses the custom cross-reference serializer.
 */
package com.hcl.art.integration.core.exporter;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hcl.rtistic.art.AllRTStandaloneSetup;

public class AllRTCustomRTStandaloneSetup extends AllRTStandaloneSetup {
	@Override
	public Injector createInjector() {
		return Guice.createInjector(new AllRTCustomRTCmdLineModule());
	}
}
