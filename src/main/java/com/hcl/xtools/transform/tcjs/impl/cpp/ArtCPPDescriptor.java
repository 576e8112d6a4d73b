/*
 * Describes the ART-to-C++ transform by subclassing CPPDescriptor: it reports its own id and name
 * and replaces five default values, leaving the rest to the shared defaults.
 */
package com.hcl.xtools.transform.tcjs.impl.cpp;

import java.util.HashMap;
import java.util.Map;

public class ArtCPPDescriptor extends CPPDescriptor {

	public static final String ART_TO_CPP_TRANSFORM_ID = "com.ibm.xtools.umldt.rt.transform.cpp.ArtToCppTransform";
	public static final String ART_TO_CPP_TRANSFORM_NAME = "ART_TO_CPP";

	public ArtCPPDescriptor() {
		super();
	}

	/**
	 * Transform-specific defaults keyed by long property id. They are static, so every instance
	 * shares them, and getDefaultValue reads them before the inherited defaults.
	 */
	static Map<String, Object> artDefaults = new HashMap<>();
	static {

		artDefaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments", "");
		artDefaults.put("com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName", "$(TOP_CAPSULE)$(EXEC_EXT)");
		artDefaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LibraryName", "$(LIB_PFX)$(TCONFIG_NAME)$(LIB_EXT)");
		artDefaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LinkCommand", "$(LINK)");
		artDefaults.put("com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary", "${code_rt_home}/TargetRTS");
		
	}
	
	public String getId() {
		return ART_TO_CPP_TRANSFORM_ID;
	}

	public String getName() {
		return ART_TO_CPP_TRANSFORM_NAME;
	}

	public Object getDefaultValue(String id) {
		// A stored empty string still counts as a value, so CompilationMakeArguments yields ""
		// here rather than the inherited "-s". Only ids with no entry fall through to super.
		Object value=artDefaults.get(id);
		return value!=null?value: super.getDefaultValue(id);
	}


}
