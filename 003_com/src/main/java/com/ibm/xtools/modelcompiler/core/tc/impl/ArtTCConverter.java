/*
 * Converts a model build task described by a .tcjs file into an Art transformation configuration
 * inside the output project by overriding the conversion hooks of XML2JS. The public entry point
 * filters the task, makes sure the output project holds at least one .art file, converts the main
 * TC and then recurses into its prerequisites. The hooks decide which properties are kept, rename
 * aliased keys, merge properties inherited from parent tasks, and write the prerequisites, custom
 * properties and sources lists. Several hooks read the field task, so it must be set before
 * convert runs.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.tcjs.IPrerequisiteList;
import com.hcl.xtools.modelcompiler.common.tcjs.ISources;
import com.hcl.xtools.modelcompiler.common.utils.AEEnv;
import com.hcl.xtools.transform.tcjs.TCJS;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.impl.cpp.CPPDescriptor;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.task.impl.ModelBuildTask;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.PackageableElement;

public class ArtTCConverter extends XML2JS {	
	
	private static final String EMPTY_STRING = "";
	/**
	 * Placeholder left unresolved in property values; getProcessedValue replaces it with the
	 * current task's name.
	 */
	private static final String TCONFIG_NAME_VARNAME = "$(TCONFIG_NAME)";
	private static final String NEW_LINE = "\n";
	private static final String COMMA = ",";
	private static final String APOSTROPHE = "'";
	private static final String FORWARD_SLASH = "/";
	/**
	 * Prefix for each prerequisite entry, so paths are written relative to the parent of the
	 * output project folder.
	 */
	private static final String ROOT_FOLDER = "    '../";

	protected final MessageList messages;
	protected final Path outputLocation;
	private IRTModelLoader loader;
	/**
	 * Set only by generateArtTC(IModelBuildTask); each prerequisite visited replaces it, so after
	 * recursion it refers to the last prerequisite processed.
	 */
	private ModelBuildTask task;
	
	static final String TARGET_PROJECT = "targetProject";
	static final String COMPILATION_MAKE_ARGUMENTS = "compilationMakeArguments";
	static final String COMPILATION_MAKE_CMD = "compilationMakeCommand";
	static final String TARGET_SERVICE_LIBRARY = "targetServicesLibrary";
	static final String TARGET_FOLDER = "targetFolder";
	static final String MAKE_ARGUMENTS = "makeArguments";
	static final String MAKE_COMMAND = "makeCommand";
	static final String TARGET_RTS_LOCATION = "targetRTSLocation";
	private static final String TYPE ="type";
	private static final String GEN_FULLY_QUALIFIED_STATE_NAMES ="genFullyQualifiedStateNames";
	private static final String CREATETARGETPROJECT ="createTargetProject";
	private static final String ENVIRONMENT ="environment";
	private static final String COMPILATION_MAKE_TYPE ="compilationMakeType";
	
	/**
	 * Keys that isUnSupportedProperties accepts unchanged, matched against the key it receives.
	 */
	static final Set<String> artSupportedTCProperties = new HashSet<String>(Arrays.asList(
		      "capsuleFactory", "commonPreface", "compileArguments", "compileCommand", "copyrightText",
		      "cppCodeStandard", "eval", "executableName", "inclusionPaths", "libraryName", "linkArguments", 
		      "linkCommand", "makeArguments", "makeCommand", "prerequisites", "sources", 
		      "targetConfiguration", "targetConfigurationName", "targetFolder", "targetRTSLocation", 
		      "threads", "topCapsule", "unitName", "userLibraries", "userObjectFiles",
		      "sourceSubdirectory", "unitSubdirectory"
		));
	
	/**
	 * Unsupported keys whose values get a value-specific warning (code 1018) instead of the
	 * generic one.
	 */
	private static final Set<String> specialProperties = new HashSet<String>(Arrays.asList(
		      TYPE, GEN_FULLY_QUALIFIED_STATE_NAMES, CREATETARGETPROJECT, ENVIRONMENT, COMPILATION_MAKE_TYPE
		));
	
	/**
	 * Maps TC short names to their Art TC names; filled once in the constructor and read by
	 * isUnSupportedProperties and getAliasNameIfAny.
	 */
	private Map<String, String> propertiesAliasMap = new HashMap<String, String>();
	/**
	 * Read once from the loader environment, so later changes to that environment are not seen by
	 * this converter.
	 */
	private boolean isAutoDepsEnabled; 
	private AEEnv aeEnv;
	
	public ArtTCConverter(MessageList messages, Path outputLocation, IRTModelLoader loader, AEEnv aeEnv) {
		super(messages, loader.getPlatformURIResolver());
		this.messages = messages;
		this.outputLocation = outputLocation;
		this.loader = loader;
		this.isAutoDepsEnabled = this.loader.getEnv().isAutoDepsEnabled();
		this.aeEnv = aeEnv;
		buildPropertiesAliasMap();
	}

	private void buildPropertiesAliasMap() {
		// property names that map to different names in the TC
		propertiesAliasMap.put(COMPILATION_MAKE_ARGUMENTS, MAKE_ARGUMENTS);
		propertiesAliasMap.put(COMPILATION_MAKE_CMD, MAKE_COMMAND);
		propertiesAliasMap.put(TARGET_SERVICE_LIBRARY, TARGET_RTS_LOCATION);
		propertiesAliasMap.put(TARGET_PROJECT, TARGET_FOLDER);
	}

	/**
	 * Entry point; silently ignores tasks that are not ModelBuildTask, have no .tcjs path, or are
	 * external libraries.
	 */
	public void generateArtTC(IModelBuildTask t) {
		if (!(t instanceof ModelBuildTask)) {
			return;
		}
		this.task = (ModelBuildTask) t;
		
		Path tcjsPath = task.getTCJSPath();
		
		if (tcjsPath == null) {
			return;
		}
		
		if (isExternalLibraryTC(task)) {
			return;
		}
		
		// The output project folder is named after the model project, the same folder that
		// generateArtTC(ModelBuildTask) writes into.
		Path outputPath = outputLocation.resolve(task.getModelProjectName());
		String outputProjectPath = outputPath.toString();
		if (!artFilesFound(outputProjectPath)) {
			createDummyArt();
		}
		// The field has static type ModelBuildTask, so this resolves to the other overload rather
		// than recursing here.
		generateArtTC(task);
		
	}
	
	private boolean artFilesFound(String outputProjectPath) {
		// Any failure, such as a missing output folder, yields false, which leads to creating the
		// dummy file.
		try (Stream<Path> paths = Files.walk(Path.of(outputProjectPath))) {
			return paths.anyMatch(path -> Files.isRegularFile(path) && path.toString().endsWith(".art"));
		} catch (Exception e) {
			 return false;
		}	
	}

	/**
	 * Creates an empty dummy.art, creating the project folder if needed; an existing file is left
	 * alone and any I/O error is ignored.
	 */
	private void createDummyArt() {
		Path outputProject = outputLocation.resolve(task.getModelProjectName());
		try {
			Path dummyArt = outputProject.resolve("dummy.art");
			if(!Files.exists(dummyArt)) {
				Files.createDirectories(outputProject);
				Files.createFile(dummyArt);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * The type property is compared by ordinal; a missing or non-Integer value means not an
	 * external library.
	 */
	private boolean isExternalLibraryTC(IModelBuildTask modelBuildTask) {
		Object property = modelBuildTask.getProperty("com.ibm.xtools.umldt.rt.transform.Type");
		if(property instanceof Integer) {
			if(((Integer)property).intValue() == CppTransformType.ExternalLibrary.ordinal()) {
				return true;
			}else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The Art TC keeps the .tcjs file name and sits at the project root, e.g. /ws/Proj/app.tcjs
	 * with project Proj becomes outputLocation/Proj/app.tcjs.
	 */
	public void generateArtTC(ModelBuildTask task) {
		Path outputProject = outputLocation.resolve(task.getModelProjectName());
		Path tcjsPath = task.getTCJSPath();
		Path artTCPath = outputProject.resolve(tcjsPath.getFileName());
		// generate main TC
		convert(task, artTCPath);
		// generate prerequisites TCs
		generatePrerequisteTCs(task);
	}

	/**
	 * Each prerequisite goes through the IModelBuildTask overload, so it is filtered the same way
	 * and resets the field task before it is converted.
	 */
	private void generatePrerequisteTCs(ModelBuildTask task) {
		IPrerequisiteList prerequisites = task.getPrerequisites();
				
		for(IModelBuildTask modelBuildTask: prerequisites) {
			generateArtTC(modelBuildTask);
		}
	}

	@Override
	protected boolean isCustomConverter() {
		return true;
	}

	@Override
	protected String getTransformName() {
		return "ART_TO_CPP";
	}

	@Override
	protected boolean isUnSupportedProperties(Path newFile, String key, Object value) {
		if(propertiesAliasMap.get(key) != null || artSupportedTCProperties.contains(key)) {
			return false;
		}
				
		Path tcjsPath = null;
		if(task != null) {
			tcjsPath = task.getTCJSPath();
		}
		
		if(specialProperties.contains(key)) {
			// Integer values are enum ordinals; only the type property is checked, warning for
			// ExternalLibrary and TestExecutable.
			if(value instanceof Integer) {
				String enumLiteral = getEnumLiteralValue(key, value);
				if(enumLiteral != null && TYPE.equals(key)) {
					if(CppTransformType.ExternalLibrary.name().equals(enumLiteral) ||
							CppTransformType.TestExecutable.name().equals(enumLiteral)) {
						messages.report(1018, new FileContext(tcjsPath), "The TC property '%s' with value '%s' is not supported for Art TCs.", key, enumLiteral);
					}
				} 
				
			} else if(value instanceof Boolean) {
				// A special boolean property set to false gets a warning; true passes without a
				// report.
				if("false".equals(String.valueOf(value))) {
					messages.report(1018, new FileContext(tcjsPath), "The TC property '%s' with value set to '%s' is not supported for Art TCs.", key, value);
				}
			}
		} else {
			// For other keys, a warning is raised only when a boolean is false or headerExtension
			// differs from "h".
			boolean isValueConfigured = false;
			if(value instanceof Boolean) {
				if("false".equals(String.valueOf(value))) {
					isValueConfigured = true;
				}
			} else if("headerExtension".equals(key) && value instanceof String) {
				if(!"h".equals(value)) {
					isValueConfigured = true;
				}
			}
			if(isValueConfigured) {
				messages.report(1017, new FileContext(tcjsPath), "The TC property '%s' is not (yet) supported for Art TCs.", key);	
			}
		}
		
		return true;
	}

	/**
	 * Expects an Integer ordinal; keys other than type, compilationMakeType and environment pass a
	 * null class to enumLiteral.
	 */
	private String getEnumLiteralValue(String key, Object value) {
		Class<?> cls = null;
		if (TYPE.equals(key)) {
			cls = CppTransformType.class;
		} else if (COMPILATION_MAKE_TYPE.equals(key)) {
			cls = MakeType.class;
		} else if (ENVIRONMENT.equals(key)) {
			cls = CppEnvironment.class;
		}
		return enumLiteral(cls, (Integer)value);
	}

	@Override
	protected String getAliasNameIfAny(String skey, String key) {
		String alias = propertiesAliasMap.get(skey);
		if(alias != null) {
			return alias;
		}
		return key;
	}

	@Override
	protected String getTopCapsule(ModelBuildTask task) {
		// A one-element array lets the lambda record the result, since a lambda cannot assign a
		// local variable.
		boolean[] isLibraryTC = new boolean[1];
		// Uses the merged properties, so a Library type inherited from a parent task also counts.
		Stream<Entry<String, Object>> props = getProperties(task);
		props.forEach(entry -> {
			String key = entry.getKey();
			String skey = cppDescriptors.shortName(key);
			if (TYPE.equals(skey)) {
				String enumLiteralValue = getEnumLiteralValue(skey, entry.getValue());
				if (CppTransformType.Library.name().equals(enumLiteralValue)) {
					isLibraryTC[0] = true;
					// Only ends this lambda call; the stream continues with the next entry.
					return;
				}
			}
		});
		if(isLibraryTC[0]) {
			return null;
		}
		// Assumes at least one top element; an empty collection makes next() throw
		// NoSuchElementException.
		URI ref = ((EntityRef)task.internalGetTopElements().iterator().next()).getURI();
		EObject topCapsule = loader.getResourceSet().getEObject(ref, true);
		return RTUtils.getName(topCapsule);	
	}

	@Override
	protected void writePrerequisitesDetails(PrintStream out, ModelBuildTask task, AtomicInteger counter) {
		IPrerequisiteList prerequisiteList = task.getPrerequisites();
		StringBuilder prerequisites = new StringBuilder();
		if (prerequisiteList.size() > 0) {
			for (IModelBuildTask prerequisite : prerequisiteList) {
				if(isExternalLibraryTC(prerequisite)) {
					continue;
				}
				Path tcjsPath = prerequisite.getTCJSPath();
				Path parent = tcjsPath != null ? tcjsPath.getParent() : null;
				if (tcjsPath != null && parent != null) {
						prerequisites.append(ROOT_FOLDER);
						prerequisites.append(parent.getFileName().toString());
						prerequisites.append(FORWARD_SLASH);
						prerequisites.append(tcjsPath.getFileName().toString());
						prerequisites.append(APOSTROPHE);
						prerequisites.append(COMMA);
						prerequisites.append(NEW_LINE);
				}
			}
			// Only the final newline is removed, so the last entry keeps its trailing comma; an
			// empty builder writes nothing.
			if(prerequisites.length() > 1) {
				prerequisites.setLength(prerequisites.length() - 1);
				println(out, prerequisites.toString());
			}	
		}
	}
	
	
	@Override
	protected String getProcessedValue(String key, String value) {
		String processedValue = value;
		// Expects a non-null value, since contains is called on it directly.
		if(value.contains(TCONFIG_NAME_VARNAME))
			processedValue = processedValue.replace(TCONFIG_NAME_VARNAME, this.task.getName()); // variable was not resolved
		
		// A targetFolder value loses one leading slash, e.g. "/out" becomes "out", and is returned
		// without the superclass processing; blank values fall through.
		if (TARGET_FOLDER.equals(key)) {
			if (processedValue != null && !processedValue.isBlank()) {
				return processedValue.startsWith(FORWARD_SLASH) ? processedValue.substring(1) : processedValue;
			}
		}
		return super.getProcessedValue(key, processedValue);
	}

	@Override
	protected void processCustomProperties(PrintStream out, ModelBuildTask task) {
		Path tcjsPath = task.getTCJSPath();
		IJSTransformConfiguration tc = TCJS.evaluateFast(tcjsPath, null, null);
		String[] properties = CPPDescriptor.getCPPProperties();
		Set<String> cppProperties = new HashSet<String>(Arrays.asList(properties));
		Map<?, ?> propertyAssignments = TCJS.getPropertyAssignments(tc);
		Set<?> propertyKeys = propertyAssignments.keySet();
		Set<String> customProperties = new HashSet<String>();
		for(Object o: propertyKeys) {
			if(o instanceof String) {
				if(!cppProperties.contains(cppDescriptors.shortName((String)o))) {
					customProperties.add((String) o);
				}
			}
		}
		if(!customProperties.isEmpty()) {
			for(String property: customProperties) {
				Object value = tc.get(property);
				if(value instanceof String) {
					// Strings are quoted with single quotes; other values are written with
					// String.valueOf. Output order follows the HashSet and is unspecified.
					println(out, "tc.%s = \'%s\';", property, String.valueOf(value));
				} else {
					println(out, "tc.%s = %s;", property, String.valueOf(value));
				}
			}
		}
	}

	@Override
	protected Stream<Entry<String, Object>> getProperties(IModelBuildTask task) {
		List<IModelBuildTask> parents = task.getParents();
		Stream<Entry<String, Object>> properties = super.getProperties(task);
		if(parents.isEmpty()) {
			return properties;
		}
		
		List<Entry<String, Object>> collectedProperties = new ArrayList<Entry<String, Object>>();
		collectedProperties.addAll(properties.toList());
		this.collectProperties(parents, collectedProperties);
		return collectedProperties.stream();
	}

	/**
	 * Ancestors are visited before each parent, and a key already collected is skipped. So the
	 * task's own value wins, but among ancestors the farther one wins: parent x=1 and grandparent
	 * x=2 yield x=2.
	 */
	private void collectProperties(List<IModelBuildTask> parents, List<Entry<String, Object>> collectedProperties) {
	    if( parents.isEmpty() ) return;
		for(IModelBuildTask parent: parents) {
			collectProperties(parent.getParents(), collectedProperties);
			Stream<Entry<String, Object>> parentProperties = super.getProperties(parent);
			parentProperties.forEach(entry -> {
				String key = entry.getKey();
				// A linear scan of the list for each entry keeps the first value found for every
				// key.
				if(collectedProperties.stream().anyMatch(e -> e.getKey().equals(key))) {
					return;
				}
				collectedProperties.add(entry);
			});
		}
	}

	@Override
	protected void exportCustomSources(PrintStream out) {
		ISources internalGetSources = this.task.internalGetSources();
		
		if(internalGetSources == null || internalGetSources.isEmpty()) {
			return;
		}
	
		if (isDisableSourcesTranslation()) {
			return;
		}
	
		StringBuilder sources = new StringBuilder();
		// The flag reflects only the task's own sources, not entries added for external library
		// prerequisites.
		boolean noArtFiles = updateSources(internalGetSources, sources);
		
		IPrerequisiteList prerequisites = task.getPrerequisites();
		for(IModelBuildTask modelBuildTask: prerequisites) {
			if(modelBuildTask instanceof ModelBuildTask) {
				if(isExternalLibraryTC(modelBuildTask)) {
					updateSources(((ModelBuildTask) modelBuildTask).internalGetSources(), sources);
				}
			}
		}
		
		if(sources.toString().isBlank()) {
			return;
		}
		
		println(out, "tc.sources = [");
		// Removes the trailing newline, keeping the comma so the fallback entry can follow, e.g. "
		// 'src/X.cpp',\n" ends as "    'src/X.cpp','dummy.art'".
		if(sources.length() > 1) {
			sources.setLength(sources.length() - 1);
		}
		if (noArtFiles) {
			// add fallback dummy.art 
			sources.append("'dummy.art'");
		}
		println(out, sources.toString());
		println(out, "];");
	}

	private boolean isDisableSourcesTranslation() {
		// in case of Autodeps or single file export TC, we do
		// not need src+include and art file
		if (isAutoDepsEnabled || isSingleTC()) {
			return true;
		}
		return false;
	}

	/**
	 * Walks up from the .tcjs path to the nearest folder named after the model project and returns
	 * true only when exactly one .tcjs file exists beneath it; a missing folder or walk failure
	 * gives false.
	 */
	private boolean isSingleTC() {
	    final Path tcjsPath = this.task.getTCJSPath();
	    final String projectName = this.task.getModelProjectName();
	    if (tcjsPath == null || projectName == null || projectName.isBlank()) {
	        return false;
	    }
	    Path current = tcjsPath;
	    while (current != null && (current.getFileName() == null || !current.getFileName().toString().equals(projectName))) {
	        current = current.getParent();
	    }
	    if (current == null || !current.getFileName().toString().equals(projectName)) {
	        return false;
	    }
	    AtomicInteger tcCount = new AtomicInteger(0);
	    try (Stream<Path> paths = Files.walk(current)) {
	        paths.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".tcjs"))
	            .forEach(path -> tcCount.getAndIncrement());
	        return tcCount.get() == 1;
	    } catch (Exception e) {
	        return false;
	    }
	}

	/**
	 * Named packages, capsules, protocols, and passive classes with a state machine that are not
	 * unions or typedefs become .art entries; other named elements become a .cpp and a .h entry.
	 * Returns true when no .art entry was added.
	 */
	private boolean updateSources(ISources internalGetSources, StringBuilder sources) {
		boolean noArtFiles = true;
		Set<EObject> sourceElements = new HashSet<EObject>();
		updateSources(internalGetSources, sourceElements);
		
		// Read from the current task even when listing an external library prerequisite's sources.
		Object subDirectory = task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory");
		
		for(EObject element: sourceElements) {
			String name = RTUtils.getName(element);
			if(name == null || name.isBlank()) {
				continue;
			}
			if(element instanceof org.eclipse.uml2.uml.Package || RTUtils.isCapsule(element) || RTUtils.isProtocol(element) ||
					(RTUtils.isPassiveClass(element) && (RTUtils.getStateMachine((org.eclipse.uml2.uml.Class)element) != null) && 
					!(ArtModelCompilerUtil.isClassUnionOrTypedef(element))) ) {
				String packagePath = "";
				if(aeEnv.isAEMapPackageStructure()) {
					// Backslashes are turned into forward slashes so entries use one separator on
					// every platform.
					packagePath = ArtGenerator.getInstance().getPackagePath(element, outputLocation.resolve(task.getModelProjectName()).toString()).replace("\\", "/");
				}
				packagePath = packagePath.isBlank() ? "": packagePath + "/";
				if(element instanceof org.eclipse.uml2.uml.Package) {
					name += "/*";
				}
				sources.append(String.format("    '%s%s.art'", packagePath, name)).append(COMMA);
				sources.append(NEW_LINE);
				noArtFiles = false;
			} else {
				if(element != null) {
					String subDirectoryPath = "";
					if(subDirectory instanceof String && !((String)subDirectory).isBlank()) {
						subDirectoryPath = String.format("%s%s", subDirectory, FORWARD_SLASH);
					}
					// A non-blank subdirectory replaces both folders, e.g. sub gives
					// 'sub/Util.cpp' and 'sub/Util.h'; otherwise the environment's source and
					// include folders are used.
					String srcFolder = subDirectoryPath.isBlank() ? String.format("%s%s", aeEnv.getAECppSourceFolder(), FORWARD_SLASH) : subDirectoryPath;
					String includeFolder = subDirectoryPath.isBlank() ? String.format("%s%s", aeEnv.getAECppIncludeFolder(), FORWARD_SLASH) : subDirectoryPath;
					String cppSourceFilePath = String.format("    '%s%s.cpp'", srcFolder, name);
					sources.append(cppSourceFilePath).append(COMMA);
					sources.append(NEW_LINE);
					String headerFilePath = String.format("    '%s%s.h'", includeFolder, name);
					sources.append(headerFilePath).append(COMMA);
					sources.append(NEW_LINE);
				}
			}
		}
		return noArtFiles;
	}

	/**
	 * When the only source is a root package of its resource, nothing is collected; otherwise each
	 * reference is resolved and expanded.
	 */
	private void updateSources(ISources internalGetSources, Set<EObject> sourceElements) {
		int size = internalGetSources.size();
		for (EntityRef entityRef : internalGetSources) {
			 EObject element = loader.getResourceSet().getEObject(entityRef.getURI(), true);
			 if(size == 1) {
				 if(element instanceof org.eclipse.uml2.uml.Package) {
					if(element.eResource() != null && !element.eResource().getContents().isEmpty()) {
						if(isRootPackage(element)) {
							return;
						}
					}
				 }
			 }
			 updateSourceElements(element, sourceElements);
		}
	}

	/**
	 * True only when the element is itself one of its resource's top-level packages.
	 */
	private boolean isRootPackage(EObject element) {
		for(EObject rootElement: element.eResource().getContents()) {
			if(rootElement instanceof org.eclipse.uml2.uml.Package) {
				if(element.equals(rootElement)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With package structure mapping a package is kept as one entry; otherwise its contents are
	 * expanded recursively, including nested packages.
	 */
	private void updateSourceElements(EObject element, Set<EObject> sourceElements) {
		if(element instanceof org.eclipse.uml2.uml.Package) {
			if(aeEnv.isAEMapPackageStructure()) {
				sourceElements.add(element);
				return;
			}
			EList<PackageableElement> packagedElements = ((org.eclipse.uml2.uml.Package) element).getPackagedElements();
			for(EObject eObject: packagedElements) {
				updateSourceElements(eObject, sourceElements);
			}
		} else if(RTUtils.isPassiveClass(element) || RTUtils.isAliasType(element) ||
				RTUtils.isEnumeration(element) || element instanceof Artifact || 
				 ArtModelCompilerUtil.isArtExportSupported(element)) {
			sourceElements.add(element);
		}
	}

	@Override
	protected boolean checkForDefaultValues(IModelBuildTask task) {
		return true;
	}
}
