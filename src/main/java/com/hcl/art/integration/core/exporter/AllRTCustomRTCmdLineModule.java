/*
 * Guice module that keeps the inherited Art language bindings and binds the cross-reference
 * serializer to the custom name-writing one.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.rtistic.art.AllRTCmdLineModule;

import org.eclipse.xtext.serializer.tokens.ICrossReferenceSerializer;

public class AllRTCustomRTCmdLineModule extends AllRTCmdLineModule {

	public Class<? extends ICrossReferenceSerializer> bindICrossReferenceSerializer() {
		return AllRTCustomCrossReferenceSerializer.class;
	}
	
}
