/*
 * Drives a one-shot UML-to-C++ code generation run and serves as the shared context that mapping,
 * validation, transformer and writer classes call back into. A caller sets a model loader and
 * options (and optionally a filter) before calling generate(). generate() then handles each build
 * task of the loader in turn: it resets per-task tools, builds the model-to-node and node-to-file
 * mappings, validates, transforms to C++, writes sources and makefiles, and optionally exports to
 * Art. The per-task fields (mappings, workspace, type manager, framework, evaluator, caches) are
 * rebuilt for each task. Helpers for types, visibility, documentation and C++ attributes read that
 * shared state.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl;

import com.hcl.xtools.modelcompiler.common.IModelLoader;
import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.hcl.xtools.modelcompiler.common.cpp.ICPPGenFilter;
import com.hcl.xtools.modelcompiler.common.cpp.ICPPTransformer;
import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.hcl.xtools.modelcompiler.properties.PropertiesManagerService;
import com.hcl.xtools.modelcompiler.properties.impl.RTPropertiesActionDelegator;
import com.hcl.xtools.transform.tcjs.impl.cpp.ICPPEnums;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPDocumentedElement;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.cpp2.model.CPPWorkspace;
import com.ibm.xtools.modelcompiler.common.eval.IConstantEvaluator;
import com.ibm.xtools.modelcompiler.common.io.ProjectGenerator;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.properties.impl.CppMCAnnotationPropertiesDescriptor;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.tc.CppDocCommentStyle;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.MCRefactoringData;
import com.ibm.xtools.modelcompiler.generator.cpp.build.BuildInfo;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.ISourceDepCollector;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.SourcesDeps;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.FileMappingCollector;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.ModelToNodeMapping;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.NodeToFileMapping;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPContext;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPGenUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.FieldInfo;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.UMLAbstractPropertyRuleValidator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeManager;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.CPPTypeParser;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CPPGenFilterHelper;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.ConstantEvaluator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.HTMLToPlainTextConverter;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.PropertyAccessorCache;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.validation.NodeValidator;
import com.ibm.xtools.modelcompiler.generator.make.DepExtractor;
import com.ibm.xtools.modelcompiler.generator.make.MakefileGenerator;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElementFactory;
import com.ibm.xtools.modelcompiler.models.cpp.util.CPPFramework;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModifierExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppNames;
import com.ibm.xtools.modelcompiler.models.cpp.util.DocExtension;
import com.ibm.xtools.modelcompiler.models.cpp.util.FileGenerationExtension;
import com.ibm.xtools.modelcompiler.models.cpp.util.TargetRTS;
import com.ibm.xtools.modelcompiler.models.cpp.writer.CPPSourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.common.util.CacheAdapter;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * UML model to C++ code transformation generator.
 */
public class CPPGenerator implements ICPPGenerator {
	/**
	 * Defaults to a logging list; setMessageList replaces it, and error counts taken from it
	 * decide whether generation of each task proceeds.
	 */
	protected MessageList messages = new LoggingMessageList();
	protected IRTModelLoader loader;
	protected ModelToNodeMapping nodeMapping;
	protected NodeToFileMapping fileMapping;
	protected SourceElementFactory sourceElementFactory;
	protected CPPSourceWriter writer;
	protected CPPWorkspace workspace;
	protected PropertiesManagerService propertyService;
	protected PropertyAccessorCache propertyAccessorCache;
	protected CPPTypeManager typeManager;
	public ICPPTransformer transformerUML = null;
	public ICPPTransformer transformerART = null;
	protected CPPFramework framework;
	protected IConstantEvaluator evaluator;
	protected Map<Option, Object> options = new HashMap<Option, Object>();
	/**
	 * Set on the first generate() call so an instance can run only once; a second call throws.
	 */
	protected final AtomicBoolean executed = new AtomicBoolean(false);
	/**
	 * Cache shared with transformation code; setRoot clears it at the start of each build task so
	 * entries never leak between tasks.
	 */
	protected final Map<EObject, EObject> model2ModelCache = new HashMap<EObject, EObject>();
	protected BuildInfo buildInfo;
	/**
	 * A TreeSet keeps registered makefile paths sorted and free of duplicates.
	 */
	protected final Set<Path> makefiles = new TreeSet<Path>();
	protected ICPPGenFilter filter;
	protected CPPGenFilterHelper filterHelper;
	protected IModelBuildTask rootTask;
	protected boolean analysisMode = false;
	protected boolean generateImplementation = true;
	protected ISourceDepCollector sourceDepCollector;
	protected FileMappingCollector fileMappingCollector;
	protected Env env;
	/**
	 * Ensures traceFilter dumps the filter contents at most once per generator.
	 */
	final AtomicBoolean filterPrinted = new AtomicBoolean(false); //for tracing
	final UMLAbstractPropertyRuleValidator abstractValidator = new UMLAbstractPropertyRuleValidator(this);
	/**
	 * Overwritten in setRoot from the task property or the default option, before init() passes it
	 * to CPPFramework; the attribute helpers compare against it (14, 17, 20).
	 */
	protected int cppCodeStandard = 17;	// default compilation standard is C++17

	@Override
	public ICPPGenerator setMessageList(MessageList messages) {
		this.messages = messages;
		return this;
	}

	/**
	 * Builds the property service from a delegator that carries the C++ annotation descriptor
	 * bound to the given loader.
	 */
	void initializePropertyService(IModelLoader loader) {
		RTPropertiesActionDelegator delegator = new RTPropertiesActionDelegator();
		delegator.addDescriptor(new CppMCAnnotationPropertiesDescriptor(delegator, loader));
		propertyService = new PropertiesManagerService(delegator);
	}

	/**
	 * Initializes the model loader.
	 */
	@Override
	public ICPPGenerator setModelLoader(IModelLoader loader) {
		// The cast requires the loader to be an IRTModelLoader; any other implementation fails
		// here with ClassCastException.
		this.loader = (IRTModelLoader) loader;
		initializePropertyService(loader);
		env = loader.getEnv();
		// BuildInfo is created with a back reference to this generator, so env and the property
		// service must already be set, as they are by the two lines above.
		buildInfo = new BuildInfo(this);
		return this;
	}

	/**
	 * Clears static parser and dependency-extractor caches, which would otherwise keep data across
	 * generator instances.
	 */
	void cleanCacheData() {
		CPPTypeParser.clearCache();
		DepExtractor.clearCache();
	}

	/**
	 * Main transformation entry point
	 */
	@Override
	public void generate() {
		if (executed.compareAndSet(false, true)) {
			if (!validateArguments()) {
				return;
			}

			// Counts tasks handled in listing mode only; it is passed to listTCInfo to number each
			// task's output.
			int nTask = 0;
			for (IModelBuildTask task : loader.getBuildTasks()) {
				// Baseline error count for this task, so the checks below react only to errors
				// raised while processing this task, not earlier ones.
				int errorCount = messages.errorsCount();
				setRoot(task);
				transformUMLModel();
				// The node mapping must exist before file mapping, validation and listing, which
				// all read nodeMapping.
				generateNodeMapping();

				// In organize-sources mode only the node mapping is built; file mapping,
				// validation and writing are skipped for every task.
				if (getOption(Option.ORGANIZE_SOURCES) != null) {
					messages.formatInfo("Skipping transformations because of organize sources mode");
					continue;
				}

				generateFileMapping();

				// Listing mode needs the file mapping but stops before validation and any output.
				if (getOption(Option.LIST_TC_INFO) != null) {
					listTCInfo(nTask++);
					messages.formatInfo("Skipping transformations because of listing mode");
					continue;
				}

				validate();

				// Sources and makefiles are produced only when this task raised no new errors; the
				// write steps also return early on their own when the message list reports any
				// errors.
				if (messages.errorsCount() - errorCount == 0) {	//no errors during validation
					transformToCPP();
					writeSourceFiles();
					writeMakefiles();
				} else {
					messages.formatError("Skipping code generation because of errors");
				}
				// Art export runs after the C++ steps and is subject to the same per-task error
				// check, so errors from transforming or writing also block it.
				if (getBooleanOption(Option.EXPORT_ART, false)) {
					if (messages.errorsCount() - errorCount == 0) {	//no errors during validation
						transformToArt();
					} else {
						messages.formatError("Skipping art file generation because of errors");
					}
				}
				
				if (messages.errorsCount() - errorCount > 0 ) {
					messages.formatError("Transformation completed with %d error(s)", messages.errorsCount() - errorCount); //summary at the end
				}
			}
			// Runs once after all tasks to drop static and cross-reference caches that would
			// otherwise keep the loaded models reachable.
			cleanMFCache();
		} else {
			throw new IllegalStateException("CPP Generator: this instance was already executed");
		}
	}

	/**
	 * Clears static caches, the source element factory and the UML2 CacheAdapter, then uses
	 * reflection to set the adapter's inverseCrossReferencer field to null; any reflection failure
	 * is ignored.
	 */
	private void cleanMFCache() {
		cleanCacheData();
		DepExtractor.clearCache();
		if (sourceElementFactory != null) {
			sourceElementFactory.clear();
		}
		//Clear the cross-reference data through reflection
		CacheAdapter adapter = CacheAdapter.getInstance();
		adapter.clear();
		Class<?> adapterClass = adapter.getClass();
		try {
			Field myField = getField(adapterClass, "inverseCrossReferencer");
			if (myField != null) {
				myField.setAccessible(true);
				myField.set(adapterClass, null);
			}
		} catch (Exception ex) {
			//failures are ignored
		}
	}

	/**
	 * Looks up a declared field by name on the class and then on each superclass in turn. It
	 * rethrows the original NoSuchFieldException once the top of the hierarchy is passed.
	 */
	private static Field getField(Class<?> clazz, String fieldName)
			throws NoSuchFieldException {
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			Class<?> superClass = clazz.getSuperclass();
			if (superClass == null) {
				throw e;
			} else {
				return getField(superClass, fieldName);
			}
		}
	}

	/**
	 * The DISABLE_VALIDATION option skips all checks. DISABLE_TC_VALIDATION skips only the node
	 * validator, while the path conflict check still runs.
	 */
	protected void validate() {
		if (!getBooleanOption(Option.DISABLE_VALIDATION, false)) {
			if (!getBooleanOption(Option.DISABLE_TC_VALIDATION, false)) {
				messages.formatInfo("Validating transformation configurations...");
				new NodeValidator(this).validate();
				messages.formatInfo("Validating transformation configurations... Done");
			}

			messages.formatInfo("Validating generated source files...");
			validatePaths();
			messages.formatInfo("Validating generated source files... Done");

			// The counts here are totals of the whole message list, so they include errors and
			// warnings from earlier tasks.
			messages.formatInfo("Validation completed with (%d) errors and (%d) warnings", messages.errorsCount(), messages.warningsCount());
		} else {
			messages.formatInfo("Validation has been disabled");
		}
	}

	/**
	 * The generated-file-name to owner map and the reported set are shared across all non-Art
	 * nodes, so conflicts are found between nodes too.
	 */
	protected void validatePaths() {
		Map<String, Object> file2Object = new LinkedHashMap<String, Object>();
		Set<Object> reportedDuplicates = new LinkedHashSet<Object>();

		nodeMapping.forEach(node -> {
			if (!node.isArtTC()) {
				node.getFileMapping().forEach(mapping -> {
					validatePath(mapping, file2Object, reportedDuplicates);
				});
			}
		});
	}

	/**
	 * Registers the header and body file names a mapping will produce and reports any name already
	 * taken. A file that generates neither is ignored.
	 */
	protected void validatePath(Node.FileMapping mapping, final Map<String, Object> file2Object, final Set<Object> reportedDuplicates) {
		CPPSourceFile file = mapping.sourceFile;
		boolean gen_H = FileGenerationExtension.generateHeader(file);
		boolean gen_CPP = FileGenerationExtension.generateImplementation(file);
		if (!gen_H && !gen_CPP) {
			return;
		}
		// The leading character of the fully qualified name is dropped, and a dot is appended
		// before the extension; for example /src/Foo becomes src/Foo. plus the header or body
		// extension.
		String path = file.getFullyQualifiedName().substring(1) + '.';
		// Unit mappings are attributed to their node, reported with a file context; other mappings
		// are attributed to their model element, reported with an EObject context.
		Object obj = mapping.isUnit() ? mapping.getNode() : mapping.eObject;

		Object old_H = null, old_CPP = null;
		if (gen_H) {
			old_H = file2Object.put(path + file.getHeaderExtension(), obj);
		}
		if (gen_CPP) {
			old_CPP = file2Object.put(path + file.getBodyExtension(), obj);
		}
		// A header clash takes precedence for the reported path; otherwise the body clash is
		// reported.
		Object old = old_H != null ? old_H : old_CPP;
		if (old != null) {
			String reportedPath = path + (old_H != null ? file.getHeaderExtension() : file.getBodyExtension());
			// The earlier owner is reported only the first time it conflicts, while the new owner
			// is always reported. Adding the new owner to the set stops it being reported again if
			// it later becomes the earlier owner in another clash.
			if (reportedDuplicates.add(old)) {
				reportDuplicatePath(old, reportedPath);
			}
			reportDuplicatePath(obj, reportedPath);
			reportedDuplicates.add(obj);
		}
	}

	/**
	 * Objects that are neither EObject nor Node are silently not reported.
	 */
	protected void reportDuplicatePath(Object obj, String path) {
		if (obj instanceof EObject) {
			EObject eobj = (EObject) obj;
			messages.formatError(new EObjectContext(eobj), "Conflict in generated file name : %s", path); //EObject context
		} else if (obj instanceof Node) {
			Node node = (Node) obj;
			messages.formatError(new FileContext(node.getNodeFile()), "Conflict in generated file name : %s", path); //File context
		}
	}

	/**
	 * Joins the library paths configured on an external node with commas, for the listing's target
	 * column.
	 */
	protected String getExternalTargetsList(Node node) {
		StringJoiner sj = new StringJoiner(", ");
		for (String element : MakefileGenerator.getPaths(node, "com.ibm.xtools.umldt.rt.transform.cpp.Libraries")) {
			sj.add(element);
		}
		return sj.toString();
	}

	/**
	 * Prints either a sources listing or a per-node summary for the current task, depending on the
	 * LIST_TC_INFO value. Nodes are walked from the end of the ordered list backwards, and RT
	 * component nodes are skipped in both modes.
	 */
	protected void listTCInfo(int nRoot) {
		String value = getOption(Option.LIST_TC_INFO);
		if (value == null) {
			return;
		}
		String ss = "-------------------------------------------------------------------------------------------------";
		info("Listing information for %s", rootTask.getLabel());
		List<Node> nodes = nodeMapping.getOrderedNodes(0);
		// In sources mode each non-component node lists its sources as name, qualified name and
		// kind. A node without sources gets a single "empty" row.
		if ("sources".equals(value)) {
			//sources listing mode
			info(ss);
			info("TC, Qualified name, Kind");
			info(ss);
			// Updated whenever an executable node is visited, so the element matching the latest
			// executable's top capsule is labelled TOP Capsule.
			EObject topCapsule = null;	//the first top capsule for executables
			for (int j = nodes.size() - 1; j >= 0; j--) {
				Node node = nodes.get(j);
				if (node.isRTComponent()) {
					continue;
				}
				if (node.isExecutable()) {
					topCapsule = node.getTopCapsule();
				}
				String tcName = node.getNameForLog(this);
				if (!node.getSources().isEmpty()) {
					for (EObject eObject : node.getSources()) {
						if (eObject instanceof NamedElement) {
							NamedElement element = (NamedElement) eObject;
							messages.formatListing("%s, %s, %s", tcName, element.getQualifiedName(), //
									element.equals(topCapsule) ? "TOP Capsule" : RTUtils.getUMLElementKind(element) //
							);
						}
					}
				} else {
					messages.formatListing("%s, %s, %s", tcName, "--- ", "empty");
				}
			}
			info(ss);
		} else {
			//default listing mode
			info(ss);
			info("Id, TOP_NODE or SUPPLIER, EXE or LIB or EXT, TC, Target project folder, Build folder, Target name");
			info(ss);
			String kind = "TOP_NODE";
			VarReplacer replacer = null;
			for (int j = nodes.size() - 1; j >= 0; j--) {
				Node node = nodes.get(j);
				if (node.isRTComponent()) {
					continue;
				}
				// The platform variable replacer is built from the first listed node and reused
				// for all later rows.
				if (replacer == null) {
					replacer = MakefileGenerator.getNewPlatformVarReplacer(node, messages);
				}
				boolean specified = MakefileGenerator.getNodeTargetDir(node) != null;
				// The first column is nRoot + 1 printed with two digits, so the first listed task
				// shows as 01.
				messages.formatListing("%02d, %s, %s, %s, %s, %s, %s",//
						nRoot + 1, //
						kind,//
						node.isExternal() ? "EXT" : node.isExecutable() ? "EXE" : "LIB", //
						node.getNameForLog(this),//
						specified ? MakefileGenerator.getNodeTargetDir(node) : "__NOT_SPECIFIED__",//
						specified ? (node.isExternal() ? MakefileGenerator.getNodeTargetDir(node) : MakefileGenerator.getNodeBuildDir(node)) : "__NOT_SPECIFIED__", //
						node.isExternal() ? getExternalTargetsList(node) : replacer.replace(MakefileGenerator.getNodeTargetName(node))//
				);
				// Only the first listed node is labelled TOP_NODE; every later row is a SUPPLIER.
				kind = "SUPPLIER";
			}
			info(ss);
		}
	}

	/**
	 * Makes the task current and prepares per-task state; the code standard must be set before
	 * init() because the framework is created from it.
	 */
	protected void setRoot(IModelBuildTask task) {
		messages.formatInfo("Processing transformation configuration: %s", task.getLabel());
		rootTask = task;
		String value = (String) rootTask.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CppCodeStandard");
		// The task's own code standard property wins; the default option is used only when the
		// task has none.
		setCodeStandard(value == null ? getOption(Option.CPLUSPLUS_CODE_STD_DEFAULT) : value);
		init();
		model2ModelCache.clear();
	}

	/**
	 * Initialization of internal tools and state for transformation.
	 */
	protected void init() {
		// Rebuilds each per-task helper from scratch. CODE_COMPLIANCE_CLANG_TIDY is unboxed
		// directly, so that option is expected to hold a Boolean when this runs.
		ProjectGenerator.init();
		filterHelper = new CPPGenFilterHelper(filter, loader, messages);
		sourceElementFactory = new SourceElementFactory(loader.getPlatformURIResolver());
		propertyAccessorCache = new PropertyAccessorCache();
		// The property accessor cache and type manager each receive this generator so they can
		// call back into its options and helpers.
		propertyAccessorCache.setGenerator(this);
		typeManager = new CPPTypeManager();
		typeManager.setGenerator(this);
		framework = new CPPFramework(typeManager, //
				cppCodeStandard, ((Boolean) getOption(Option.CODE_COMPLIANCE_CLANG_TIDY)).booleanValue(), //
				TargetRTS.getVersion(rootTask, messages));
		evaluator = new ConstantEvaluator(this);
		fileMappingCollector = new FileMappingCollector(this);
	}

	/**
	 * Placeholder for expanding the UML model; only traces.
	 */
	protected void transformUMLModel() {
		trace("TODO: Expanding UML model");
	}

	/**
	 * Dependency analysis is turned off in analysis mode. build() returns the C++ workspace that
	 * writeSourceFiles later writes out.
	 */
	protected void generateNodeMapping() {
		nodeMapping = new ModelToNodeMapping(messages, loader);
		nodeMapping.setAnalyzeDependencies(!analysisMode);
		nodeMapping.setGenerator(this);
		workspace = nodeMapping.build(rootTask);
		nodeMapping.trace();
	}

	/**
	 * Requires generateNodeMapping to have run, since the file mapping is built over nodeMapping.
	 */
	protected void generateFileMapping() {
		fileMapping = new NodeToFileMapping(messages, nodeMapping);
		fileMapping.setGenerator(this);
		fileMapping.generate();
	}

	public FileMappingCollector getFileMappingCollector() {
		return fileMappingCollector;
	}

	/**
	 * A fresh dependency collector is installed for each transformation, replacing any collector
	 * set earlier through setSourceDepCollector.
	 */
	protected void transformToCPP() {
		if (getBooleanOption(Option.GENERATE_SOURCES, true)) {
			info("Transforming model...");
			this.sourceDepCollector = new SourcesDeps();
			CPPTransformer.transform(this);
		} else {
			info("Skipping transformations/source file generation");
		}
	}

	private void transformToArt() {
		info("Transforming to Art...");
		ArtTransformer.transform(this);
	}

	/**
	 * Writes the transformed workspace through a new CPPSourceWriter. Analysis mode, any recorded
	 * error, or GENERATE_SOURCES set to false skip it.
	 */
	protected void writeSourceFiles() {
		if (analysisMode) {
			return;
		}
		if (messages.wereErrors()) {
			return;
		}
		if (getBooleanOption(Option.GENERATE_SOURCES, true)) {
			info("Generating source files...");
			try {
				// When refactoring data is requested it is resolved against the loader before the
				// writer receives it.
				MCRefactoringData refactoringData = getOption(Option.COLLECT_REFACTOR_DATA);
				if (refactoringData != null) {
					refactoringData.resolve(loader);
				}
				writer = new CPPSourceWriter(messages, env, getOption(Option.OUTPUT_LOCATION), getWriteMode(), refactoringData);
				// Project cleanup is turned off when only a filtered subset is generated or when
				// generating for export.
				if (hasFilter() || getBooleanOption(Option.GENERATE_FOR_EXPORT, false)) {
					writer.setCleanupProjects(false);
				}
				if (getBooleanOption(Option.EXPORT_ART, false)) {
					writer.setExportArt(true);
				}
				IStatus status = writer.generate(Collections.singletonList(workspace));
				if (!status.isOK()) {
					error("Failed to generate files");
					report(status);
				} else {
					info("Generated %d files", writer.getNumberOfWrittenFiles());
				}
				// Mapping output is written after the writer whether or not it reported a failing
				// status, but not after an IOException.
				writeMapping();
			} catch (IOException e) {
				error("Failed to generate files");
				messages.add(new Message(e));
			}
		}
	}

	/**
	 * Generates CDT makefiles for external nodes, then this generator's makefiles and build info.
	 * Each stage stops if errors have been recorded so far.
	 */
	protected void writeMakefiles() {
		if (analysisMode) {
			return;
		}
		if (messages.wereErrors()) {
			return;
		}
		if (getOption(Option.COLLECT_REFACTOR_DATA) == null) {
			// CDT makefile generation is skipped while collecting refactoring data.
			generateCDTMakefiles();
		}
		if (messages.wereErrors()) {
			return;
		}

		if (!hasFilter()) {	//makefile generation should be completely disabled for filter mode
			String cdtProjectInfoFile = getOption(Option.GENERATE_CDT_PROJECT_INFO);
			// A MakefileGenerator is needed either to write makefiles or to write the CDT project
			// info XML, so it is created if either is requested.
			if (getBooleanOption(Option.GENERATE_MAKEFILES, true) || cdtProjectInfoFile != null) {
				try {
					MakefileGenerator makefileGenerator = new MakefileGenerator(this);
					// The constructor may record errors instead of throwing; those are detected
					// here and abort the rest.
					if (messages.wereErrors()) {
						error("Failed to initialize Makefile generator");
						return;
					}
					if (getBooleanOption(Option.GENERATE_MAKEFILES, true)) {
						info("Generating Makefiles...");
						makefileGenerator.generate();
						info("Generating Makefiles... Done");
					}
					if (cdtProjectInfoFile != null) {
						info("Generating XML file with CDT projects info...");
						makefileGenerator.generateCDTProjectInfo(Paths.get(cdtProjectInfoFile));
						info("Generating XML file with CDT projects info... Done");
					}
				} catch (IOException e) {
					error("Failed to generate files");
					messages.add(new Message(e));
				}
			} else {
				info("Skipping Makefiles generation");
			}
			// Build info is produced when makefiles are generated or when a BUILD option is set.
			if (getBooleanOption(Option.GENERATE_MAKEFILES, true) || getOption(Option.BUILD) != null) {
				buildInfo.generate(rootTask);
			}
			// Make commands are printed only when makefiles were produced and no build was
			// requested.
			if (getBooleanOption(Option.GENERATE_MAKEFILES, true) && getOption(Option.BUILD) == null) {
				Node node = getNode(rootTask);
				if (node != null) {
					node.getConfigData().printMakeCommands(messages);
				}
			}
		} else {
			if (getBooleanOption(Option.GENERATE_MAKEFILES, true)) {
				info("Skipping Makefiles generation because of selected sources generation mode (--genSource)");
			}
		}
	}

	/**
	 * Collects external nodes that name a CDT project, then asks the RTE client to generate
	 * makefiles for each as "project/configuration". When the client is not connected nothing is
	 * generated, but the client is still closed and "Done" is logged.
	 */
	protected void generateCDTMakefiles() {
		LinkedHashSet<Node> externalTCs = new LinkedHashSet<Node>();
		nodeMapping.getOrderedNodes().filter(node -> node.isExternal() && node.CDTProject != null).forEach(node -> externalTCs.add(node));
		if (externalTCs.isEmpty()) { 
			return; 
		}
		info("Generating makefiles for CDT projects...");
		RTEClient rteClient = new RTEClient(this);
		if (rteClient.isConnected()) {
			for (Node node : externalTCs) {
				info("Generating %s : CDT project = %s, CDT configuration = %s", node.getNameForLog(this), node.CDTProject, node.CDTConfiguration);
				List<String> configuration = new ArrayList<String>();
				configuration.add(node.CDTProject + "/" + node.CDTConfiguration); //$NON-NLS-1$
				rteClient.generateMakefiles(configuration);
			}
		}
		rteClient.close();
		info("Generating makefiles for CDT projects... Done");
	}

	/**
	 * Writes the model-to-file mapping and sync map when their options are set, then snippet
	 * checksums when a checksum stream is given.
	 */
	protected void writeMapping() {
		if (analysisMode) {
			return;
		}
		String syncMap = getOption(Option.GENERATE_SYNC_MAP);
		String file = getOption(Option.WRITE_MAP_INFO);
		if (file != null || syncMap != null) {
			// Mapping data is collected once into the shared collector, which serves both the
			// mapping file and the sync map.
			fileMapping.collectMapping(fileMappingCollector);
		}
		if (file != null) {
			Path path2 = Paths.get(file);
			// Missing parent folders and the file itself are created first. A failure is reported
			// and returns before the sync map and checksums are written.
			if (!Files.exists(path2)) { //create the output file and its folders
				try {
					Path parent = path2.getParent();
					if (parent != null) {
						Files.createDirectories(parent);
					}
					path2 = Files.createFile(path2); //this line should fail, if bad path
				} catch (Exception e) {
					error("Failed to export model to file mapping info. Can't create file %s ", path2.toString());
					messages.add(new Message(e));
					return;
				}
			}
			info("Writing model to file mapping to '%s'", path2);
			fileMappingCollector.write(path2);
		}
		if (syncMap != null) {
			fileMappingCollector.writeSyncMap(syncMap);
		}

		OutputStream checksums = getOption(Option.GENERATE_CHECKSUM_INFO);

		try {
			if (checksums != null) {
				// The checksum stream belongs to the caller; it is written to here but not closed.
				sourceElementFactory.writeChecksums(checksums);
			} // else nothing do to
		} catch (Exception e) {
			error("Failed to write information about code snippet checksums");
			messages.add(new Message(e));
		}
	}

	/**
	 * Fails when no loader was set; it also fails if errors were already recorded before
	 * generate().
	 */
	protected boolean validateArguments() {
		if (loader == null) {
			error("CPP Generator: no input file(s)");
		}
		return !messages.wereErrors();
	}

	public boolean isValidationEnabled() {
		return !getBooleanOption(Option.DISABLE_VALIDATION, false);
	}

	public void trace(String msg, Object... args) {
		if (messages.isTraceEnabled()) {
			messages.trace(msg, args);
		}
	}

	public void error(String msg, Object... args) {
		messages.formatError(msg, args);
	}

	public void error(EObject context, String msg, Object... args) {
		messages.formatError(new EObjectContext(context), msg, args);
	}

	public void warning(String msg, Object... args) {
		messages.formatWarning(msg, args);
	}

	public void warning(EObject context, String msg, Object... args) {
		messages.formatWarning(new EObjectContext(context), msg, args);
	}

	public void info(String msg, Object... args) {
		messages.formatInfo(msg, args);
	}

	public void info(EObject context, String msg, Object... args) {
		messages.formatInfo(new EObjectContext(context), msg, args);
	}

	/**
	 * Walks a MultiStatus tree recursively and reports each non-OK leaf. Leaves with an exception
	 * become exception messages; the others become plain errors.
	 */
	public void report(IStatus status) {
		if (status == null || status.isOK()) {
			return;
		}
		if (status instanceof MultiStatus) {
			MultiStatus ms = (MultiStatus) status;
			for (IStatus s : ms.getChildren()) {
				report(s);
			}
			return;
		}
		if (status.getException() != null) {
			messages.add(new Message(status.getMessage(), status.getException()));
		} else {
			error(status.getMessage());
		}
	}

	/**
	 * Rejects a non-null value that is not an instance of the option's declared class. Null values
	 * are stored, so getOption then returns null, and a null option is ignored.
	 */
	@Override
	public ICPPGenerator setOption(Option option, Object value) {
		if (option != null) {
			if (value != null && !option.clazz.isInstance(value)) {
				throw new IllegalArgumentException(String.format("Option %s expects %s but received <%s> %s", option, option.clazz, value.getClass(), value)); //$NON-NLS-1$
			}
			options.put(option, value);
		}
		return this;
	}

	@Override
	public Map<Option, Object> getOptions() {
		return options;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOption(Option option) {
		return (T) options.get(option);
	}

	/**
	 * An unset or null option yields the given default.
	 */
	public boolean getBooleanOption(Option option, boolean defaultValue) {
		Boolean v = getOption(option);
		return v == null ? defaultValue : v.booleanValue();
	}

	public SourceElementFactory getSourceElementFactory() {
		return sourceElementFactory;
	}

	@Override
	public MessageList getMessageList() {
		return messages;
	}

	@Override
	public IRTModelLoader getModelLoader() {
		return loader;
	}

	public CPPTypeManager getTypeManager() {
		return typeManager;
	}

	public CPPFramework getFramework() {
		return framework;
	}

	public Node getNode(IModelBuildTask task) {
		return nodeMapping.getNode(task);
	}

	public Node getOwningNode(EObject eObject) {
		return nodeMapping.getOwningNode(eObject);
	}

	public CPPDataType getParameterType(Parameter parameter) {
		return parameter != null ? typeManager.getParameterType(parameter) : null;
	}

	/**
	 * Uses the native type string when set; otherwise it resolves the possibly redefined UML type
	 * of the property.
	 */
	public CPPDataType getPropertyType(Property property) {
		String nativeType = newPropertyAccessor(property).getNativeType();
		Type umlType = null;
		if (nativeType == null) {
			// when nativeType is not specified, specialize it - get the redefining Type
			umlType = RTRedefUtil.getType(property, property);
		}
		return typeManager.getPropertyType(property, nativeType, umlType);
	}

	public CPPDataType getPropertyType(Property property, String nativeType, Type umlType) {
		return property != null ? typeManager.getPropertyType(property, nativeType, umlType) : null;
	}

	/**
	 * A null capsule maps to the runtime base name RTActor; otherwise the trimmed name is
	 * suffixed, so Pinger becomes Pinger_Actor. The base argument is not consulted.
	 */
	public String getCapsuleName(Classifier capsule, Classifier base) {
		if (capsule == null) {
			return "RTActor";
		}
		return RTUtils.getTrimmedName(capsule).concat("_Actor");
	}

	public String getCapsulePostfix() {
		return CPPGenUtils.ACTOR_SUFFIX;
	}

	/**
	 * An explicit C++ visibility from properties wins. Only UNSPECIFIED falls back to the UML
	 * visibility, where package visibility maps to UNSPECIFIED.
	 */
	public CPPVisibility translateVisibility(CppPropertyAccessor accessor) {
		CPPVisibility visibility = accessor.getVisibility();
		if (visibility == CPPVisibility.UNSPECIFIED && accessor.getElement() instanceof NamedElement) {
			switch (((NamedElement) accessor.getElement()).getVisibility()) {
			case PUBLIC_LITERAL: return CPPVisibility.PUBLIC;
			case PRIVATE_LITERAL: return CPPVisibility.PRIVATE;
			case PROTECTED_LITERAL: return CPPVisibility.PROTECTED;
			case PACKAGE_LITERAL: return CPPVisibility.UNSPECIFIED;
			}
		}
		return visibility;
	}

	/**
	 * True only for named elements that carry the cpp_excluded keyword.
	 */
	public boolean isExternal(EObject eObject) {
		if (eObject instanceof NamedElement && ((NamedElement) eObject).hasKeyword("cpp_excluded")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	public boolean isGenerating(Node node) {
		if (node != null && !node.isExternal()) {
			return true;
		}
		return false;
	}

	/**
	 * Non-Element inputs get the fixed value 3 without reading properties; elements take the value
	 * from their property accessor.
	 */
	public int getGenerateFileKind(EObject eObject) {
		if (!(eObject instanceof Element)) {
			return 3;
		}
		CppPropertyAccessor accessor = newPropertyAccessor(eObject);
		return accessor.getGenerateFileKind();
	}

	public PropertiesManagerService getPropertyService() {
		return propertyService;
	}

	/**
	 * Throws IllegalArgumentException for anything that is not a UML Element. Every accessor
	 * shares the per-task property accessor cache.
	 */
	public CppPropertyAccessor newPropertyAccessor(EObject eObject) {
		if (!(eObject instanceof Element)) {
			throw new IllegalArgumentException("UML Element expected instead of " + eObject); //$NON-NLS-1$
		}
		return new CppPropertyAccessor(this, (Element) eObject, propertyAccessorCache);
	}

	/**
	 * A missing node or source yields the factory's NO_SOURCE element instead of a new mapping.
	 */
	public SourceElement sourceRef(CPPNode node, EObject source) {
		if (node != null && source != null) {
			return sourceElementFactory.create(node).set(source, null);
		} else {
			return sourceElementFactory.NO_SOURCE();
		}
	}

	public SourceElement sourceRef(CPPNode node, EObject source, SourceElement.RegionKind kind) {
		if (node != null && source != null) {
			return sourceElementFactory.create(node).set(source, kind);
		} else {
			return sourceElementFactory.NO_SOURCE();
		}
	}

	public SourceElement sourceRef(CPPNode node, EObject source, String group, String prop) {
		if (node != null && source != null) {
			return sourceElementFactory.create(node).set(source, group, prop);
		} else {
			return sourceElementFactory.NO_SOURCE();
		}
	}

	public Stream<Node> getOrderedNodes() {
		return nodeMapping.getOrderedNodes();
	}

	public List<Node> getOrderedNodesAsList() {
		return nodeMapping.getOrderedNodes().collect(Collectors.toList());
	}

	public List<Node> getTopNodes() {
		return nodeMapping.getRoots();
	}

	/**
	 * The index must be within the root list, or get throws IndexOutOfBoundsException.
	 */
	public Node getTopNode(int index) {
		return nodeMapping.getRoots().get(index);
	}

	public int getRootCount() {
		return nodeMapping.getRootCount();
	}

	/**
	 * Returns ordered nodes for one root
	 */
	public List<Node> getOrderedNodes(int index) {
		return nodeMapping.getOrderedNodes(index);
	}

	public String getIncludePathFor(EObject element) {
		return fileMapping.getIncludePathFor(element);
	}

	public String getIncludePathFor(Node node) {
		return fileMapping.getIncludePathFor(node);
	}

	public Path getSourcePath(Node node, EObject element) {
		return fileMapping.getSourcePath(node, element);
	}

	/**
	 * Non-external nodes always generate class inclusions; external nodes decide through their own
	 * setting.
	 */
	public boolean getGenerateClassInclusions(Node node) {
		if (!node.isExternal()) {
			return true;
		}
		return node.generateClassInclusion();
	}

	public boolean shouldOptimizeMultiDimAccess() {
		return this.env.isMArrayAccessOptimized();
	}

	/**
	 * Returns true when type can be forward declared
	 */
	public boolean canForwardDeclare(Type type) {
		if (type.equals(CPPGenUtils.topLevelElement(type))) {
			CppPropertyAccessor accessor = newPropertyAccessor(type);
			if (RTUtils.isTemplateInstantiation(type)) {	//template instantiation is never forward declared
				return false;
			}
			if (!accessor.isTypedef()) {
				return accessor.generateClass();
			}
		}
		return false;
	}

	/**
	 * Returns list of non-static class fields. Ports, static, derived,
	 * constexpr, constant and global attributes are excluded.
	 */
	@SuppressWarnings("null")
	public List<FieldInfo> getNonStaticFields(org.eclipse.uml2.uml.Class clazz) {
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		for (Property property : clazz.getOwnedAttributes()) {
			if (property instanceof Port || property.isStatic() || property.isDerived()) {
				continue;
			}
			String name = RTUtils.getTrimmedName(property);
			if (!CppNames.isValidIdentifier(name)) {
				continue;
			}

			CppPropertyAccessor accessor = newPropertyAccessor(property);
			if (accessor.isConstExpr()) {	// constexpr fields are skipped
				continue;
			}
			// Only Constant and Global kinds are skipped; every other attribute kind continues to
			// the type checks.
			switch (accessor.getAttributeKind()) {
			case Constant:
			case Global:
				continue;
			}
			String nativeType = accessor.getNativeType();
			Type umlType = null;
			if (nativeType == null) {
				// specialize the type of this property - get the redefining Type
				umlType = RTRedefUtil.getType(property, property);
				if (umlType == null //
						|| RTUtils.isCapsule(umlType)) {
					continue;
				}
			}
			fields.add(new FieldInfo(property, accessor, nativeType, umlType));
		}
		return fields;
	}

	/**
	 * Dependencies take the style of their first client. The style comes from the node owning the
	 * element's top-level element, with Default used when there is no owner or node.
	 */
	public CppDocCommentStyle getCommentStyle(Element source) {
		if (source instanceof NamedElement || source instanceof Generalization) {
			if (source instanceof Dependency) {
				source = ((Dependency) source).getClients().get(0);
			}
			NamedElement owner = CPPGenUtils.topLevelElement(source);
			if (owner != null) {
				Node node = getOwningNode(owner);
				if (node != null) {
					return node.getCommentStyle();
				}
			}
		}
		return CppDocCommentStyle.Default;
	}

	public String formatDocumentation(Element source) {
		String documentation = CPPGenUtils.getDocumentation(source);
		documentation = HTMLToPlainTextConverter.convertToPlainText(documentation);
		if (!isEmptyDoc(documentation)) {
			CppDocCommentStyle style = getCommentStyle(source);
			switch (style) {
			case Doxygen_JavaDoc:
			case Doxygen_QT:
				// The two Doxygen cases fall through to an empty default, so every other style
				// leaves the text unchanged.
				documentation = '@' + style.toString() + '@' + documentation;
			default: ; //no prefix required 
			}
		}
		return documentation;
	}

	public void setDocumentation(CPPInheritance inheritance, Generalization generalization) {
		setDocumentation(inheritance, true, generalization);
	}

	public void setDocumentation(CPPInheritance inheritance, InterfaceRealization realization) {
		setDocumentation(inheritance, true, realization);
	}

	public void setDocumentation(CPPInclude include, List<String> docs) {
		if (docs.size() > 0) {
			DocExtension.setDocumentation(include, docs);
		}
	}

	/**
	 * Attaches formatted documentation to a C++ element. Inheritance elements take a single text;
	 * other elements take header or body documentation as selected by inHeader. Nothing is set
	 * when the text is empty.
	 */
	public void setDocumentation(CPPDocumentedElement element, boolean inHeader, Element source) {
		String documentation = CPPGenUtils.getDocumentation(source);
		// An undocumented interface operation falls back to the documentation of its call event.
		if ((documentation == null || documentation.length() == 0) &&
				source instanceof Operation && source.getOwner() instanceof Interface) {
			documentation = CPPGenUtils.getDocumentation(RTUtils.getCallEvent((Operation) source));
		}
		documentation = HTMLToPlainTextConverter.convertToPlainText(documentation);
		if (!isEmptyDoc(documentation)) {
			CppDocCommentStyle style = getCommentStyle(source);
			switch (style) {
			case Doxygen_JavaDoc:
			case Doxygen_QT:
				documentation = '@' + style.toString() + '@' + documentation;
			default: ; //no prefix required 
			}
			// Parameter and return tags are appended after the style marker and operation text, so
			// they end up inside the same documented text.
			String paramDocumentation = addParamDocumentation(style, source, documentation);
			if (paramDocumentation != null) {
				documentation = paramDocumentation;
			}
			if (element instanceof CPPInheritance) {
				((CPPInheritance) element).setDocumentation(documentation);
			} else {
				if (inHeader) {
					element.setHeaderDocumentation(documentation);
				} else {
					element.setBodyDocumentation(documentation);
				}
			}
		}
	}

	/**
	 * Adds Doxygen tags for documented parameters of an operation; the Default style and
	 * non-operations return null. For example, in JavaDoc style, "Adds" with in-parameter x
	 * documented "first" and a return documented "sum" becomes "Adds\n@param x first\n@return
	 * sum". QT style writes "\param[in] x first" instead.
	 */
	String addParamDocumentation(CppDocCommentStyle style, Element source, String opDoc) {
		if (source instanceof Operation && style != CppDocCommentStyle.Default) {
			Operation operation = (Operation) source;
			String prefix = (style ==
					CppDocCommentStyle.Doxygen_JavaDoc ? "@" : "\\");
			boolean addDirection = style == CppDocCommentStyle.Doxygen_QT;
			StringBuilder sb = new StringBuilder(opDoc);
			String retParDoc = null;

			for (Parameter parameter : operation.getOwnedParameters()) {
				String doc = HTMLToPlainTextConverter.convertToPlainText(CPPGenUtils.getDocumentation(parameter));
				if (isEmptyDoc(doc)) {
					continue;
				}

				// Undocumented parameters were skipped above. The return parameter's text is held
				// back so its tag comes last, and a parameter with any other direction is appended
				// as name and text without a tag.
				switch (parameter.getDirection()) {
				case IN_LITERAL:
				case INOUT_LITERAL:
					sb.append('\n');
					sb.append(prefix);
					sb.append("param");
					if (addDirection) {
						sb.append("[in]");
					}
					sb.append(' ');
					break;
				case OUT_LITERAL:
					sb.append('\n');
					sb.append(prefix);
					sb.append("param");
					if (addDirection) {
						sb.append("[out]");
					}
					sb.append(' ');
					break;
				case RETURN_LITERAL:
					retParDoc = doc; //documentation for return parameter
					continue;
				default:	//unknown direction
					break;
				}
				sb.append(parameter.getName());
				sb.append(' ');
				sb.append(doc);
			}
			if (retParDoc != null) {
				sb.append('\n');
				sb.append(prefix);
				sb.append("return ");
				sb.append(retParDoc);
			}
			// The builder starts with the operation text, which callers pass only when non-empty,
			// so this returns a string in practice.
			return sb.length() > 0 ? sb.toString() : null;
		}
		return null;
	}

	static boolean isEmptyDoc(String doc) {
		if (doc == null || doc.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Collects the fields for which a descriptor could be built.
	 */
	public List<FieldInfo> getDescribedFields(org.eclipse.uml2.uml.Class umlType, CPPNode target, CPPContext context) {
		CPPCompositeType cppType = (CPPCompositeType) target;
		List<FieldInfo> fields = getNonStaticFields(umlType);
		List<FieldInfo> described = new ArrayList<FieldInfo>(fields.size());
		for (FieldInfo info : fields) {
			if (info.buildDescriptor(cppType, context)) {
				described.add(info);
			}
		}
		return described;
	}

	public Path getTransformUnitPath(Node node) {
		return fileMapping.getTransformUnitPath(node);
	}

	public boolean isShortUnitInclude(Node node) {
		return fileMapping.isShortUnitInclude(node);
	}

	public Path getTransformUnitShortPath(Node node) {
		return fileMapping.getTransformUnitShortPath(node);
	}

	/**
	 * Falls back to the user.dir working directory and stores it as the option, so later calls and
	 * the writer see the same location.
	 */
	@Override
	public Path getOutputLocation() {
		Path out = getOption(Option.OUTPUT_LOCATION);
		if (out == null) {
			out = Paths.get(System.getProperty("user.dir", ""));
			setOption(Option.OUTPUT_LOCATION, out);
		}
		return out;
	}

	public Path getSourceDirPath(Node node) {
		return fileMapping.getSourceDirPath(node);
	}

	public String getTargetLanguage() {
		return "C++";
	}

	public boolean isCheckTransitionCycleEnabled() {
		return env.isDetectTransitionCyclesEnabled();
	}

	public boolean isTestExecutable() {
		return false;
	}
	
	public IConstantEvaluator getConstantEvaluator() {
		return evaluator;
	}

	/**
	 * Only CHECK_MISSING_OUTGOING_TRANSITION is backed by an environment setting; any other rule
	 * reports disabled.
	 */
	public boolean isValidationRuleEnabled(Option rule) {
		if (rule != null && Option.CHECK_MISSING_OUTGOING_TRANSITION.equals(rule)) {
			return env.isMissgingOutgoingTransitionsEnabled();
		}
		return false;
	}

	public Map<EObject, EObject> getModel2ModelCache() {
		return model2ModelCache;
	}

	@Override
	public IBuildInfo getBuildInfo() {
		return buildInfo;
	}

	@Override
	public void setFilter(ICPPGenFilter filter) {
		this.filter = filter;
	}

	public ICPPGenFilter getFilter() {
		return filter;
	}

	/**
	 * True only when a filter is set and it names at least one source ID, qualified name or task.
	 */
	public boolean hasFilter() {
		if (filter != null && (filter.getSourceIDs().size() + filter.getSourceQNames().size() + filter.getTCs().size()) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false for protocols, true otherwise
	 */
	protected boolean exportToArtAsCPP(EObject eObject) {
		if (RTUtils.isProtocol(eObject)) {
			return false;
		}
		return true;
	}

	/**
	 * In Art export mode only protocols are filtered out. Otherwise nothing is filtered unless a
	 * non-empty filter is set, in which case the helper decides.
	 */
	public boolean isSourceFiltered(EObject eObject) {
		if (getBooleanOption(Option.EXPORT_ART, false)) {
			return !exportToArtAsCPP(eObject);
		}
		if (!hasFilter()) {
			return false;
		}
		traceFilter();
		boolean result = filterHelper.isSourceFiltered(eObject);
		if (result) {
			trace("Skipping translation of %s because of filter", eObject);
		}
		return result;
	}

	/**
	 * In Art export mode every node is filtered, so no units are generated for any node.
	 */
	public boolean isNodeFiltered(Node node) {
		if (getBooleanOption(Option.EXPORT_ART, false)) {
			return true;
		}
		if (!hasFilter()) {
			return false;
		}
		traceFilter();
		boolean result = filterHelper.isNodeFiltered(node);
		if (result) {
			trace("Skipping generation of units for node '%s' with path '%s' because of filter", node.task.getId(), node.getNodeFile());
		}
		return result;
	}

	/*
	 * Copies the projects map file (or the loader's root map content) to the target folder.
	 */
	public Path copyMapFile(Path targetFolder) {
		Path path = null;
		String[] roots;
		if ((roots = loader.getRoots()) != null && roots.length == 1) {
			path = Paths.get(roots[0]);
			if (!path.isAbsolute()) {
				path = env.getCWD().resolve(path);
			}
		}
		String rootMap = loader.getRootMap();
		if (path != null && !Files.isRegularFile(path)) {
			return path;
		} else {
			try {
				if (Files.notExists(targetFolder)) {
					Files.createDirectories(targetFolder);
				}
				Path target = targetFolder.resolve("projects.map");
				if (rootMap != null) {
					path = Files.write(target, rootMap.getBytes("UTF-8"));
				} else if (Files.exists(target)) {
					path = Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				} else {
					path = Files.copy(path, target);
				}
			} catch (IOException e) {
				// An IOException is recorded as a message, and the path found before the failure
				// is still returned.
				messages.add(new Message(e));
			}
		}
		return path;
	}

	void traceFilter() {
		if (messages.isTraceEnabled() && filterPrinted.compareAndSet(false, true)) {
			trace("Filter Content:");
			filter.getSourceIDs().forEach(id -> trace("ID: %s", id));
			filter.getSourceQNames().forEach(qname -> trace("QNAME: %s", qname));
			filter.getTCs().forEach(tc -> trace("TC: %s", tc));
			trace("End of Filter Content");
		}
	}

	/**
	 * The copy starts with a fresh executed flag, mappings and caches, so it can run generate()
	 * itself. It gets its own options map but shares the loader, property service, message list,
	 * filter and environment.
	 */
	@Override
	public ICPPGenerator clone() {
		CPPGenerator clone = new CPPGenerator();
		clone.options = new HashMap<Option, Object>(options);
		clone.loader = loader;
		clone.propertyService = propertyService;
		clone.messages = messages;
		clone.filter = filter;
		clone.env = env;
		return clone;
	}

	@Override
	public void setAnalysisMode(boolean enable) {
		this.analysisMode = enable;
	}

	public boolean isAnalysisMode() {
		return analysisMode;
	}

	@Override
	public void setGenerateImplementation(boolean enable) {
		this.generateImplementation = enable;
	}

	public boolean generateImplementation() {
		return this.generateImplementation;
	}

	public void setSourceDepCollector(ISourceDepCollector collector) {
		this.sourceDepCollector = collector;
	}

	public ISourceDepCollector getSourceDepCollector() {
		return this.sourceDepCollector;
	}

	public ModelToNodeMapping getModelMapping() {
		return this.nodeMapping;
	}

	public void addMakefile(Path path) {
		makefiles.add(path);
	}

	/**
	 * Returns a read-only view, so callers can see makefiles added later but cannot modify the
	 * set.
	 */
	@Override
	public final Set<Path> getMakefiles() {
		return Collections.unmodifiableSet(makefiles);
	}

	@Override
	public void setCodeStandard(String value) {
		cppCodeStandard = ICPPEnums.getCppCodeStandard(value);
	}

	@Override
	public boolean isNewCPPCodeGenStd() {
		return framework.isNewCPP;
	}

	/**
	 * Backslash-escapes double quotes and backslashes for a C++ string literal, so a"b\c becomes
	 * a\"b\\c. Strings containing neither are returned unchanged.
	 */
	public static String escapeString(String message) {
		if (message.contains("\"") || message.contains("\\")) {
			StringBuilder sb = new StringBuilder();
			for (char c : message.toCharArray()) {
				if (c == '\"') {
					sb.append("\\\"");
				} else if (c == '\\') {
					sb.append("\\\\");
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		return message;
	}

	/**
	 * Adds a deprecated attribute, with an escaped message when one is set. It warns instead when
	 * the standard is below C++14.
	 */
	public void setDeprecated(CPPNamedNode cppNode, CppPropertyAccessor accessor) {
		if (!accessor.isDeprecated()) {
			return;
		}
		if (cppCodeStandard < 14) {
			warning(accessor.getElement(), "Marking an element as deprecated requires C++ 14 or later");
		} else {
			String deprecatedAttribute = "deprecated";
			String message = accessor.getDeprecatedMessage();
			if (message != null && !message.isBlank()) {
				deprecatedAttribute = deprecatedAttribute + "(\"" + escapeString(message) + "\")"; //$NON-NLS-1$
			}
			cppNode.getAttributes().add(deprecatedAttribute);
		}
	}

	/**
	 * Marks the declaration inline only from C++17 on; earlier standards get a warning and no
	 * modifier.
	 */
	public void setInline(CPPDeclaration decl, CppPropertyAccessor accessor) {
		if (!accessor.isInlineModifier()) {
			return;
		}
		if (cppCodeStandard < 17) {
			warning(accessor.getElement(), "Inline variables require C++ 17 or later");
		} else {
			CppModifierExtention.setInline(decl, true);
		}
	}

	/**
	 * From C++17 it adds nodiscard, and the message form only from C++20. Between 17 and 20 a
	 * non-blank message produces a warning, but plain nodiscard is still added; below 17 nothing
	 * is added.
	 */
	public void setNoDiscard(CPPNamedNode cppNode, CppPropertyAccessor accessor) {
		if (!accessor.isNoDiscard()) {
			return;
		}
		if (cppCodeStandard < 17) {
			warning(accessor.getElement(), "Marking an element as nodiscard requires C++ 17 or later");
		} else {
			String nodiscardAttribute = "nodiscard";
			String message = accessor.getNoDiscardMessage();
			if (message != null) {
				if (!message.isBlank()) {
					if (cppCodeStandard >= 20) {
						nodiscardAttribute = nodiscardAttribute + "(\"" + escapeString(message) + "\")"; //$NON-NLS-1$
					} else {
						warning(accessor.getElement(), "Marking an element as nodiscard with a message requires C++ 20");
					}
				}
			}
			cppNode.getAttributes().add(nodiscardAttribute);
		}
	}

	/**
	 * Interfaces and classifiers marked abstract always count as abstract. Otherwise the rule
	 * validator decides, but only when AUTO_COMPUTE_ABSTRACT_PROPERTY, which is unboxed here and
	 * so must be set, is true.
	 */
	public boolean isAbstract(Classifier cl) {
		if (cl == null) {
			return false;	//default
		}
		if (cl instanceof Interface || //
				cl.isAbstract() || //
				((Boolean) getOption(Option.AUTO_COMPUTE_ABSTRACT_PROPERTY) && abstractValidator.isAbstract(cl))) //
		{
			return true;
		}
		return false;
	}

	/**
	 * SOURCE_OVERWRITE takes precedence and forces writing. Export generation uses incremental
	 * writing with backup; otherwise writing is plain incremental.
	 */
	public IncrementalFileWriter.Mode getWriteMode() {
		if (getBooleanOption(Option.SOURCE_OVERWRITE, false)) {
			return IncrementalFileWriter.Mode.Force;
		}
		if (getBooleanOption(Option.GENERATE_FOR_EXPORT, false)) {
			return IncrementalFileWriter.Mode.IncrementalWithBackup;
		}
		return IncrementalFileWriter.Mode.Incremental;
	}

	@Override
	public ICPPTransformer getCPPTransformerART() {
		return transformerART;
	}

	@Override
	public void setCPPTransformerART(ICPPTransformer transformer) {
		transformerART = transformer;
	}

	@Override
	public ICPPTransformer getCPPTransformerUML() {
		return transformerUML;
	}

	@Override
	public void setCPPTransformerUML(ICPPTransformer transformer) {
		transformerUML = transformer;
	}
}
