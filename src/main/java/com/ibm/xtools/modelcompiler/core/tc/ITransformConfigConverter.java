/*
 * Declares a converter that turns a transform configuration file into a build task. Bit flags
 * select conversion options, and setters supply the URI resolver, message list, build variants and
 * output location, the last two of which can also be read back.
 */
package com.ibm.xtools.modelcompiler.core.tc;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;

import java.nio.file.Path;

public interface ITransformConfigConverter
{
	/**
	 * The option flags are distinct powers of two so they can be OR-ed into the options argument
	 * of convert, e.g. CONVERT_PREREQUISITES | EXPORT_ART is 5.
	 */
	public static final int CONVERT_PREREQUISITES = 1;
	public static final int IGNORE_UNRESOLVED_REFS = 2;
	public static final int EXPORT_ART = 4;
	/**
	 * Equals CONVERT_PREREQUISITES alone, value 1, so it includes neither IGNORE_UNRESOLVED_REFS
	 * nor EXPORT_ART.
	 */
	public static final int CONVERT_ALL = CONVERT_PREREQUISITES;
	
	// define the transform configuration file types
	public static final String TC_EXT = ".tc";
	public static final String TCJS_EXT = ".tcjs";
	public static final String JS_EXT = ".js";
	public static final String CONVERT_OPTION = "ITransformConfigConverter.CONVERT";
	
	public abstract void setPlatformURIResolver(IPlatformURIResolver r);
	
	public abstract void setMessageList(MessageList m);
	
	/**
	 * Takes the OR-ed option flags and the path of the configuration file to convert.
	 */
	public abstract IModelBuildTask convert (int options, Path tcFile);
	
	public abstract void setBuildVariants(IBuildVariants bv);
	
	public abstract IBuildVariants getBuildVariants();
	
	public abstract void setOutputLocation (Path p);
	
	public abstract Path getOutputLocation ();
	
}
