/*
 * Turns a model build task's transformation configuration into an Art TC file, building on XML2JS
 * and overriding its hooks to filter, rename, rewrite and add properties, sources and
 * prerequisites. The public entry taking an IModelBuildTask stores the task in a field, makes sure
 * a dummy.art placeholder exists in the project's output folder, converts the task, and then does
 * the same for each prerequisite. The hooks called during conversion read that stored task field.
 * Calling the ModelBuildTask overload directly does not set the field.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.tcjs.IPrerequisiteList;
import com.hcl.xtools.modelcompiler.common.tcjs.ISources;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.PackageableElement;

public  class ArtTCConverter extends XML2JS 
{
	/**
	 * Placeholder that getProcessedValue replaces with the current task's name wherever it appears
	 * in a value.
	 */
	private static final String TCONFIG_NAME_VARNAME = "$(TCONFIG_NAME)";
	private static final String NEW_LINE = "\n";
	private static final String COMMA = ",";
	private static final String APOSTROPHE = "'";
	private static final String FORWARD_SLASH = "/";
	/**
	 * Prefix for each prerequisite entry: indentation, an opening quote and a step up to the
	 * sibling project folder.
	 */
	private static final String ROOT_FOLDER = "    '../";
	
	protected final MessageList messages;
	protected final Path outputLocation;
	private IRTModelLoader loader;
	private ModelBuildTask task;
	
	/**
	 * The first four keys here are TC names that propertiesAliasMap renames to the last four.
	 */
	static final String TARGET_PROJECT = "targetProject";
	static final String COMPILATION_MAKE_ARGUMENTS = "compilationMakeArguments";
	static final String COMPILATION_MAKE_CMD = "compilationMakeCommand";
	static final String TARGET_SERVICE_LIBRARY = "targetServicesLibrary";
	static final String TARGET_FOLDER = "targetFolder";
	static final String MAKE_ARGUMENTS = "makeArguments";
	static final String MAKE_COMMAND = "makeCommand";
	static final String TARGET_RTS_LOCATION = "targetRTSLocation";
	
	private static final String TYPE = "type";
	private static final String GEN_FULLY_QUALIFIED_STATE_NAMES = "genFullyQualifiedStateNames";
	private static final String CREATETARGETPROJECT = "createTargetProject";
	private static final String ENVIRONMENT = "environment";
	private static final String COMPILATION_MAKE_TYPE = "compilationMakeType";
	
	/**
	 * Keys kept as they are; a key that is neither here nor an alias is reported as unsupported by
	 * isUnSupportedProperties.
	 */
	final static Set<String> artSupportedTCProperties = new HashSet<String>(Arrays.asList(new String[]{ 		
			"capsuleFactory",
			"commonPreface",
			"compileArguments",
			"compileCommand",
			"copyrightText",
			"cppCodeStandard", 
			"eval",
			"executableName",
			"inclusionPaths",
			"libraryName",
			"linkArguments",
			"linkCommand",
			"makeArguments",
			"makeCommand",
			"prerequisites", 
			"sources", 
			"targetConfiguration", 
			"targetConfigurationName", 
			"targetFolder", 
			"targetRTSLocation", 
			"threads",
			"topCapsule", 
			"unitName", 
			"userLibraries", 
			"userObjectFiles", 
			"sourceSubdirectory",
			"unitSubdirectory"
	}));

	/**
	 * Unsupported keys whose value decides whether a warning is issued, rather than the general
	 * Boolean or headerExtension check.
	 */
	private static final Set<String>specialProperties = new HashSet<>(Arrays.asList(new String[] { 
			TYPE, 
			GEN_FULLY_QUALIFIED_STATE_NAMES, 
			CREATETARGETPROJECT, 
			ENVIRONMENT,
			COMPILATION_MAKE_TYPE
	}));

	/**
	 * Maps a TC key's short name to the Art key that getAliasNameIfAny returns in its place.
	 */
	private Map<String, String> propertiesAliasMap = new HashMap<>();

	/**
	 * Read once at construction; when true, exportCustomSources writes no sources list.
	 */
	private boolean isAutoDepsEnabled;

	
	public ArtTCConverter(MessageList messages, Path outputLocation, IRTModelLoader loader) {
		super(messages, loader.getPlatformURIResolver());
		this.messages = messages;
		this.outputLocation = outputLocation;
		this.loader = loader;
		this.isAutoDepsEnabled = this.loader.getEnv().isAutoDepsEnabled();
		buildPropertiesAliasMap();
	}

	private void buildPropertiesAliasMap() {
		propertiesAliasMap.put(COMPILATION_MAKE_ARGUMENTS, MAKE_ARGUMENTS); 
		propertiesAliasMap.put(COMPILATION_MAKE_CMD, MAKE_COMMAND); 
		propertiesAliasMap.put(TARGET_SERVICE_LIBRARY, TARGET_RTS_LOCATION);
		propertiesAliasMap.put(TARGET_PROJECT, TARGET_FOLDER); 
	}
	
	/**
	 * Skips any task that is not a ModelBuildTask, has no TCJS path, or is an external library.
	 * The placeholder file is created only when it is absent.
	 */
	public void generateArtTC(IModelBuildTask t) {
		if (!(t instanceof ModelBuildTask)) {
			return;
		}
		task = (ModelBuildTask) t;

		Path tcjsPath = task.getTCJSPath();
		if (tcjsPath == null) {
			return;
		}
		if (isExternalLibraryTC(task)) {
			return;
		}
		Path outputProject = outputLocation.resolve(task.getModelProjectName());
		try {
			Path dummyArt = outputProject.resolve("dummy.art");
			if (!Files.exists(dummyArt)) {
				Files.createDirectories(outputProject);
				Files.createFile(dummyArt);
			}
		} catch (Exception e) {

		}
		// The field is typed ModelBuildTask, so this resolves to the overload below rather than
		// recursing into this method.
		generateArtTC(task);
	}

	/**
	 * Matches only an Integer property equal to the ExternalLibrary ordinal; a missing or
	 * non-Integer property gives false.
	 */
	private boolean isExternalLibraryTC(IModelBuildTask modelBuildTask) {
		Object property = modelBuildTask.getProperty("com.ibm.xtools.umldt.rt.transform.Type");
		if (property instanceof Integer) {
			if (((Integer)property).intValue() == CppTransformType.ExternalLibrary.ordinal()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * The output keeps the TCJS file name but is placed under outputLocation/projectName, e.g.
	 * TCJS path ws/proj/app.tcjs with project proj gives outputLocation/proj/app.tcjs.
	 */
	public void generateArtTC(ModelBuildTask task) {
		Path outputProject = outputLocation.resolve(task.getModelProjectName());
		Path tcjsPath = task.getTCJSPath();
		Path artTCPath = outputProject.resolve(tcjsPath.getFileName());
		convert(task, artTCPath);
		generatePrerequisteTCs(task);
	}
	
	/**
	 * Each prerequisite goes back through the IModelBuildTask entry, so it gets the same filtering
	 * and resets the task field. A prerequisite shared by several tasks is converted once for each
	 * task that lists it.
	 */
	private void generatePrerequisteTCs(ModelBuildTask task) {
		IPrerequisiteList prerequisites = task.getPrerequisites();
		for (IModelBuildTask modelBuildTask : prerequisites) {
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
	
	/**
	 * Returns true for every key that is neither aliased nor in artSupportedTCProperties; warnings
	 * are issued only for certain values. For example, type set to ExternalLibrary warns, while
	 * type set to another literal is reported unsupported without a warning.
	 */
	@Override
	protected boolean isUnSupportedProperties(Path newFile, String key, Object value) {
		if ( (propertiesAliasMap.get(key) == null && !artSupportedTCProperties.contains(key))) {
			Path tcjsPath = null;
			if (task != null) {
				tcjsPath = task.getTCJSPath();
			}
			// Integer values are mapped back to their enum literal name; only type with
			// ExternalLibrary or TestExecutable warns.
			if (specialProperties.contains(key)) {
				if (value instanceof Integer) {
					String enumLiteral = getEnumLiteralValue(key, value);
					if (enumLiteral != null) {
						if (TYPE.equals(key)) {
							if (CppTransformType.ExternalLibrary.name().equals(enumLiteral) ||
								CppTransformType.TestExecutable.name().equals(enumLiteral)) {
								messages.formatWarning(new FileContext(tcjsPath), "The TC property '%s' with value '%s' is not supported for Art TCs.", key, enumLiteral);
							}
						}
					}
				} else if (value instanceof Boolean) {
					// A Boolean special property warns only when it is false; true is dropped
					// without a warning.
					if ("false".equals(String.valueOf(value))) {
						messages.formatWarning(new FileContext(tcjsPath), "The TC property '%s' with value set to '%s' is not supported for Art TCs.", key, value);
					}
				}
			} else {
				// Other unsupported keys warn only for a false Boolean or a headerExtension other
				// than "h"; all other values are dropped without a warning.
				boolean isValueConfigured = false;
				if (value instanceof Boolean ) {
					if ("false".equals(String.valueOf(value))) {
						isValueConfigured = true;
					}
				} else if (value instanceof String) {
					// Only the default header extension "h" is accepted
					if ("headerExtension".equals(key)) {
						if (!"h".equals(value)) {
							isValueConfigured = true;		
						}
					} 
				} 
				if (isValueConfigured) {
					messages.formatWarning(new FileContext(tcjsPath), "The TC property '%s' is not (yet) supported for Art TCs.", key);
				} 
			}
			return true;
		} 
		return false;
	}

	/**
	 * Picks the enum for the key and maps the Integer ordinal to a literal name; the value must be
	 * an Integer or the cast fails.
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
		return enumLiteral(cls, (Integer) value);
	}

	/**
	 * Looks up the short key, e.g. targetProject gives targetFolder; keys without an alias return
	 * the full key unchanged.
	 */
	@Override
	protected String getAliasNameIfAny(String skey, String key) {
		String alias = propertiesAliasMap.get(skey);
		if (alias != null) {
			return alias;
		}
		return key;
	}

	/**
	 * Library TCs have no top capsule and get null. Any other TC resolves its first top element
	 * through the resource set and uses that element's name, so the task needs at least one top
	 * element.
	 */
	@Override
	protected String getTopCapsule(ModelBuildTask task) {
		// For non-library TC's, use the name of the first top element
		final boolean [] isLibraryTC = new boolean[1];
		getProperties(task).forEach(entry -> {
			String key = entry.getKey();
			String skey = cppDescriptors.shortName(key);
			
			if (TYPE.equals(skey)) {
				String enumLiteralValue = getEnumLiteralValue(skey, entry.getValue());
				if (CppTransformType.Library.name().equals(enumLiteralValue)) {
					isLibraryTC[0] = true;
					// This return only ends the callback for the current entry; the remaining
					// entries are still visited.
					return;
				}
			}
		});
		
		if (!isLibraryTC[0]) {
			URI ref = ((EntityRef) task.internalGetTopElements().iterator().next()).getURI();
			EObject topCapsule = loader.getResourceSet().getEObject(ref, true);
			return RTUtils.getName(topCapsule);
		}
		return null;
	}

	/**
	 * Each prerequisite that is not an external library and whose TCJS path has a parent becomes
	 * one line, e.g. ws/libA/lib.tcjs gives "    '../libA/lib.tcjs',".
	 */
	@Override
	protected void writePrerequisitesDetails(PrintStream out, ModelBuildTask task, AtomicInteger counter) {
		IPrerequisiteList prerequisiteList = task.getPrerequisites();
		StringBuilder prerequisites = new StringBuilder();
		if (prerequisiteList.size() > 0) {
			for (IModelBuildTask prerequisite : prerequisiteList) {
				if (isExternalLibraryTC(prerequisite)) {
					continue;
				}
				Path tcjsPath = prerequisite.getTCJSPath();
				Path parent = tcjsPath != null ? tcjsPath.getParent() : null;
				if (tcjsPath == null || parent == null){
					continue;
				}
				
				prerequisites.append(ROOT_FOLDER).append(parent.getFileName().toString()).append(FORWARD_SLASH).append(tcjsPath.getFileName().toString()).append(APOSTROPHE).append(COMMA).append(NEW_LINE);
			}
			// Drops only the final newline, so the last entry keeps its trailing comma. Nothing is
			// printed when every prerequisite was skipped.
			if (prerequisites.length() > 1) {
				prerequisites.setLength(prerequisites.length() - 1);
				println(out, prerequisites.toString());
			}
		} else {
			return;
		}
	}
	
	/**
	 * Replaces every occurrence of the placeholder, e.g. "out_$(TCONFIG_NAME)" for task Debug
	 * gives "out_Debug". The value must not be null because contains is called on it.
	 */
	@Override
	protected String getProcessedValue(String key, String value) {
		String processedValue = value;
		if(value.contains(TCONFIG_NAME_VARNAME)) {
			processedValue = processedValue.replace(TCONFIG_NAME_VARNAME, task.getName());
		}
		// Clear leading slash from targetFolder
		if (TARGET_FOLDER.equals(key) && processedValue != null && !processedValue.isBlank()) { 
				return processedValue.startsWith(FORWARD_SLASH) ? processedValue.substring(1) : processedValue;
		}
		return super.getProcessedValue(key, processedValue);
	}

	/**
	 * Evaluates the TCJS file again and writes every assigned key whose short name is not a known
	 * C++ property. String values are wrapped in single quotes; other values are written as
	 * String.valueOf gives them. The output order follows HashSet iteration.
	 */
	@Override
	protected void processCustomProperties(PrintStream out, ModelBuildTask task) {
		Path tcjsPath = task.getTCJSPath();
		IJSTransformConfiguration tc = TCJS.evaluateFast(tcjsPath, null, null);
		String[] properties = CPPDescriptor.getCPPProperties();
		Set<String> cppProperties = new HashSet<String>(Arrays.asList(properties));
		Map<?, ?> propertyAssignments = TCJS.getPropertyAssignments(tc);
		Set<String> customProperties = new HashSet<>();
		for (Object key : propertyAssignments.keySet()) {
			if (key instanceof String) {
				if (!cppProperties.contains(cppDescriptors.shortName((String)key))) {
					customProperties.add((String)key);
				}
			}
		}
		if (!customProperties.isEmpty()) {
			
			for (String property : customProperties) {
				Object value = tc.get(property);
				if (value instanceof String) {
					println(out, "tc.%s = '%s';", property, String.valueOf(value));
				} else {
					println(out, "tc.%s = %s;", property, String.valueOf(value));
				}
			}
		}
	}

	/**
	 * Builds the sources list from the task's own sources plus those of its external library
	 * prerequisites. No list is written when the task has no sources or when auto-deps is enabled.
	 */
	@Override
	protected void exportCustomSources(PrintStream out) {
		ISources internalGetSources = task.internalGetSources();
		if (internalGetSources == null || internalGetSources.isEmpty()) {
			return;
		}
		if (isAutoDepsEnabled) {
			return;
		}
		StringBuilder sources = new StringBuilder();
		// Only the task's own sources decide whether the dummy.art entry is needed; sources from
		// prerequisites do not count.
		boolean noArtFiles = updateSources(internalGetSources, sources);
		// Include export elements from External library prerequisites
		IPrerequisiteList prerequisites = task.getPrerequisites();
		for (IModelBuildTask modelBuildTask : prerequisites) {
			if (modelBuildTask instanceof ModelBuildTask) {
				if (isExternalLibraryTC(modelBuildTask)) {
					updateSources(((ModelBuildTask) modelBuildTask).internalGetSources(), sources);
				}
			}
		}
		// Do not configure any source properties, if there is no source file.
		if (sources.toString().isBlank()) {
			return;
		}
		println(out, "tc.sources = [");
		if (sources.length() > 1) {
			// Drop the trailing newline
			sources.setLength(sources.length() - 1);
		}
		// The placeholder goes after the last entry's comma, giving e.g. "    'Util.cpp',\n
		// 'Util.h','dummy.art'".
		if (noArtFiles) {
			sources.append("'dummy.art'");
		}
		println(out, sources.toString());
		println(out, "];");
	}
	
	/**
	 * Capsules, protocols, and passive classes that have a state machine and are not a union or
	 * typedef produce "    'Name.art',". Any other named element produces a .cpp and a .h line,
	 * prefixed by the current task's source subdirectory when it is set, e.g. "
	 * 'src/Util.cpp',". Returns true when no .art line was added.
	 */
	private boolean updateSources(ISources internalGetSources, StringBuilder sources) {
		boolean noArtFiles = true;
		Set<EObject> sourceElements = new HashSet<>();
		updateSources(internalGetSources, sourceElements);
		// The subdirectory is always read from the stored task, including when the sources belong
		// to a prerequisite.
		Object subDirectory = task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory");
		for (EObject element : sourceElements) {
			String name = RTUtils.getName(element);
			if(name==null || name.isBlank()) {
				continue;
			}
			if(RTUtils.isCapsule(element) || RTUtils.isProtocol(element) || 
				(RTUtils.isPassiveClass(element) && RTUtils.getStateMachine((org.eclipse.uml2.uml.Class) element) != null && !ArtModelCompilerUtil.isClassUnionOrTypedef(element)) 
			) {
				sources.append(String.format("    '%s.art'", name)).append(COMMA);
				sources.append(NEW_LINE);
				noArtFiles = false;
			} else {
				if (element != null) {
					String subDirectoryPath = "";
					if (subDirectory instanceof String && !((String)subDirectory).isBlank()) {
						subDirectoryPath = String.format("%s/", subDirectory);
					}
					String cppSourceFilePath = String.format("    '%s%s.cpp'", subDirectoryPath, name);
					sources.append(cppSourceFilePath).append(COMMA);
					sources.append(NEW_LINE);
					String headerFilePath = String.format("    '%s%s.h'", subDirectoryPath, name);
					sources.append(headerFilePath).append(COMMA);
					sources.append(NEW_LINE);
				}
			}
		}
		return noArtFiles;
	}

	/**
	 * When the only source is a package that is a root Package of its resource, the method returns
	 * with nothing collected. Otherwise each source is resolved, loading it if needed, and then
	 * expanded.
	 */
	private void updateSources(ISources internalGetSources, Set<EObject> sourceElements) {
		int size = internalGetSources.size();
		for (EntityRef entityRef : internalGetSources) {
			EObject element = loader.getResourceSet().getEObject(entityRef.getURI(), true);
			if (size == 1 && element instanceof org.eclipse.uml2.uml.Package && element.eResource() != null && !element.eResource().getContents().isEmpty()) {
				if (isRootPackage(element)) {
					return;
				}
			}
			updateSourceElements(element, sourceElements);
		}
	}

	/**
	 * True when the element is one of the top-level Package contents of its own resource.
	 */
	private boolean isRootPackage(EObject element) {
		for (EObject rootElement : element.eResource().getContents()) {
			if (rootElement instanceof org.eclipse.uml2.uml.Package) {
				if (element.equals(rootElement)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks packages recursively and keeps only passive classes, alias types, enumerations,
	 * artifacts and elements supported for Art export. The set ensures each element is listed once
	 * even if it is reached twice.
	 */
	private void updateSourceElements(EObject element, Set<EObject> sourceElements) {
		if (element instanceof org.eclipse.uml2.uml.Package) {
			EList<PackageableElement> packagedElements = ((org.eclipse.uml2.uml.Package) element).getPackagedElements();
			for (EObject eObject : packagedElements) {
				updateSourceElements(eObject, sourceElements);
			}
		} else if (
			// Passive Class
			RTUtils.isPassiveClass(element) ||
			// Alias Type
			RTUtils.isAliasType(element) ||
			// Enumeration
			RTUtils.isEnumeration(element) ||
			// Artifact
			(element instanceof Artifact) ||
			// Subjected for Art File generation
			ArtModelCompilerUtil.isArtExportSupported(element)
			) {
			sourceElements.add(element);
		} else {
			return;
		}
	}	

}
