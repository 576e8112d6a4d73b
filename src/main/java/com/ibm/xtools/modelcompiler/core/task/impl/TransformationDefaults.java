/*
 * Holds one static map of default transformation property values, shared by every caller and every
 * instance. ModelBuildTask.getProperty reads it through getDefaultValue as its last fallback. The
 * instance get and set methods, used through CPPDescriptor.DefaultValueAccessor, read and write
 * the same map, so set and clean change the defaults for the whole process.
 */
package com.ibm.xtools.modelcompiler.core.task.impl;

import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.transform.tcjs.impl.cpp.CPPDescriptor;

import java.util.HashMap;
import java.util.Map;

public final class TransformationDefaults implements CPPDescriptor.DefaultValueAccessor {

	/**
	 * Filled once by the static initializer. After clean, entries come back only through set.
	 */
	final static 	Map<String, Object>	defaults = new HashMap<>();

	static {
		defaults.put("com.ibm.xtools.umldt.rt.transform.Language", "C++"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.UnitName", "UnitName"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.GenerateClassInclusions", Boolean.TRUE); //$NON-NLS-1$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.BodyExtension", "cpp"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.HeaderExtension", "h"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.TargetConfigurationName", "default"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompileIndividually", Boolean.TRUE); //$NON-NLS-1$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand", "$(CC)"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments", "-s"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeCommand", "$defaultMakeCommand"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.BuildLibraryCommand", "$(AR_CMD)"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LinkCommand", "$(LD)"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary", "${RSA_RT_HOME}/C++/TargetRTS"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName", "executable$(EXEC_EXT)"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.LibraryName", "library$(LIB_EXT)"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.UseGenericToolChain", Boolean.TRUE); //$NON-NLS-1$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.TestContainerName", "TestContainer"); //$NON-NLS-1$ //$NON-NLS-2$
		defaults.put("com.ibm.xtools.umldt.rt.transform.cpp.TestsRunnerName", "TestsRunner"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static Object getDefaultValue(String property) {
		return defaults.get(property);
	}

	public static void apply(IModelBuildTask task) {
		defaults.forEach((key, value) -> {
			// Only keys with no local value are filled, so values the task already has are kept.
			if (task.getLocalProperty(key) == null) {
				task.setProperty(key, value);
			}
		});
	}
	
	public static void apply(Map<String, Object> map) {
		// Unlike apply(task), this overwrites entries the map already holds for the same keys.
		map.putAll(defaults);
	}

	@Override
	public Object get(String id) {
		return defaults.get(id);
	}
	
	public static void clean() {
		// Afterwards every default lookup returns null until set adds entries again.
		defaults.clear();
	}

	@Override
	public void set(String id, Object value) {
		// Adds or replaces a default for every caller, including later getProperty fallbacks.
		defaults.put(id, value);
	}

}
