package com.hcl.xtools.transform.tcjs;

import com.hcl.xtools.transform.tcjs.api.IJSLoader;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.api.IPathResolver;
import com.hcl.xtools.transform.tcjs.impl.EvalError;
import com.hcl.xtools.transform.tcjs.impl.PathResolver;
import com.hcl.xtools.transform.tcjs.impl.StringStreamAccessor;
import com.hcl.xtools.transform.tcjs.impl.cpp.ICPPEnums;
import com.hcl.xtools.transform.tcjs.threads.AbstractThread;
import com.hcl.xtools.transform.tcjs.threads.ThreadsConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.emf.common.util.URI;

/**
 * A class to handle data on transformation configuration
 */
public class TCJS {

	static final boolean ignoreUnresolvedRefs = true;

	/**
	 * The path to the target project
	 */
	public static final String TARGET_PROJECT_PATH = "targetProjectPath";
	/**
	 * The transformation configuration name
	 */
	public static final String TCONFIG_NAME = "transformationConfigurationName";
	/**
	 * The output location where transformation configuration project will be created
	 */
	public static final String OUTPUT_LOCATION = "outputLocation";
	/**
	 * The list of genuine property assignments
	 */
	public static final String PROPERTY_ASSIGNMENTS = "propertyAssignments";
	/**
	 * The library name
	 */
	public static final String LIBRARY = "libraryName";
	/**
	 * The project build path
	 */
	public static final String TARGET_BUILD_PATH = "projectBuildPath";
	/**
	 * The link assignment: what, where, how.
	 */
	public static final String LINK_ASSIGNMENTS = "linkAssignments";

	/**
	 * Read once at class load, lower-cased with the default locale. An OS that is neither Linux
	 * nor Windows gets the Linux default below.
	 */
	public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
	public static final boolean IS_LINUX = OS_NAME.indexOf("linux") >= 0;
	public static final boolean IS_WIN = OS_NAME.indexOf("windows") >= 0;
	/**
	 * The Windows default makes isMinGW and isGNU true; the Linux default contains "-gcc-", so
	 * isGNU holds there too.
	 */
	public static final String TARGET_CONFIGURATION_DEFAULT = IS_WIN ? "WinT.x64-MinGw-12.2.0" : "LinuxT.x64-gcc-12.x";
	public static final IPathResolver PATH_RESOLVER = new IPathResolver() {
		
		@Override
		public InputStream openInputStream(String ref) throws IOException {
			// Percent-escapes are decoded before parsing, so "file:/a%20b/x.tcjs" opens "/a
			// b/x.tcjs". Any non-file URI throws.
			URI uri = URI.createURI(URI.decode(ref));
			if (uri.isFile()) {
				return Files.newInputStream(Paths.get(uri.toFileString()));
			}
			throw new IOException("Cannot resolve ref: " + ref);
		}
		
		@Override
		public String convertToPlatform(Path path) {
			return URI.createFileURI(path.toString()).toString();
		}

		@Override
		public Path resolvePlatformURI(String ref) {
			URI uri = URI.createURI(URI.decode(ref));
			if (uri.isFile()) {
				return Paths.get(uri.toFileString());
			}
			// A non-file URI gives null rather than an exception.
			return null;
		}
		
	};
	
	/**
	 * Cuts at the last dot: "app.v2.tcjs" gives "app.v2" and ".tcjs" gives "".
	 */
	public static String getNameWithoutExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot == -1 ? fileName : fileName.substring(0, dot);
	}
	
	/**
	 * Null, blank or unparsable input gives null.
	 */
	public static Path getOutputPath(String outputLocation) {
		if (outputLocation == null || outputLocation.isBlank()) {
			return null;
		}
		try {
			return Paths.get(outputLocation);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Evaluate a transformation configuration JavaScript file for the first transformation configuration
	 * and return the interface for access into transformation configuration data.<br><br>
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjsFilePath - the Transformation Configuration JavaScript file path
	 * @param outputPath - an optional output path
	 * @param projectsMap - an optional projects mapping
	 * @return an {@link IJSTransformConfiguration} or null if evaluation was unsuccessful
	 */
	public static IJSTransformConfiguration evaluateFast(Path tcjsFilePath, Path outputPath, Map<String, Path> projectsMap) {
		// Without a map the default resolver applies. The closure is not loaded, messages are
		// dropped and only the first TC is returned.
		IPathResolver pathResolver = projectsMap != null ? new PathResolver(projectsMap) : null;
		List<IJSTransformConfiguration> tcs = evaluate(tcjsFilePath, null, outputPath, pathResolver, false, message -> {});
		return tcs == null || tcs.isEmpty() ? null : tcs.get(0); 
	}

	/**
	 * Evaluate a transformation configuration JavaScript file for the list of transformation configurations.<br><br>
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjsFilePath - the Transformation Configuration JavaScript file path
	 * @param outputPath - an optional output path used as default if any TC does not specify a Target project path  
	 * @param projectsMap - an optional projects mapping
	 * @return a list of {@link IJSTransformConfiguration} or null if nothing resolved
	 */
	public static List<IJSTransformConfiguration> evaluate(Path tcjsFilePath, Path outputPath, Map<String, Path> projectsMap) {
		return evaluate(tcjsFilePath, null, outputPath, new PathResolver(projectsMap), true, message -> {});
	}

	/**
	 * Evaluate a transformation configuration JavaScript file for the list of transformation configurations.
	 * Report evaluation messages via onEvalMessage.<br><br>
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjsFilePath - the Transformation Configuration JavaScript file path
	 * @param outputPath - an optional output path used as default if any TC does not specify a Target project path  
	 * @param projectsMap - an optional projects mapping
	 * @return a list of {@link IJSTransformConfiguration} or null if nothing resolved
	 */
	public static List<IJSTransformConfiguration> evaluate(
			Path tcjsFilePath, Path outputPath, Map<String, Path> projectsMap, Consumer<EvalError> onEvalMessage) {
		return evaluate(tcjsFilePath, null, outputPath, new PathResolver(projectsMap), true, onEvalMessage);
	}

	/**
	 * Evaluate a transformation configuration JavaScript file for the list of transformation configurations.
	 * Report evaluation messages via onEvalMessage.<br><br>
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjsFilePath - the Transformation Configuration JavaScript file path
	 * @param onEvalMessage - a message receiver
	 * @return a list of {@link IJSTransformConfiguration} or null if nothing resolved
	 */
	public static List<IJSTransformConfiguration> evaluateContent(
			Path tcjsFilePath, String content, Map<String, Path> projectsMap, boolean loadClosure, Consumer<EvalError> onEvalMessage) {
		return evaluate(tcjsFilePath, content, null, new PathResolver(projectsMap), loadClosure, onEvalMessage);
	}

	/**
	 * Evaluate a transformation configuration JavaScript file for the list of transformation configurations.
	 * Report evaluation messages via onEvalMessage.<br><br>
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjsFilePath - the Transformation Configuration JavaScript file path
	 * @param content - an optional content to use with a StringStreamAccessor as the tcjsFilePath content
	 * @param outputPath - an optional output path used as default if any TC does not specify a Target project path  
	 * @param pathResolver - a path resolver
	 * @param onEvalMessage - the message callback
	 * @return a list of {@link IJSTransformConfiguration} or null if nothing resolved
	 */
	public static List<IJSTransformConfiguration> evaluate(
			Path tcjsFilePath, String content, Path outputPath, IPathResolver pathResolver, boolean loadClosure, Consumer<EvalError> onEvalMessage) {

		// Made absolute and normalised so that the equals test against each TC's own path below
		// can match. "a/./app.tcjs" would otherwise never be equal.
		if (!tcjsFilePath.isAbsolute()) {
			tcjsFilePath = TCJSFacade.getCWD().resolve(tcjsFilePath);
		}
		tcjsFilePath = tcjsFilePath.normalize();

		IJSLoader loader = TCJSFacade.createLoader();

		// set path resolver
		loader.setPathResolver(pathResolver != null ? pathResolver : PathResolver.DEFAULT_PATH_RESOLVER);

		// (possibly) augmented content accessor
		if (content != null) {
			// The content stands in for the file under the same id, so the file on disk may differ
			// or be absent.
			loader.addStreamAccessor(new StringStreamAccessor(loader.makeId(tcjsFilePath), content, tcjsFilePath));
		} else {
			loader.addPath(tcjsFilePath);
		}

		// set the build variants
		loader.setBuildVariants(TCJSFacade.getBuildVariants());

		// evaluate
		loader.execute(true, true, loadClosure);

		// report messages possibly
		loader.getMessages().forEach(message -> onEvalMessage.accept(message));

		// return the TC if ok
		if (!loader.isOk()) {
			// Messages were delivered above, so a failed evaluation still reports them. Callers
			// get null, never an empty list.
			return null;
		}
		List<IJSTransformConfiguration> tcs = loader.getResultList();
		if (tcs.isEmpty()) {
			return null;
		}

		// add path info processing into context
		for (IJSTransformConfiguration tcjs : tcs) {
			// A TC without a file path gets no target path, output location or link processing.
			Path tcjsPath = getTCJSPath(tcjs);
			if (tcjsPath == null) {
				continue;
			}
			// Only the TC from the evaluated file is parsed from the supplied content; others are
			// parsed from their own source.
			String tcjsFilePathContent = !tcjsFilePath.equals(tcjsPath) ? null : content;
			
			Map<String, Map<String, ?>> tcParsedInfo = loader.getTCParsedInfo(tcjs.getId(), tcjsFilePathContent);
			if (tcParsedInfo != null) {
				tcjs.put(PROPERTY_ASSIGNMENTS, tcParsedInfo.get(PROPERTY_ASSIGNMENTS));
			}
			
			// Any exception below is dropped. Whatever was already put stays, and the loop goes on
			// with the next TC.
			try {
				// add TC output path with a suffix
				Path targetProjectPath = getTargetProjectPath(tcjs, tcjsPath, outputPath);
				tcjs.put(TARGET_PROJECT_PATH, targetProjectPath);
				// The output location is the parent of the target project: /w/app_target gives /w.
				tcjs.put(OUTPUT_LOCATION, targetProjectPath.getParent());
				
				// expand variables in the link assignments
				Map<?, ?> linkAssignments = tcParsedInfo.get(LINK_ASSIGNMENTS);
				for (Map.Entry<?, ?> entry : linkAssignments.entrySet()) {
					String key = (String) entry.getKey();
					@SuppressWarnings("unchecked")
					List<IJSLoader.ResourceAssignmentInfo> resourceAssignments = (List<IJSLoader.ResourceAssignmentInfo>) entry.getValue();
					for (IJSLoader.ResourceAssignmentInfo assignment : resourceAssignments) {
						String strValue = assignment.resolvedSrc.toString();
						if ("sources".contains(key) && strValue.startsWith("!")) { // include/exclude resources
							strValue = strValue.substring(1);
						}
						// Variables are expanded with the caller's resolver, or the default one
						// when none is given.
						strValue = (pathResolver != null ? pathResolver : PathResolver.DEFAULT_PATH_RESOLVER).resolveVariables(strValue);
						if (strValue.startsWith("file:")) {
							strValue = URI.createURI(strValue).toFileString();
						}
						// A value that still starts with "${" after expansion keeps its original
						// form.
						if (strValue.startsWith("${")) {
							continue;
						}
						// An invalid path throws here and ends this TC's remaining assignments.
						Path path = Paths.get(strValue);
						switch (key) {
						case "targetFolder":
							// Always replaced by the computed target path, whatever the value was.
							assignment.resolvedSrc = targetProjectPath.toString();
							break;
						case "targetRTSLocation":
							assignment.resolvedSrc = path.toString();
							break;
						case "inclusionPaths":
							// if relative
							if (!path.isAbsolute()) {
								// resolve it against the target project
								path = targetProjectPath.resolve(strValue).normalize();
							}
							assignment.resolvedSrc = path.toString();
							break;
						case "sources":
						case "prerequisites":
							// if relative
							if (!path.isAbsolute()) {
								// resolve it against the TCJS file
								path = tcjsPath.getParent().resolve(strValue).normalize();
							}
							assignment.resolvedSrc = path.toString();
							break;
						case "topCapsule":
							// Every TC gets the evaluated file's path, so "Top" becomes
							// "/w/p/app.tcjs::Top". Keys not listed keep their value.
							assignment.resolvedSrc = tcjsFilePath + "::" + assignment.resolvedSrc;
							break;
						}
					}
				}
				// The same map, modified in place.
				tcjs.put(LINK_ASSIGNMENTS, linkAssignments);
			} catch (Exception e) {}
		}

		return tcs; 
	}

	/**
	 * Get the path to the target project provided with the transformation configuration
	 * or use the output path normalized by appending the transformation configuration name
	 * followed by {@code _target} suffix.<br>
	 * Note: this uses the {@link IJSTransformConfiguration} CONTEXT_TARGET_CONTAINER property to set the appended name
	 * 
	 * @param tcjs - the transformation configuration
	 * @param tcjsPath - the TC JS file path
	 * @param outputPath - an optional output path (defaults to the parent of the TC JS file folder)
	 * @return a non-null path
	 * @throws Exception on error processing
	 */
	public static Path getTargetProjectPath(IJSTransformConfiguration tcjs, Path tcjsPath, Path outputPath) throws Exception {
		
		// The default output is the TCJS file's grandparent: /w/p/app.tcjs gives /w. A file with
		// fewer than two ancestors makes the resolve below throw NullPointerException.
		Path tcjsOutputPath = outputPath != null ? outputPath : tcjsPath.getParent().getParent();

		Path targetProjectPath;
		Object targetProj = tcjs.get("CONTEXT_TARGET_CONTAINER");
		if (targetProj == null) {
			String autoTargetProject = getTCName(tcjs) + "_target";
			// Written back so later calls take the explicit branch. "app_target" is relative, so
			// it resolves to the same place only against the same output path.
			tcjs.put("CONTEXT_TARGET_CONTAINER", autoTargetProject);
			targetProjectPath = tcjsOutputPath.resolve(autoTargetProject).normalize();
		} else {
			// A non-string value throws ClassCastException.
			Path path = Paths.get((String) targetProj);
			// if explicit target project path is relative
			// => resolve it against the output path
			targetProjectPath = (path.isAbsolute() 
					? path 
					: tcjsOutputPath.resolve(path)).normalize();
		}
		return targetProjectPath;
	}

	/**
	 * Return the TC JS file path.
	 * 
	 * @return the TC JS file path or null if missing
	 */
	public static Path getTCJSPath(IJSTransformConfiguration tcjs) {
		return (Path) tcjs.get("tcjsFilePath");
	}

	/**
	 * Compute and return TC name based on TC parameters (or TCJS path if not found).
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @return the TC non blank name
	 */
	public static String getTCName(IJSTransformConfiguration tcjs) {
		// Lookup order: an explicit non-blank name, the TCJS file name, the last segment of the
		// id, then a kind name. The two derived names are stored back in TCONFIG_NAME; the kind
		// name is not.
		String tcName = (String) tcjs.get(TCONFIG_NAME);
		if (tcName != null && !tcName.isBlank()) {
			return tcName;
		}
		Path tcjsPath = getTCJSPath(tcjs);
		if (tcjsPath != null) {
			tcName = getNameWithoutExtension(tcjsPath.getFileName().toString());
			tcjs.put(TCONFIG_NAME, tcName);
			return tcName;
		}
		String id = tcjs.getId();
		if (id != null) {
			// "x/y/app.tcjs" gives "app", and an id without '/' is used whole.
			tcName = getNameWithoutExtension(id.substring(id.lastIndexOf("/") + 1));
			tcjs.put(TCONFIG_NAME, tcName);
			return tcName;
		}
		return tcjs.containsKey("com.ibm.xtools.umldt.rt.transform.cpp.TopCapsule") ? "executable" : "library";
	}

	/**
	 * Return the output location
	 */
	public static Path getOutputLocation(IJSTransformConfiguration tcjs) {
		return (Path) tcjs.get(OUTPUT_LOCATION);
	}

	/**
	 * Return the target project location
	 * See: {@link IJSTransformConfiguration}<br>
	 * (note: if target path has not been set, it is computed via
	 * {@link #getTargetProjectPath(IJSTransformConfiguration, Path, Path)}
	 * with a null default output location
	 */
	public static Path getTargetPath(IJSTransformConfiguration tcjs) {
		// Only a stored non-null path is reused. Whichever getTargetPath overload runs first fixes
		// the path, so a later outputPath argument has no effect. A null result is stored too and
		// computed again on the next call.
		Path path = (Path) tcjs.get(TARGET_PROJECT_PATH);
		if (path == null) {
			try {
				Path tcjsPath = getTCJSPath(tcjs);
				if (tcjsPath != null) {
					path = getTargetProjectPath(tcjs, tcjsPath, null);
				}
			} catch (Exception e) {}
			tcjs.put(TARGET_PROJECT_PATH, path);
		}
		return path;
	}

	/**
	 * Return the target project location with a default output location
	 * See: {@link IJSTransformConfiguration}<br>
	 * (note: if target path has not been set, it is computed via
	 * {@link #getTargetProjectPath(IJSTransformConfiguration, Path, Path)}
	 * with a given output location
	 */
	public static Path getTargetPath(IJSTransformConfiguration tcjs, Path outputPath) {
		Path path = (Path) tcjs.get(TARGET_PROJECT_PATH);
		if (path == null) {
			try {
				Path tcjsPath = getTCJSPath(tcjs);
				if (tcjsPath != null) {
					path = getTargetProjectPath(tcjs, tcjsPath, outputPath);
				}
			} catch (Exception e) {}
			tcjs.put(TARGET_PROJECT_PATH, path);
		}
		return path;
	}

	/**
	 * Return the target build path
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @return a non-null path
	 */
	public static Path getTargetBuildPath(IJSTransformConfiguration tcjs) {
		// /w/app_target with the configuration "default" gives /w/app_target/default.
		return getTargetPath(tcjs).resolve(getTargetConfigurationName(tcjs));
	}

	/**
	 * Return the target configuration name or "default" if missing
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @return the non-null target configuration name
	 */
	public static String getTargetConfigurationName(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.TargetConfigurationName", "default");
	}

	/**
	 * Return the target project name
	 * See: {@link IJSTransformConfiguration}
	 * @return the non-null name
	 */
	public static String getTargetProjectName(IJSTransformConfiguration tcjs) {
		return getTargetPath(tcjs).getFileName().toString();
	}

	/**
	 * Return the non-null, possibly empty list of inclusion (include) paths.
	 * The "InclusionPaths" property is of type CollectionProperty.
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @return a non-null, possibly empty list of paths
	 */
	public static List<Path> getInclusionPaths(IJSTransformConfiguration tcjs) {
		return getPaths(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.InclusionPaths", null);
	}

	/**
	 * Return the non-null, possibly empty list of paths held by the string values of the
	 * given map property, optionally mapped by the path function.
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @return a non-null, possibly empty list of paths
	 */
	public static List<Path> getPaths(IJSTransformConfiguration tcjs, String propertyId, Function<String, String> pathFunction) {
		List<Path> paths = new ArrayList<>();
		Object prop = tcjs.get(propertyId);
		// Only map values are read and keys are ignored. Non-string values, empty results and
		// invalid paths are dropped, and the order follows the map's iteration order.
		if (prop instanceof Map<?,?>) {
			for (Object value: ((Map<?,?>) prop).values()) {
				if (value instanceof String) {
					String path = (String) value;
					if (pathFunction != null) {
						path = pathFunction.apply(path);
					}
					if (!path.isEmpty()) {
						try {
							paths.add(Paths.get(path));
						} catch (InvalidPathException ipe) {}
					}
				}
			}
			return paths;
		}
		return paths;
	}

	/**
	 * Return the code standard code
	 * See: {@link ICPPEnums#getCppCodeStandard(String)}
	 */
	public static int getCppCodeStandard(IJSTransformConfiguration tcjs) {
		try {
			return ICPPEnums.getCppCodeStandard((String) tcjs.get("com.ibm.xtools.umldt.rt.transform.cpp.CppCodeStandard"));
		} catch (ClassCastException cce) {
			// -1 when the property holds something other than a string.
			return -1;
		}
	}
	
	/**
	 * Get the string property value
	 * @param tcjs - the transform configuration
	 * @param property - the property id
	 * @param defaultValue - the default
	 * @return the trimmed value, or the default if missing, blank or not a string
	 */
	public static String getStringProperty(IJSTransformConfiguration tcjs, String property, String defaultValue) {
		try {
			// A whitespace-only value counts as missing, and a non-string value also gives the
			// default.
			String value = (String) tcjs.get(property);
			if (value == null || value.isBlank()) {
				return defaultValue;
			}
			return value.trim();
		} catch (ClassCastException cce) {
			return defaultValue;
		}
	}

	/**
	 * Return the copyright text or null
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getCopyrightText(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.Copyrighttext", null);
	}

	/**
	 * Return the unit name or "UnitName" if missing
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getUnitName(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.UnitName", "UnitName");
	}

	/**
	 * Return the common preface text or null
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getCommonPreface(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface", null);
	}

	/**
	 * Return the target configuration or default if missing or blank
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getTargetConfiguration(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration", TARGET_CONFIGURATION_DEFAULT);
	}
	
	/**
	 * Check wether this TC is on MinGW environment
	 * @param tcjs
	 * @return a boolean
	 */
	public static boolean isMinGW(IJSTransformConfiguration tcjs) {
		// A case-sensitive substring match on the target configuration.
		return getTargetConfiguration(tcjs).contains("-MinGw-");
	}
	
	/**
	 * Check wether this TC is on Visual Studio environment
	 * @param tcjs
	 * @return a boolean
	 */
	public static boolean isVisualStudio(IJSTransformConfiguration tcjs) {
		return getTargetConfiguration(tcjs).contains("-VisualC++-");
	}
	
	/**
	 * Check wether this TC is on a GNU-like environment (MinGW, gcc or Clang)
	 * @param tcjs
	 * @return a boolean
	 */
	public static boolean isGNU(IJSTransformConfiguration tcjs) {
		String targetConfiguration = getTargetConfiguration(tcjs);
		return targetConfiguration.contains("-MinGw-")
			|| targetConfiguration.contains("-gcc-")
			|| targetConfiguration.contains("-Clang-");
	}
	
	/**
	 * Return the target RTS (target services library) or the default one provided
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getTargetRTS(IJSTransformConfiguration tcjs, String defaultTargetRTS) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary", defaultTargetRTS);
	}

	/**
	 * Return the top capsule or null
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getTopCapsule(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.TopCapsule", null);
	}

	/**
	 * Replace every {@code $(varName)} or {@code ${varName}} occurrence in the value
	 * with the replacement
	 * 
	 * @param value
	 * @param varName
	 * @param replacement - the replacement, or null to leave the value unchanged
	 * @return the resolved value
	 */
	public static String resolve(String value, String varName, String replacement) {
		if (replacement == null) {
			return value;
		}
		// varName goes into the regex unquoted, so it must hold no regex metacharacters. The
		// replacement is read as a regex replacement, so '$' and '\' in it act as group
		// references. Mixed and spaced brackets also match, as in "$( X }".
		return value.replaceAll("\\$[({]\\s*" + varName + "\\s*[)}]", replacement);
	}

	/**
	 * Return a non-null executable name. It is read from the tcjs. Otherwise, it 
	 * defaults to $(TOP_CAPSULE)$(EXEC_EXT)
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getExecutableName(IJSTransformConfiguration tcjs) {
		String executableName = getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName", null);
		if (executableName == null || executableName.isBlank()) {
			executableName = "$(TOP_CAPSULE)$(EXEC_EXT)";
		}
		return executableName;
	}

	/**
	 * Return the executable with variables {@code $(TOP_CAPSULE)} and {@code $(EXEC_EXT)} resolved 
	 * (for now, no path related resolution is done)
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getExecutable(IJSTransformConfiguration tcjs) {
		String executable = getExecutableName(tcjs);
		executable = resolve(executable, "EXEC_EXT", "");
		// A null top capsule leaves $(TOP_CAPSULE) in place. The default with top capsule "Top"
		// gives "Top".
		executable = resolve(executable, "TOP_CAPSULE", getTopCapsule(tcjs));
		executable = resolve(executable, "TCONFIG_NAME", getTCName(tcjs));
		return executable;
	}

	/**
	 * Return a non-null library name. It is read from the tcjs. Otherwise, it 
	 * defaults to $(LIB_PFX)$(TCONFIG_NAME)$(LIB_EXT)
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getLibraryName(IJSTransformConfiguration tcjs) {
		String library = getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.LibraryName", null);
		if (library == null || library.isBlank()) {
			library = "$(LIB_PFX)$(TCONFIG_NAME)$(LIB_EXT)";
		}
		return library;
	}

	/**
	 * Return the library.
	 * See: {@link IJSTransformConfiguration}
	 */
	public static String getLibrary(IJSTransformConfiguration tcjs) {
		// Only TCONFIG_NAME is resolved: the default for TC "app" gives "$(LIB_PFX)app$(LIB_EXT)".
		return resolve(getLibraryName(tcjs), "TCONFIG_NAME", getTCName(tcjs));
	}

	/**
	 * Get the compiler command.
	 */
	public static String getCC(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand", "$(CC)");
	}

	/**
	 * Get the compile flags.
	 */
	public static String getCCFLAGS(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.CompileArguments", "");
	}

	/**
	 * Get the linker command.
	 */
	public static String getLD(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.LinkCommand", "$(LINK)");
	}

	/**
	 * Get the link flags.
	 */
	public static String getLDFLAGS(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.LinkArguments", "");
	}

	/**
	 * Get the make command, defaulting to "nmake" for Visual Studio and "make" otherwise.
	 */
	public static String getMakeCommand(IJSTransformConfiguration tcjs) {
		String makeCommand = getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeCommand", null);
		if (makeCommand != null && !makeCommand.isBlank()) {
			return makeCommand;
		}
		return isVisualStudio(tcjs) ? "nmake" : "make";
	}

	/**
	 * Get the make command flags.
	 */
	public static String getMakeArguments(IJSTransformConfiguration tcjs) {
		return getStringProperty(tcjs, "com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments", "");
	}

	/**
	 * Return the property assignments as a map of property to expressions evaluating to the property
	 * See: {@link IJSTransformConfiguration}
	 */
	public static Map<?, ?> getPropertyAssignments(IJSTransformConfiguration tcjs){
		Object object = tcjs.get(PROPERTY_ASSIGNMENTS);
		return object instanceof Map<?, ?> maps ? maps : null;
	}

	/**
	 * Return the property assignment info corresponding to the property
	 * See: {@link IJSTransformConfiguration}
	 * @param tcjs - the transformation configuration
	 * @param property - the property id
	 * @return the property assignment info or null if missing
	 */
	public static IJSLoader.PropertyAssignmentInfo getPropertyAssignmentInfo(IJSTransformConfiguration tcjs, String property){
		if (property == null) {
			return null;
		}
		Map<?, ?> propertyAssignments = getPropertyAssignments(tcjs);
		if (propertyAssignments == null) {
			return null;
		}
		Object info = propertyAssignments.get(property);
		return info instanceof IJSLoader.PropertyAssignmentInfo pai 
				? pai 
				: null;
	}

	/**
	 * Return the non-null, possibly empty list of referenced transformation configurations in "prerequisites"
	 * See: {@link IJSTransformConfiguration}
	 * @param tcjs - the transformation configuration
	 * @return the non-null, possibly empty list of prerequisite bound transformation configurations 
	 */
	public static List<IJSTransformConfiguration> getPrerequisites(IJSTransformConfiguration tcjs){
		// Keeps declaration order and drops repeated refs. Refs that match no loaded TC are
		// skipped silently.
		Set<String> refs = new LinkedHashSet<>();
		tcjs.getRefs(tcjs.get("prerequisites"), refs);
		if (refs.isEmpty()) {
			return Collections.emptyList();
		}
		List<IJSTransformConfiguration> prerequisites = new ArrayList<>();
		for (String ref: refs) {
			String id = tcjs.getTCF().makeId(ref);
			IJSTransformConfiguration refTC = tcjs.getTCF().get(id);
			if (refTC != null) {
				prerequisites.add(refTC);
			}
		}
		return prerequisites;
	}

	/**
	 * Return the recursively closed prerequisites leaves at the end.
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjs - the transformation configuration
	 * @return the non-null, possibly empty list of prerequisite bound transformation configurations 
	 */
	public static List<IJSTransformConfiguration> getAllPrerequisites(IJSTransformConfiguration tcjs){
		// Depth-first, with each TC listed once and before its own prerequisites. The root is
		// marked visited so that a cycle back to it does not list it. With A->B, B->C and A->C the
		// result is [B, C].
		List<IJSTransformConfiguration> result = new ArrayList<>();
		Set<IJSTransformConfiguration> visited = new HashSet<>();
		visited.add(tcjs);
		getPrerequisites(tcjs).forEach(n -> getAllPrerequisites(n, result, visited));
		return result;
	}

	/**
	 * Get into list of prerequisites
	 * @param tcjs
	 * @param result
	 * @param visited
	 */
	static void getAllPrerequisites(IJSTransformConfiguration tcjs, List<IJSTransformConfiguration> result, Set<IJSTransformConfiguration> visited){
		// Relies on the TCs' equals and hashCode.
		if (!visited.add(tcjs)) {
			return;
		}
		result.add(tcjs);
		getPrerequisites(tcjs).forEach(n -> getAllPrerequisites(n, result, visited));
	}

	/**
	 * Return the list of threads.
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjs - the transformation configuration
	 * @return the non-null, possibly empty list of threads 
	 */
	public static List<AbstractThread> getThreads(IJSTransformConfiguration tcjs){
		Object threads = tcjs.get("com.ibm.xtools.umldt.rt.transform.cpp.Threads");
		return ThreadsConverter.convertThreads(threads);
	}

	/**
	 * Return the resolved link assignments.
	 * They are categorized by linkage name (e.g. "targetFolder", "sources", "topCapsule").
	 * 
	 * See: {@link IJSTransformConfiguration}
	 * 
	 * @param tcjs - the transformation configuration
	 * @return the link assignments or null if missing
	 * 
	 * @see #getTargetPath(IJSTransformConfiguration)
	 */
	public static Map<?, ?> getLinkAssignments(IJSTransformConfiguration tcjs) {
		Object object = tcjs.get(LINK_ASSIGNMENTS);
		return object instanceof Map<?, ?> maps ? maps : null;
	}

}
