/*
 * Turns the generator's ordered nodes into make input. It writes a batch.mk in the top build
 * folder, and for each node a Makefile, an id-named unit makefile, an object list and the
 * .cc.dat/.ld.dat/.ar.dat option files, plus art.mk rules and a project descriptor file for
 * Eclipse CDT target projects. The constructor builds one MakefileNode per non-external node by
 * recursing through prerequisites, reads the TargetRTS macro settings of the top node, and gives
 * every node a base-36 make id that prefixes its macros and targets. generate validates Options,
 * then writes the batch makefile before the per-node files. The batchMode flag is set while the
 * inclusive batch file is written and switches the path helpers to paths relative to the top build
 * folder.
 */
package com.ibm.xtools.modelcompiler.generator.make;
import com.hcl.common.license.LicenseKeyChecker;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.hcl.xtools.transform.tcjs.api.IProjectDescriptor;
import com.hcl.xtools.transform.tcjs.api.ProjectDescriptorWriter;
import com.hcl.xtools.transform.tcjs.impl.ProjectDescriptor;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.FileSystemUtils;
import com.ibm.xtools.modelcompiler.core.storage.impl.PlatformURIResolver;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;
import com.ibm.xtools.modelcompiler.core.tc.impl.XMLConverter;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.ISourceDepCollector;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.SourceDependency;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.SourcesDeps;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.UnitTransformer;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.MakeNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppTargetLocationExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.FileGenerationExtension;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Generator of makefiles.
 */
public class MakefileGenerator extends MakefileWriter {
	public static final String SEPARATOR = "##############################################################"; //$NON-NLS-1$

	/**
	 * generateBatchMakefile and getMakeArguments use the literal "batch.mk" rather than this
	 * constant, so renaming the batch file means changing those places as well.
	 */
	public static final String Makefile_BatchName = "batch.mk"; 	// build all DLLs/EXEs //$NON-NLS-1$
	/**
	 * generateMakefile and generateArtMakefile also spell "art.mk" literally; the include written
	 * into each Makefile and the file written beside it must keep the same name.
	 */
	public static final String ArtMakefile_BatchName = "art.mk"; 	// build ART prerequisites //$NON-NLS-1$

	public static final String Makefile_Makefile = "Makefile"; //$NON-NLS-1$
	public static final String Makefile_Extension = ".mk"; //$NON-NLS-1$

	/**
	 * The three .dat files hold the compile, link and archive macros, written under the fixed make
	 * id "unit". Object, link and archive rules list them as prerequisites, so a change to those
	 * options alone makes the outputs out of date.
	 */
	public static final String cc_dat = ".cc.dat"; // base name of *.cc.dat //$NON-NLS-1$
	public static final String ld_dat = ".ld.dat"; // base name of *.ld.dat //$NON-NLS-1$
	public static final String ar_dat = ".ar.dat"; // base name of *.ar.dat //$NON-NLS-1$

	/**
	 * One object per line, written by generateOList; the OBJS_LISTFILE macro names this file so a
	 * linker or archiver can read the object list from it.
	 */
	public static final String olist = ".olist"; //$NON-NLS-1$ // object file list

	/**
	 * The writers below build the marker file names from literal ".generated." and "tmp" pieces;
	 * keep them in step with these constants.
	 */
	public static final String generatedPrefix = ".generated."; 	// general prefix for temp dat files //$NON-NLS-1$
	public static final String tmpPostfix = "tmp"; 					// general postfix for temp files //$NON-NLS-1$
	public static final String tmpExtension = ".tmp"; //$NON-NLS-1$
	public static final String perlExtension = ".pl"; //$NON-NLS-1$
	public static final String exeExtension = ".exe"; //$NON-NLS-1$
	public static final String jsExtension = ".js"; //$NON-NLS-1$

	/**
	 * These are make macro references, not fixed suffixes, so the object and dependency file
	 * extensions are resolved by make from the included TargetRTS makefiles.
	 */
	public static final String objExtension = "$(OBJ_EXT)"; //$NON-NLS-1$
	public static final String depExtension = "$(DEP_EXT)"; //$NON-NLS-1$

	// Initial build targets
	public static final String target_all = "all";						// Top level build
	/**
	 * local_build and local_compile are written only for the top node (generateLocalTargets is
	 * called when top is set); isBuildTarget and isCleanTarget group these names for recursive
	 * calls.
	 */
	public static final String target_local_build = "local_build";		// Local build
	public static final String target_local_compile = "local_compile";	// Local compile
	public static final String target_build_info = "build_info";
	public static final String target_clean = "clean";					// Top level clean
	public static final String target_clean_local = "clean_local";		// Local clean
	public static final String target_clean_sources = "clean_sources";
	public static final String target_clean_all = "clean_all";			// Full clean

	public static final String ART_COMPILER = "ART_COMPILER"; 	//$NON-NLS-1$
	public static final String ART_PREFIX = "ART"; 	//$NON-NLS-1$
	public static final String LOC_SUFFIX = "LOC"; 	//$NON-NLS-1$
	public static final String TARGET_SUFFIX = "TARGET"; 	//$NON-NLS-1$


	private static final String MACRO_PREFIX  = "$("; //$NON-NLS-1$
	private static final String MACRO_SUFFIX = ")"; //$NON-NLS-1$

	private static final String JAR = " -jar "; //$NON-NLS-1$

	private static final String EQUALS = "="; //$NON-NLS-1$

	/**
	 * When the whole LinkOrder property equals this token, getLinkOrder uses the built-in order
	 * alone and ignores the environment's global link order.
	 */
	public static final String defaultLinkOrderRef = "$defaultLinkOrder"; //$NON-NLS-1$
	/**
	 * Placeholder that may appear as a make command or argument. ConfigData replaces it with the
	 * make type's command, or with $(MAKE) for GNU make in non-top makefiles.
	 */
	public static final String defaultMakeCommand = "$defaultMakeCommand"; //$NON-NLS-1$

	/**
	 * The leading '$' is escaped for the regex and \b requires a word boundary, so
	 * "$defaultMakeCommandX" does not match.
	 */
	public static final Pattern DefaultMake = Pattern.compile("\\" + defaultMakeCommand + "\\b"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Captures simple definitions: "CC = g++ -c" gives group 1 "CC" and group 2 " g++ -c". "X :=
	 * y" and "X += y" do not match, because only whitespace may sit between the name and '='.
	 */
	public static final Pattern VarDefPattern = Pattern.compile("^\\s*([\\w]+)\\s*=(.*)"); //$NON-NLS-1$
	/**
	 * Splits a target configuration such as "abcT.xyz" into platform "abc", threading letter "T"
	 * and library set "xyz". The greedy first group backtracks so that the letter just before the
	 * dot is taken as group 2.
	 */
	public static final Pattern ConfigPattern = Pattern.compile("([^\\s\\.]+)([ST])\\.(\\S+)"); //$NON-NLS-1$

	/**
	 * Macros read directly from the text of the TargetRTS makefiles and mapped into
	 * platformVarReplacer in the constructor, so path and name expansion can use values such as
	 * OBJ_EXT.
	 */
	public static final String[] targetRTSMacros_Scan = {"EXEC_EXT", "LIB_PFX", "LIB_EXT", "CPP_EXT", "OBJ_EXT", "DEP_EXT", "SHLIB_PFX", "SHLIB_EXT"}; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$
	/**
	 * Macros whose values only make can compute. evaluateTargetRTSMacroSettings has make print
	 * them, and they are mapped into platformVarReplacer only when standard include path support
	 * is enabled.
	 */
	public static final String[] targetRTSMacros_Evaluate = {"CC", "DEBUG_TAG", "DEPEND_TAG", "DEFINE_TAG", "INCLUDE_TAG", "LIBSETCCEXTRA", "LIBSETCCFLAGS", "OBJECT_OPT", "OBJOUT_OPT", "OBJOUT_TAG", "SHLIBCCFLAGS", "TARGETCCFLAGS"}; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$//$NON-NLS-10$//$NON-NLS-11$//$NON-NLS-12$
	/**
	 * Group 1 is the quoted project name after -OTEPROJECT=; getCompileCommand swaps it for the
	 * project's absolute path.
	 */
	public static final Pattern OTECompileCommand = Pattern.compile("^\\s*rtistcc\\s+-OTEPROJECT='(.+)'\\s+(.*)"); //$NON-NLS-1$

	/**
	 * Kept as the concrete CPPGenerator because copyMapFile, getTopNode, getOrderedNodes and
	 * addMakefile are called on it throughout.
	 */
	public final CPPGenerator generator;
	public final Path outputLocation;
	/**
	 * Filled on first use by getRoot.
	 */
	protected Path root = null; // local root
	/**
	 * Set lazily by writeRThome and writeRTtools. writeRTsetup, writeRTperl and generateMCPreface
	 * use them to shorten absolute paths into macro references, so generateRTMacros must run
	 * before those writers for the shortening to happen.
	 */
	protected Path RSA_RT_HOME = null;
	protected Path RSA_RT_TOOLS = null;
	
	MessageList messages;
	IPlatformURIResolver resolver;
	/**
	 * Maps an object to the transitive headers its header includes. It is shared by every node of
	 * this generator, so each object's closure is computed once per run.
	 */
	Map<EObject, Set<Path>> headersCache = new HashMap<EObject, Set<Path>>();
	/**
	 * Source-level dependencies between model objects; collectAllIncludes and getAllIncludes turn
	 * them into header prerequisites of object rules.
	 */
	ISourceDepCollector depCollector;

	/**
	 * Position of the top node; passed to getTopNode and getOrderedNodes.
	 */
	final int index = 0;

	public final Options options;
	/**
	 * Null when the top node is an RT component, is external, or has no target folder; generate
	 * and generateCDTProjectInfo then do nothing.
	 */
	MakefileNode topMakefile;
	/**
	 * True only while generateBatchMakefile writes the inclusive batch file. Many writers read it
	 * to prefix file names with the path from the top build folder, because all node rules then
	 * run from that one folder.
	 */
	protected boolean batchMode = false;
	/**
	 * One MakefileNode per non-external node. createMakefileNode fills it, and every writer looks
	 * nodes up here, skipping those without an entry.
	 */
	Map<Node, MakefileNode> node2Makefile = new HashMap<Node, MakefileNode>();
	/**
	 * One entry per (consuming node, art prerequisite) pair; when it is non-empty, every node
	 * folder gets an art.mk and every Makefile includes it.
	 */
	Set<MakefileNode> artMakefileNodes = new HashSet<MakefileNode>();
	/**
	 * External prerequisites that have a build or clean command, in discovery order; the batch
	 * file gets EXTERNAL_TARGETS and CLEAN_EXTERNAL_TARGETS rules for them.
	 */
	Set<Node> allExternalTargets = new LinkedHashSet<Node>();
	/**
	 * Build subfolders needed for object files in source subfolders. The FileObject constructors
	 * add them, and generate creates them after the makefiles are written.
	 */
	Set<Path> allObjectSubFolders = new LinkedHashSet<Path>();

	/**
	 * Groups generated sources by the model resource they come from. The map lives on the
	 * generator, so all nodes share one FileModel per resource in make-driven mode.
	 */
	Map<Resource, MakefileNode.FileModel> resource2FileModel = new HashMap<Resource, MakefileNode.FileModel>();

	/**
	 * Name-to-value settings from the TargetRTS makefiles, later extended by evaluated values.
	 * Read by useCompilationDepFiles, writeMacrosObjects, generateOList and writeArchiveCommand.
	 */
	final Map<String, String> targetRTSMacroSettings;
	final VarReplacer platformVarReplacer;
	/**
	 * Also gives the RSA_RT_HOME, tools, rtperl and rtsetup locations used by the macro writers.
	 */
	final Env env;	// Provide access to environment variables

	/**
	 * Both values must be non-blank for the art compiler command to receive --buildVariants and
	 * --buildConfig.
	 */
	private String buildConfig;	
	private String buildVariant;
	/**
	 * Options whose following argument is a value, such as the file after -f;
	 * writeMakeArgumentsWithoutTargets keeps that value even though it looks like a target name.
	 */
	protected static Set<String> makeOptionsWithLiteralArguments = new LinkedHashSet<String>(Arrays.asList("-f", "-C", "-I", "-o", "-W")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * True for clean, clean_local and clean_all only; clean_sources is not in this group.
	 */
	public static boolean isCleanTarget(String target) {
		return target_clean.equals(target) || target_clean_local.equals(target) || target_clean_all.equals(target);
	}

	public static boolean isBuildTarget(String target) {
		return target_all.equals(target) ||  target_local_build.equals(target) || target_local_compile.equals(target);
	}

	/**
	 * The order of steps matters. Options must exist before createMakefileNode, because each
	 * FileTarget constructor reads options.MakeDrivenTransformations. The macro settings need
	 * topMakefile.node. The first flag is set after all nodes exist.
	 */
	public MakefileGenerator(ICPPGenerator generator) {
		this.generator = (CPPGenerator) generator;
		this.env = generator.getModelLoader().getEnv();
		this.outputLocation = this.generator.getOutputLocation();
		this.messages = generator.getMessageList();	
		this.resolver = generator.getModelLoader().getPlatformURIResolver();
		this.depCollector = this.generator.getSourceDepCollector();
		// A collector already held by the generator is reused; otherwise one is built from the
		// whole generator here.
		if (depCollector == null) {
			this.depCollector = SourcesDeps.collect(generator);
		}
		
		buildConfig = (String)generator.getOption(ICPPGenerator.Option.BUILD_CONFIG);
		buildVariant = (String)generator.getOption(ICPPGenerator.Option.BUILD_VARIANT_SCRIPT);

		Node topNode = this.generator.getTopNode(index);
		// Starts from the top node's environment variables; TargetRTS macros are added below so
		// later path replacement can expand them.
		platformVarReplacer = new VarReplacer(topNode.task.getEnv());
		
		options = new Options(topNode, generator);
		// Recursively creates the node tree, filling node2Makefile, artMakefileNodes,
		// allExternalTargets and allObjectSubFolders as side effects.
		topMakefile = createMakefileNode(topNode);
		if (topMakefile != null) {
			topMakefile.setTop(true);

			// Settings are read from the top node's TargetRTS configuration only, and all nodes
			// use them.
			targetRTSMacroSettings = scanTargetRTSMacroSettings(topMakefile.node,messages);
			addTargetRTSMacros(platformVarReplacer,targetRTSMacroSettings,targetRTSMacros_Scan);
		} else {
			// Empty but non-null, so later lookups simply find nothing.
			targetRTSMacroSettings = new LinkedHashMap<String, String>();
		}
		// Ids are assigned after node creation; they are only read when files are written.
		generateMakeIds();
		// mark the first ordered node that has a makefile
		for (Node node : this.generator.getOrderedNodes(index)) {
			MakefileNode makefileNode = node2Makefile.get(node);
			if (makefileNode != null) {
				makefileNode.first = true;
				break;
			}
		}
	}

	public Path getRoot() {
		// Computed once by copyMapFile for the top build folder and cached; it is the base of the
		// --root argument passed to the model compiler.
		if (root == null) {
			root = generator.copyMapFile(topMakefile.buildDir);
		}
		return root;
	}

	public static Path getNodeTargetDir(Node node) {
		return node.getTargetContainer();
	}

	public static Path getNodeBuildDir(Node node) {
		// The build folder is the target container plus the configuration name: container /w/P
		// with configuration "Debug" gives /w/P/Debug.
		Path result = getNodeTargetDir(node);
		result = result.resolve(node.targetConfigurationName);
		return result;
	}

	/**
	 * @return target name
	 */
	public static String getNodeTargetName(Node node) {
		// External nodes all share the name "external". Other nodes expand their ExecutableName or
		// LibraryName property, with TCONFIG_NAME and, for executables, TOP_CAPSULE available as
		// variables.
		String targetName = "external"; //$NON-NLS-1$
		if (! node.isExternal()) {
			VarReplacer replacer = new VarReplacer(node.task.getEnv())
					.map("TCONFIG_NAME", node.getTransformConfigName()); //$NON-NLS-1$
			if (node.isExecutable()) {
				String topName = node.getTopCapsuleName();
				if (topName != null) {
					replacer.map("TOP_CAPSULE", topName); //$NON-NLS-1$
				}
				targetName = replacer.replace(
						node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ExecutableName", "")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				targetName = replacer.replace(
						node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.LibraryName", "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return targetName;
	}

	/**
	 * Collects the non-empty trimmed string values of a collection property.
	 */
	public static List<String> getPaths(Node node, String propertyId) {
		List<String> paths = new ArrayList<String>();
		Object property = node.getProperty(propertyId, null);
		// A missing or non-collection property yields an empty list; non-string entries and
		// entries that are blank after trimming are dropped.
		if (property instanceof Collection<?>) {
			for (Object value : (Collection<?>) property) {
				if (! (value instanceof String)) {
					continue;
				}
				String path = ((String) value).trim();
				if (path.length() != 0) {
					paths.add(path);
				}
			}
		}
		return paths;
	}

	public static VarReplacer getNewPlatformVarReplacer(Node node, MessageList messages) {
		// Builds a replacer for any node in the same way the constructor builds
		// platformVarReplacer for the top node, re-reading that node's TargetRTS files on each
		// call.
		VarReplacer replacer = new VarReplacer(node.task.getEnv());
		Map<String, String> macroSettings = scanTargetRTSMacroSettings(node,messages);
		MakefileGenerator.addTargetRTSMacros(replacer, macroSettings, targetRTSMacros_Scan);
	
		return replacer;
	}

	private void generateMakeIds() {
		List<Node> orderedNodes = generator.getOrderedNodes(index);
		// Counts down from one less than the size of the ordered list and writes each value in
		// base 36. With 12 nodes the ids are "b", "a", "9" down to "0". Short ids keep the
		// prefixed macro names compact.
		AtomicInteger counter = new AtomicInteger(orderedNodes.size() - 1);

		generator.getOrderedNodes().forEach(node -> {
			node.setMakeId(Integer.toString(counter.getAndDecrement(), 36));
		});
	}

	private MakefileNode createMakefileNode(Node node) {
		// RT component nodes and external nodes get no makefile. Their callers treat null as
		// "skip": addPrerequisite ignores it and the writers test for null.
		if (node.task == XMLConverter.RTComponent) {
			return null;
		}

		if (node.isExternal()) {
			return null; // external model does not need makefile
		}

		// Without a target folder there is nowhere to put the makefiles, so an error is reported
		// and the node is skipped.
		if (getNodeTargetDir(node) == null) {
			messages.formatError("Cannot generate makefiles for '%s' because Workspace output path is not specified", //$NON-NLS-1$
					node.getNameForLog(generator));
			return null;
		}
		// The map is checked and filled before recursing into prerequisites, so a node reached
		// through several paths keeps one MakefileNode and its prerequisite list is built only
		// once.
		MakefileNode makefileNode = node2Makefile.get(node);
		if (makefileNode == null) {
			makefileNode = new MakefileNode(node);
			node2Makefile.put(node, makefileNode);

			for (Node prereq : node.getPrerequisites()) {
				if (prereq.isExternal()) {
					// An art prerequisite gets its own MakefileNode that wraps the consuming node,
					// so its art.mk rules are written with that node's paths and settings.
					if (prereq.isArtTC()) {
						MakefileNode artMakefile = new MakefileNode(node);
						artMakefile.setArtNode(prereq);
						artMakefileNodes.add(artMakefile);
					}
					ConfigData config = prereq.getConfigData();
					// External prerequisites without any build or clean command are left out;
					// their libraries are still linked through getAllLibrariesList.
					if (config != null && config.hasBuildOrCleanCommand()) {
						makefileNode.externalTargets.add(prereq);
						allExternalTargets.add(prereq);
					}
				} else {
					// Non-external prerequisites recurse; a null result (for example a node
					// without target folder) is dropped by addPrerequisite.
					MakefileNode prereqMakefileNode = createMakefileNode(prereq);
					makefileNode.addPrerequisite(prereqMakefileNode);
				}
			}
		}
		return makefileNode;
	}

	public void generate() throws IOException {
		// Invalid option combinations are reported to messages and stop generation before any file
		// is written.
		if (!options.validate(messages)) {
			return;
		}

		if (topMakefile == null) {
			return;
		}
		// The batch file is written first; generateMakefiles then writes the per-node files. Both
		// walk the ordered nodes.
		generateBatchMakefile();
		generateMakefiles();

        // Compilers usually do not create output folders, so every subfolder that FileObject
        // recorded is created now.
        for (Path path : allObjectSubFolders) {
        	Files.createDirectories(path);
        }
	}

	public void generateCDTProjectInfo(Path cdtProjectInfoFile) throws IOException {
	    if (topMakefile == null) {
			return;
		}
        
        // A relative descriptor path is resolved against the environment's working folder, not the
        // JVM's.
        if (!cdtProjectInfoFile.isAbsolute()) {
        	cdtProjectInfoFile = env.getCWD().resolve(cdtProjectInfoFile).normalize();
        }
        Path folder = cdtProjectInfoFile.getParent();
        Files.createDirectories(folder);
		
		boolean codanSupport = false;
		// Standard include path support only takes effect for GNU make; there make is run to
		// evaluate compiler macros before the descriptors are written.
		if (options.GenStdIncludePaths) {
			if (topMakefile.node.getConfigData().makeType == MakeType.GNU_make)	{
				codanSupport = true;

				messages.formatInfo("CDT GCC Built-in Compiler Settings provider will be applied to generated target projects for Code Analysis support");
				// Writes .tsl.mk next to the descriptor and runs make on it, then maps the
				// evaluated macros so compileCommand below can expand $(CC) and the flag macros.
				evaluateTargetRTSMacroSettings(folder);
				addTargetRTSMacros(platformVarReplacer,targetRTSMacroSettings,targetRTSMacros_Evaluate);
			} else {
				messages.formatWarning("Additional information for Code Analysis can be generated only for GNU_make type");
			}
		}

		// One descriptor per ordered node with a makefile is added; write() then emits them all
		// together when the loop ends.
		try (ProjectDescriptorWriter writer = new  ProjectDescriptorWriter(cdtProjectInfoFile)) {
			
			for (Node node : generator.getOrderedNodes(index)) {
				MakefileNode makefileNode = node2Makefile.get(node);
				if (makefileNode != null) { // exclude external nodes
					IProjectDescriptor cdtProject = new ProjectDescriptor();
					cdtProject.set(IProjectDescriptor.EProperties.cdtProject,makefileNode.targetProjectName);
					cdtProject.set(IProjectDescriptor.EProperties.isExecutable,makefileNode.node.isExecutable());
					ConfigData configData = makefileNode.node.getConfigData();
					cdtProject.set(IProjectDescriptor.EProperties.targetName,makefileNode.node.targetConfigurationName);
					cdtProject.set(IProjectDescriptor.EProperties.sourceExtension,"cpp"); //$NON-NLS-1$
					cdtProject.set(IProjectDescriptor.EProperties.isManaged,makefileNode.node.isManagingTargetConfiguration());
					// A configured rtperl path under RSA_RT_HOME is rewritten to use the
					// ${RSA_RT_HOME} variable. With RSA_RT_HOME "/r" and rtperl "/r/tools/p" the
					// result is "${RSA_RT_HOME}/tools/p". Without a configured path, a
					// per-platform default is used.
					String rsa_rt = env.getenv("RSA_RT_HOME"); //$NON-NLS-1$
					String rtperl = env.getRTPerlVariable();
					if (rtperl != null && ! rtperl.isBlank()) {
						rtperl = MakefileNode.toUnixSlashes(rtperl);
						if (rsa_rt != null && ! rsa_rt.isBlank() && rtperl.startsWith(rsa_rt)) {
							rtperl = "${RSA_RT_HOME}" + rtperl.substring(rsa_rt.length()); //$NON-NLS-1$
						}
					} else {
						if (Env.IS_WIN) {
							rtperl = "${RSA_RT_HOME}/tools/win32/rtperl.exe"; //$NON-NLS-1$
						} else if (Env.IS_LINUX) {
							rtperl = "${RSA_RT_HOME}/tools/linux/rtperl"; //$NON-NLS-1$
						} else {
							rtperl = "perl"; //$NON-NLS-1$
						}
					}
					// The make command and flags are taken from the top-make settings with
					// platform variables left unresolved, so the descriptor stays portable.
					cdtProject.set(IProjectDescriptor.EProperties.makeCommand,VarReplacer.normalize(configData.getMakeCommand(true, rtperl, false),false));
					cdtProject.set(IProjectDescriptor.EProperties.makeFlags,VarReplacer.normalize(configData.getMakeArgumentsString(true, false, "\"${rtsetup}\"", false, null),false));
					cdtProject.set(IProjectDescriptor.EProperties.configNames,Arrays.asList(node.getNameForLog(generator)));
					cdtProject.set(IProjectDescriptor.EProperties.location,node.task.getOutputURI().toFileString());
					
					// includePaths keeps the written form and resolvedIncludePaths the expanded
					// form. Two entries that expand to the same folder are written once.
					List<String> includePaths = new ArrayList<String>();
					Set<String> resolvedIncludePaths = new LinkedHashSet<String>();
					// The four TargetRTS folders come first: configuration, library set, platform
					// with threading, then the main include folder.
					addIncludePath(topMakefile.config.rtsHome + "/config/" + topMakefile.config.targetConfiguration,includePaths,resolvedIncludePaths);// TargetConfiguration dir //$NON-NLS-1$
					addIncludePath(topMakefile.config.rtsHome + "/libset/" + topMakefile.config.libset,includePaths,resolvedIncludePaths); //$NON-NLS-1$
					addIncludePath(topMakefile.config.rtsHome + "/target/" + topMakefile.config.platform + topMakefile.config.threaded,includePaths,resolvedIncludePaths); //$NON-NLS-1$
					addIncludePath(topMakefile.config.rtsHome + "/include",includePaths,resolvedIncludePaths); // main RTS include //$NON-NLS-1$
					if (codanSupport) {
						// The compile command plus the library set and target flags is expanded
						// with the evaluated macros and trimmed. Any macro without a value is left
						// to VarReplacer.
						String compileCommand = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand", "$(CC)") + " $(LIBSETCCFLAGS) $(TARGETCCFLAGS) " + node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompileArguments", ""); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
						compileCommand = platformVarReplacer.replace(compileCommand,false).trim();
						cdtProject.set(IProjectDescriptor.EProperties.compileCommandWithArgs,compileCommand);
					}
					
					// The TC's own inclusion paths follow the TargetRTS folders, converted to the
					// top makefile's path style.
					for (Path path : makefileNode.getTCIncludePaths()) {
				        includePaths.add(topMakefile.updatePathString(path.toString()));
					}
					List<String> referencedProjects = new ArrayList<String>();
					try {
						IPlatformURIResolver resolver = generator.getModelLoader().getPlatformURIResolver();
						// For a platform:/resource/<project>/... URI, segment 1 is the project
						// name, which becomes the first referenced project.
						URI uri = resolver.deresolve(node.getTask().getId());
						if (uri.isPlatformResource()) {
							referencedProjects.add(URI.decode(uri.segment(1)));
						}
					} catch (Exception e) {
						// can not get project name from URI
					}

					// Art suppliers contribute their target project folder as an include path.
					// Other non-external suppliers contribute a ${workspace_loc:/name} include and
					// a project reference. External suppliers add nothing here.
					for(Node supplier:node.getAllSuppliers()) { // direct project special reference
						if (supplier.isArtTC()) {
							includePaths.add(supplier.getTargetProject().toString());
						} else if (! supplier.isExternal()) {
							String targetProjectName = supplier.getTargetProject().getFileName().toString();
							referencedProjects.add(targetProjectName);
							includePaths.add("${workspace_loc:/" + targetProjectName + "}"); //$NON-NLS-1$ //$NON-NLS-2$
						}
			        }
					cdtProject.set(IProjectDescriptor.EProperties.includePaths,includePaths);
					cdtProject.set(IProjectDescriptor.EProperties.referencedProjects,referencedProjects);
					writer.add(cdtProject);
				}
			}
			writer.write();
		}
	}

	/**
	 * Adds the include path unless its resolved form was already added.
	 */
	protected void addIncludePath(String includePath,List<String> includePaths,Set<String> resolvedIncludePaths) {
		// Deduplication uses the expanded path, but the unexpanded string is what gets stored, so
		// the descriptor keeps its variable references.
		String resolvedPath = platformVarReplacer.replace(includePath);
		if (resolvedIncludePaths.add(resolvedPath) ) {
			includePaths.add(includePath);
		}
	}

	/**
	 * Reads the macro settings of the TargetRTS makefiles of the node's configuration.
	 */
	public static Map<String,String> scanTargetRTSMacroSettings(Node node,MessageList messages) {
		ConfigData configData = node.getConfigData();
		
		// All four files are read into one map in this order, so a macro set in config.mk
		// overrides one from the library set, target or default files.
		Path targetRTSHome = Paths.get(node.platformVarReplacer.replace(configData.rtsHome));
		Map<String,String> targetRTSMacroSettings = new LinkedHashMap<String,String>();
		for (Path mkFile : new Path[] {
				targetRTSHome.resolve("libset").resolve("default.mk"), 
				targetRTSHome.resolve("libset").resolve(configData.libset).resolve("libset.mk"), 
				targetRTSHome.resolve("target").resolve(configData.platform + configData.threaded).resolve("target.mk"), 
				targetRTSHome.resolve("config").resolve(configData.targetConfiguration).resolve("config.mk")
			}) { 

			try {
				// readTargetRTSMacros closes the reader it is given. A missing file only produces
				// a warning, and the remaining files are still read.
				readTargetRTSMacros(new FileReader(mkFile.toString()),targetRTSMacroSettings,messages);
			} catch (FileNotFoundException e) {
				messages.formatWarning("TargetRTS file %s does not exist", mkFile.toString());
			}
		}
		return targetRTSMacroSettings;
	}

	/**
	 * Runs make on a generated makefile to print the evaluated TargetRTS macros.
	 * @param folder folder of the generated makefile
	 */
	protected void evaluateTargetRTSMacroSettings(Path folder) {

		// Written beside the CDT descriptor. It contains the RT macros, the TargetRTS preface and
		// a print_settings rule that echoes each macro as NAME=value.
		Path tslMakefileName = folder.resolve(".tsl.mk"); //$NON-NLS-1$
		// Incremental mode is passed, so the file is left alone when its content has not changed.
		try (Writer writer = create(tslMakefileName, IncrementalFileWriter.Mode.Incremental)) {
			writeComment(writer, MakeNLS.GeneratedFrom);
			writeSpace(writer);
			writer.write(topMakefile.tcFilePath.toString());
			writeNewline(writer);
			generateRTMacros(writer);
			generateRTSPreface(writer);
			writeNewline(writer);
			writeEchoTool(writer);
			writeNewline(writer);
			writer.write("print_settings :"); //$NON-NLS-1$
			writeNewline(writer);
			for (String macroName : targetRTSMacros_Evaluate) {
				// Each recipe line prints, for example, "CC=<value>", which VarDefPattern reads
				// back when the output is parsed.
				writer.write(String.format("\t@$(ECHO) %s=$(%s)",macroName,macroName)); //$NON-NLS-1$
				writeNewline(writer);
			}
		} catch (Throwable e) {
			messages.formatWarning("Failed computing TargetRTS standard settings: Can not create makefile '%s'", tslMakefileName.toString()); //$NON-NLS-1$
			return;
		}
		List<String> arguments = new ArrayList<String>();
		arguments.add("make"); //$NON-NLS-1$
		arguments.add("-f"); //$NON-NLS-1$ 
		arguments.add(tslMakefileName.toString());
		arguments.add("print_settings"); //$NON-NLS-1$
		ProcessBuilder pb = new ProcessBuilder(arguments);
		Process proc;
		try {
			proc = pb.start();
			// waitFor returns after at most ten seconds. If make is still running, exitValue
			// throws, and the catch below turns that into the same warning as a failed start.
			proc.waitFor(10,TimeUnit.SECONDS);
			if (proc.exitValue() != 0) {
				messages.formatWarning("Failed computing TargetRTS standard settings: Execution failed: make -f " + tslMakefileName + " print_settings"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		} catch (Throwable e) {
			messages.formatWarning("Failed computing TargetRTS standard settings: Can not execute make -f " + tslMakefileName + " print_settings"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		// Evaluated values are put into the shared settings map and replace the scanned text
		// values for the same names.
		readTargetRTSMacros(new InputStreamReader(proc.getInputStream()),targetRTSMacroSettings,messages);
	}
	
	/**
	 * Reads Make Makefile standard macro settings from the given reader.
	 * <p>
	 * Close the given reader.
	 * @param reader  reader to read macro settings definitions from.
	 * @param targetRTSMacroSettings  the map to receive read standard macro settings.
	 * @param messages
	 */
	public static void readTargetRTSMacros(Reader reader, Map<String, String> targetRTSMacroSettings, MessageList messages) {
		// try-with-resources closes the caller's reader as well. A read error is reported as a
		// warning, and the lines already parsed stay in the map.
		try (BufferedReader br = new BufferedReader(reader)) {
			String line = null;
			while ((line = br.readLine()) != null) {
				Matcher matcher = VarDefPattern.matcher(line);
				if (matcher.matches()) {
					// Values are trimmed, so "CC = g++ " is stored as "g++"; a later definition of
					// the same name replaces an earlier one.
					targetRTSMacroSettings.put(matcher.group(1), matcher.group(2).trim());
				}
			}
		} catch(Throwable t) {
			messages.formatWarning("Failed reading TargetRTS standard macro settings from %s", reader.toString()); //$NON-NLS-1$
		}
	}
	
	public static void addTargetRTSMacros(VarReplacer replacer, Map<String, String> targetRTSMacroSettings, String[] macroNames) {
		// Only the listed names are mapped. A name absent from the settings is left unmapped
		// rather than mapped to an empty value.
		for (String varName : macroNames) {
			if (targetRTSMacroSettings.containsKey(varName)) {
				replacer.map(varName, targetRTSMacroSettings.get(varName));
			}
		}
	} //$NON-NLS-1$
	
	/**
	 * Computes standard compiler (and/or preprocessor) includes by the target compiler.
	 * 
	 * @param metadataPath  directory to be used for running the target compiler and saving 
	 * results of running.
	 * @return set of standard compiler include folders in the normalized form, i.e. path
	 * is normalized and uses slash as separator even if the native separator is backslash,
	 * or null if the paths could not be computed.
	 */
	protected Set<String> computeStdCompilerIncludes(Path metadataPath) {
		
		/*
		 * Generate an empty CPP file: empty.cpp
		 * Generate makefile for running g++: top.paths.mk
		 */
		Node mainNode = topMakefile.node;
		ConfigData configData = mainNode.getConfigData();
		// The method relies on a compiler invocation written through a GNU make makefile, so other
		// make types get a warning and null.
		if (configData.makeType != MakeType.GNU_make) {
			messages.formatWarning("Additional information for Code Analysis can be generated only for GNU_make type"); //$NON-NLS-1$
			return null;
		}
		messages.formatInfo("Computing standard compiler include paths for Code Analysis support in target projects..."); //$NON-NLS-1$
		
		String filename = mainNode.getTransformConfigName(); 
		// The transform configuration name, with spaces replaced by underscores, names the
		// generated files; without a name, "top" is used.
		if (filename == null || filename.trim().isEmpty()) {
			filename = "top"; //$NON-NLS-1$
		} else {
			filename = filename.replaceAll(" ", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		/*
		 * Generate an empty CPP file: empty.cpp
		 */
		String emptyFileName = metadataPath.resolve("empty.cpp").toString(); //$NON-NLS-1$
		// The empty source file exists only so the compiler has something to read;
		// try-with-resources closes it immediately.
		try (PrintWriter writer = new PrintWriter(emptyFileName)) {}
		catch(Throwable t) {
			messages.formatWarning("Failed computing standard include paths: Can not create empty file '" //$NON-NLS-1$
								  + emptyFileName + "'"); //$NON-NLS-1$
			return null;
		}
		
		/*
		 * Generate makefile for running g++: top.paths.mk
		 */
		String pathsMakefileName = metadataPath.resolve(filename + ".paths.mk").toString(); //$NON-NLS-1$
		// The makefile pulls in the RT macros and the TargetRTS preface, so $(CC) and $(CC_HEAD)
		// resolve the same way as in a normal build.
		try (PrintWriter writer = new PrintWriter(pathsMakefileName)) {
			writeComment(writer, MakeNLS.GeneratedFrom);
			writeSpace(writer);
			writer.write(topMakefile.tcFilePath.toString());
			writeNewline(writer);
			generateRTMacros(writer);
			
			generateRTSPreface(writer);
			writeNewline(writer);
			writeMacro(writer, "EMPTY_CPP_FILE", emptyFileName); //$NON-NLS-1$
			
			/*
			 * Generate program snippets:
			 * g++ -Wp,-v -x c++ - -fsyntax-only < empty.cpp 2> output.paths
			 *   -fsyntax-only: syntax only without code generation.
			 */
			writer.println("std_paths :"); //$NON-NLS-1$
			// -Wp,-v makes the preprocessor list its search folders on stderr, and -fsyntax-only
			// avoids producing output; stderr goes to the file named by PATHS_FILE.
			String argument = "-Wp,-v -x c++ - -fsyntax-only < $(EMPTY_CPP_FILE) 2> $(PATHS_FILE)"; //$NON-NLS-1$
			writer.println("\t$(CC) $(CC_HEAD) " + argument); //$NON-NLS-1$
		}
		catch(Throwable t) {
			messages.formatWarning("Failed computing standard include paths: " //$NON-NLS-1$
								  + "Can not create makefile '" + pathsMakefileName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		
		/*
		 * Run make to write the compiler's include search paths into the paths file.
		 */
		String pathsFileName = metadataPath.resolve(filename + ".paths").toString(); //$NON-NLS-1$
		try {
			List<String> arguments = new ArrayList<>();
			arguments.add("make"); //$NON-NLS-1$
			arguments.add("-f"); //$NON-NLS-1$
			arguments.add(pathsMakefileName);
			arguments.add("std_paths"); //$NON-NLS-1$
			// PATHS_FILE is passed on the make command line, so the makefile does not depend on
			// where the metadata folder is.
			arguments.add("PATHS_FILE=" + pathsFileName); //$NON-NLS-1$
			ProcessBuilder builder = new ProcessBuilder(arguments);
			Process process = builder.start();
			// The exit status is not checked. Any failure shows up as a missing or empty paths
			// file when it is read below.
			process.waitFor(100L, TimeUnit.SECONDS);
		}
		catch(Throwable t) {
			messages.formatWarning("Failed computing standard include paths: " //$NON-NLS-1$
								  + "Can not execute make -f " + pathsMakefileName //$NON-NLS-1$
								  + " std_paths PATHS_FILE = " + pathsFileName); //$NON-NLS-1$
			return null;
		}
		
		Set<String> paths = new LinkedHashSet<>();
		try (BufferedReader br = new BufferedReader(new FileReader(pathsFileName))) {
			String line = null;
			boolean keepReading = true;
			while ((line = br.readLine()) != null && keepReading) {
				// Only the angle-bracket search list is read; folders from the quote-include list
				// that precedes it are skipped.
				if (line.contains("#include <...> search starts here:")) { //$NON-NLS-1$
					
					/*
					 * Read inclusion folders
					 */
					while ((line = br.readLine()) != null) {
						if (line.contains("End of search list")) { //$NON-NLS-1$
							keepReading = false;
							break;
						}
						// Each folder line is trimmed, normalized and converted to forward
						// slashes: " /usr/lib/../include" becomes "/usr/include".
						Path stdPath = Paths.get(line.trim());
						String stdIncludeFolder = stdPath.normalize().toString();
						paths.add(stdIncludeFolder.replaceAll("\\\\", "/")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} // if begin of paths 
			} // while read lines
		}
		catch(Throwable t) {
			messages.formatWarning("Failed computing standard include paths: " //$NON-NLS-1$
								  + "Paths file '" + pathsFileName + "' does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		
		return paths;
	}
	
	/**
	 * Generates the batch makefile output to the top-level transform output
	 * directory as "batch.mk".
	 * 
	 * @throws IOException
	 */
	public void generateBatchMakefile() throws IOException {
		Writer writer = null;
		// Written to the top build folder. The inclusive branch puts every node's rules into this
		// single file; the other branch writes rules that call make in each node's folder.
		try {
			writer = create(topMakefile.buildDir, "batch.mk");  //$NON-NLS-1$
			{
				writeCommentNL(writer, "##############################################################"); //$NON-NLS-1$
				writeCommentNL(writer, MakeNLS.Generated);

				if (options.Inclusive) {
					// Set for the whole inclusive branch so that each node's writers emit paths
					// relative to the top build folder.
					batchMode = true;
					
					// generateRTMacros must run before generateMCPreface because it sets
					// RSA_RT_HOME and RSA_RT_TOOLS, which the later macros are shortened against.
					generateRTMacros(writer);

					/*
					 * rtsetup
					 */
					generateMCPreface(writer);
					generateRTSPreface(writer);
					writeNewline(writer);

					writeRTperl(writer, "PERL"); //$NON-NLS-1$ // rtperl and Perl.ProgramName

					// IN
					writeINTool(writer);

					// ECHO
					writeEchoTool(writer);

					writeNewline(writer);
						
					writeCommentNL(writer, "##############################################################"); //$NON-NLS-1$
					writeCommentNL(writer, "DEFAULT RULE");
					writeNewline(writer);
					
					/*
					 * BUILD_TARGETS
					 */
					writeAllBuildTargets(writer);
					
					// Joint rules give each node a .generated.<id>.tmp marker; GENERATE_TARGETS
					// lists them so "all" regenerates sources before building.
					if (options.MakeDrivenTransformations && options.JointRules) {
						/*
						 * GENERATE_TARGETS
						 */
						writeNewline(writer);
						writeAllGenerateTargets(writer);
					}
					
					// The "all" rule lists, in order: the full generate marker, the generate
					// targets, external targets, the build targets and, optionally, build_info.
					writeRuleStart(writer, "all"); //$NON-NLS-1$
					
					if (options.MakeDrivenTransformations && options.FullRule) {
						writeGeneratedTmpFileName(writer);
						writeSpace(writer);
					}
					if (options.MakeDrivenTransformations && options.JointRules) {
						writeMacroRef(writer, "GENERATE_TARGETS"); //$NON-NLS-1$
						writeSpace(writer);
					}
					// EXTERNAL_TARGETS is written as a plain target name, matching the rule that
					// writeExternalBuildAndCleanCommands writes later.
					if (!allExternalTargets.isEmpty()) {
						writer.write("EXTERNAL_TARGETS"); //$NON-NLS-1$ 
						writeSpace(writer);
					}
					// BUILD_TARGETS
					writeMacroRef(writer, "BUILD_TARGETS"); //$NON-NLS-1$
					
					// build_info collects each node's <id>_build_info target. BUILD_INFO_FILENAME
					// names the .js file that those targets echo into.
					if (options.GenBuildInfo) {
						writeSpace(writer);
						writer.write("build_info"); //$NON-NLS-1$
						
						/*
						 * build_info Targets
						 */
						writeNewline(writer);
						writeNewline(writer);
						writeAllBuildInfoTargets(writer);
						
						writeRule(writer, ".PHONY", "build_info"); //$NON-NLS-1$ //$NON-NLS-2$
						writeRuleStart(writer, "build_info"); //$NON-NLS-1$
						writeMacroRef(writer, "BUILD_INFO_TARGETS"); //$NON-NLS-1$
						writeNewline(writer);
						writeNewline(writer);
						writeMacroStart(writer, "BUILD_INFO_FILENAME");
						
						writer.write(topMakefile.buildInfoName);
						writer.write('_'); writer.write("build_info"); writer.write(".js"); //$NON-NLS-1$ // $NON-NLS-1$ $NON-NLS-2$
					}
					writeNewline(writer);
					writeNewline(writer);
					
					// The full rule regenerates all sources of the top TC with one model compiler
					// call whenever a TC or model file is newer than the marker.
					if (options.MakeDrivenTransformations && options.FullRule) {
						writeFullGenerateRule(writer);
					}
					
					// Each node's unit makefile content is written inline. The make id prefixes
					// keep macro and target names from different nodes apart in this single file.
					for (Node node : generator.getOrderedNodes(0)) {
						MakefileNode makefileNode = node2Makefile.get(node);
						if (makefileNode != null) {
							makefileNode.generateUnitHeading(writer);
							
							makefileNode.buildTarget.generateMacroDefinitions(writer);
							makefileNode.generateCompilationMakeInsert(writer);
							// Only the top node gets local_build and local_compile targets.
							if (makefileNode.top)
								makefileNode.generateLocalTargets(writer);
							makefileNode.buildTarget.generateMakeCommands(writer);
							
							makefileNode.buildTarget.generateCleanRule(writer);

							writeNewline(writer);
						}
					}
					// External build and clean rules come after all node rules and are written
					// only when some external prerequisite has a command.
					if (!allExternalTargets.isEmpty()) {
						writeExternalBuildAndCleanCommands(writer, allExternalTargets);
					}
					
					{
						writeCommentNL(writer, "##############################################################"); //$NON-NLS-1$
						writeCommentNL(writer, "DEFAULT CLEAN RULE");
						writeNewline(writer);
						
						/*
						 * CLEAN_TARGETS
						 */
						writeAllCleanTargets(
									writer, "CLEAN_TARGETS", "clean");  //$NON-NLS-1$ //$NON-NLS-2$
						
						// Source cleaning targets exist only in make-driven mode, because only
						// then does make produce the sources.
						if (options.MakeDrivenTransformations) {
							/*
							 * CLEAN_SOURCES_TARGETS
							 */
							writeNewline(writer);
							writeAllCleanTargets(
								writer, "CLEAN_SOURCES_TARGETS", "clean_sources"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						
						// External clean is included only when there are external targets, so
						// clean never refers to a missing CLEAN_EXTERNAL_TARGETS rule.
						writeCleanRules(writer, !allExternalTargets.isEmpty());
					}
					
					batchMode = false;
								
				} else {
					// Recursive mode: the batch file only defines tool macros and rules that run
					// make in each node's folder with that node's own Makefile.
					generateRTMacros(writer);

					writeNewline(writer);
					
					writeRTperl(writer, "PERL"); //$NON-NLS-1$ // rtperl and Perl.ProgramName

					// IN
					writeINTool(writer);

					// ECHO
					writeEchoTool(writer);
					
					writeNewline(writer);
					
					writeRule(writer, "all", null); //$NON-NLS-1$ 
					// Recursive calls follow the ordered node list, which includes external nodes,
					// so their build commands run in sequence with the rest.
					writeRecursiveMakeCalls(writer, "all"); //$NON-NLS-1$
					
					writeRule(writer, "local_build", null); //$NON-NLS-1$
					// local_build and local_compile only run in the top node's folder.
					topMakefile.writeRecursiveMakeCall(writer, "local_build"); //$NON-NLS-1$
					
					writeRule(writer, "local_compile", null); //$NON-NLS-1$
					topMakefile.writeRecursiveMakeCall(writer, "local_compile"); //$NON-NLS-1$
					
					writeRule(writer, "clean", null); //$NON-NLS-1$
					writeRecursiveMakeCalls(writer, "clean"); //$NON-NLS-1$
					
					if (options.MakeDrivenTransformations) {
						writeRule(writer, "clean_sources", null); //$NON-NLS-1$
						writeRecursiveMakeCalls(writer, "clean_sources"); //$NON-NLS-1$
					}
					
					writeRuleStart(writer, "clean_all"); //$NON-NLS-1$
					
					if (options.MakeDrivenTransformations) {
						writer.write("clean_sources"); //$NON-NLS-1$
						writeSpace(writer);
					}
					writer.write("clean");
				}
			}
		}
		finally {
			// close is called even when writing fails; create and close come from MakefileWriter.
			close(writer);
		}
	}
	
	public void generateMakefiles() throws IOException {
		// For each node the Makefile, the unit makefile and the object list are written in that
		// order. The unit makefile can set objsListFromFile through writeUserString, and
		// generateOList reads that flag afterwards.
		for (Node node : generator.getOrderedNodes(0)) {
			MakefileNode makefileNode = node2Makefile.get(node);
			if (makefileNode != null) {
				makefileNode.generateMakefile();
				makefileNode.generateUnitMakefile();
				makefileNode.generateOList();
				
				// Code Analysis
				makefileNode.generateCompileData();
				makefileNode.generateTargetBuildData();
			}
		} 
		
		// As soon as any art prerequisite exists, every node folder gets an art.mk, because each
		// Makefile then includes one.
		if (artMakefileNodes != null && !artMakefileNodes.isEmpty()) {
			// Every makefile folder gets its own art makefile
			for (MakefileNode makefileNode : node2Makefile.values()) {
				if (makefileNode != null) {
					makefileNode.generateArtMakefile();
				}
			} 
		}
	}
	

	protected void writeExternalBuildAndCleanCommands(Writer writer, Set<Node> externalTargets) throws IOException {

		writeCommentNL(writer, "##############################################################"); //$NON-NLS-1$
		writeCommentNL(writer, "BUILD and CLEAN for EXTERNAL TCs");
		
		writeRule(writer, "EXTERNAL_TARGETS", null);
		// The build rule calls each external build command; the clean rule below calls the clean
		// commands in the same order.
		for (Node node : externalTargets) {
			writeMakeCallForExternalTC(writer, node, false);
		}
		writeRule(writer, "CLEAN_EXTERNAL_TARGETS", null);
		for (Node node : externalTargets) {
			writeMakeCallForExternalTC(writer, node, true);
		}
		writeNewline(writer);
	}
	
	protected void writeAllBuildTargets(Writer writer) throws IOException {

		/*
		 * BUILD_TARGETS
		 */
		writeMacroStart(writer, "BUILD_TARGETS"); //$NON-NLS-1$
		for (Node node : generator.getOrderedNodes(0)) {
			MakefileNode makefileNode = node2Makefile.get(node);
			if (makefileNode != null) {
				writeMacroNewline(writer);
				makefileNode.buildTarget.writePhonyBuildTargetName(writer);
			}
		}
		writeNewline(writer);
	}

	protected void writeAllBuildInfoTargets(Writer writer) throws IOException {
		/*
		 * BUILD_INFO_TARGETS
		 */
		writeMacroStart(writer, "BUILD_INFO_TARGETS"); //$NON-NLS-1$
		for (Node node : generator.getOrderedNodes(0)) {
			MakefileNode makefileNode = node2Makefile.get(node);
			if (makefileNode != null) {
				writeMacroNewline(writer);
				makefileNode.writeIdBuildInfoTarget(writer);
			}
		}
		writeNewline(writer);
	}
	
	protected void writeAllGenerateTargets(Writer writer) throws IOException {
		/*
		 * GENERATE_TARGETS
		 */
		writeMacroStart(writer, "GENERATE_TARGETS"); //$NON-NLS-1$
		for (Node node : generator.getOrderedNodes(0)) {
			MakefileNode makefileNode = node2Makefile.get(node);
			if (makefileNode != null) {
				writeMacroNewline(writer);
				makefileNode.writeGeneratedTmpFileName(writer);
			}
		}
		writeNewline(writer);
	}

	protected void writeAllModelDeps(Writer writer) throws IOException {
		/*
		 * MODEL_DEPS
		 */
		writeMacroStart(writer, "MODEL_DEPS"); //$NON-NLS-1$
		// For each node, the TC file relative to the top build folder, then the model files of its
		// build target. These are the prerequisites of the full generate rule.
		for (Node node : generator.getOrderedNodes(0)) {
			MakefileNode makefileNode = node2Makefile.get(node);
			if (makefileNode != null) {
				writeMacroNewline(writer);
				
				topMakefile.writePath(writer, 
							FileSystemUtils.makeRelative(
											topMakefile.buildDir, makefileNode.tcFilePath));
				for (MakefileNode.FileModel model : makefileNode.buildTarget.models) {
					writeMacroNewline(writer);
					model.writeRelativeFileName(writer);
				}
			}
		}
		writeNewline(writer);
	}
	
	public void writeFullGenerateRule(Writer writer) throws IOException {
		writeCommentNL(writer, "##############################################################"); //$NON-NLS-1$
		writeCommentNL(writer, "GENERATE RULE");
		writeNewline(writer);
		
		/* MODEL_DEPS
		 * No deps of child TCs (only TC files)
		 */
		writeAllModelDeps(writer);
		writeNewline(writer);
		
		// The recipe echoes a message, runs the model compiler with the top node's arguments, then
		// touches the marker so make sees the sources as up to date.
		writeGeneratedTmpFileName(writer);
		writer.write(" : ");
		writeMacroRef(writer, "MODEL_DEPS");
		writeNewline(writer);
		
		writeTab(writer);
		topMakefile.writeAt(writer);
		writeMacroRef(writer, "FEEDBACK");
		writeSpace(writer);
		writer.write("Generating all source files for top TC  ");
		writer.write(topMakefile.tcFilePath.toString());
		writeNewline(writer);
		
		writeTab(writer);
		topMakefile.writeModelCompiler(writer);
		topMakefile.writeModelCompilerArgs(writer);
		writeNewline(writer);
		
		writeTab(writer);
		topMakefile.writeAt(writer);
		writeMacroRef(writer, "TOUCH"); //$NON-NLS-1$
		writeSpace(writer);
		writeGeneratedTmpFileName(writer);
		writeNewline(writer);
		
		writeNewline(writer);
	}

	protected static void writeMakeArgumentsWithoutTargets(Writer writer, List<String> makeArguments) throws IOException {
		// Drops words that look like target names and keeps options, assignments, paths and quoted
		// text. ["-f","Makefile","all","X=1"] gives " -f Makefile X=1": "Makefile" is kept because
		// it follows -f, and "all" is dropped.
		boolean isOptionArgument = false;
		for (String arg : makeArguments) {
			arg = arg.trim();
			if (arg.length() == 0) {
				continue;
			}
			
			if (!isOptionArgument && 
				arg.charAt(0) != '-' && arg.charAt(0) != '/' && 
				arg.indexOf('=') < 0 && 
				!Character.isDigit(arg.charAt(0)) &&
				arg.indexOf('\"') < 0
				) {
				// This arg looks like a target name 
				continue;
			}
		
			writeSpace(writer);
			writer.write(arg);
			// Whether the next word is a literal option value depends only on the word just
			// written.
			isOptionArgument = makeOptionsWithLiteralArguments.contains(arg);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void writeMakeInFolderCommand(Writer writer, 
											ConfigData config, 
											String makeCommand, 
											String pathString,
											boolean clean) throws IOException {
		// The -C option is only used when GNU make runs a command that isMAKE accepts; other
		// commands are run in the folder through the $(IN) helper.
		boolean useCOption = (config.makeType == MakeType.GNU_make) && 
									ConfigData.isMAKE(makeCommand, config.makeType);
		boolean buildFolderSpecifiedInMakeArguments = false;
		// For an external TC under GNU make, a -C folder already given in its make arguments
		// replaces the computed folder. The command is then written without a second -C, since the
		// arguments appended later carry it.
		if (useCOption && config.node.isExternal()) {
			// For external TCs a build folder given by -C in the make arguments takes precedence
			String buildFolderFromMakeArguments = config.getMakeArgument("-C");
			if (buildFolderFromMakeArguments != null) {
				pathString = buildFolderFromMakeArguments;
				buildFolderSpecifiedInMakeArguments = true;
			}
		}
		// Without a folder the command runs in the current folder. Otherwise an echo line
		// announces the folder, and the command runs there.
		if (pathString == null) {
			writeTab(writer);
			writer.write(makeCommand);
		} else {
			writeTab(writer);
			writer.write('@');
			writeMacroRef(writer, "ECHO"); //$NON-NLS-1$
			if (clean) {
				writer.write(" Cleaning in folder  ");
			} else {
				writer.write(" Building in folder  "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writer.write(pathString);
			
			writeNewline(writer);
			writeTab(writer);
			writer.write('@');
			if (buildFolderSpecifiedInMakeArguments) {
				writer.write(makeCommand);
			} else {
				// Under GNU make with path "../B/Debug" this writes "@$(MAKE) -C ../B/Debug";
				// otherwise "@$(IN) ../B/Debug <command>". The caller appends the arguments on the
				// same line.
				if (useCOption) {
					writer.write(makeCommand);
					writer.write(" -C ");
					writer.write(pathString);
				} else {
					writeMacroRef(writer, "IN"); //$NON-NLS-1$
					writeSpace(writer);
					writer.write(pathString);
					writeSpace(writer);
					writer.write(makeCommand);
				}
			}
		}
	}
	
	protected void writeMakeCallForExternalTC(Writer writer, Node node, boolean clean) throws IOException {
		if (node.isRTComponent())
			return;

		ConfigData config = node.getConfigData();
		// A task label ending in ".tc" marks a legacy TC. Legacy TCs are never cleaned with their
		// clean command; they are cleaned by running their build command with the "clean" target.
		boolean isLegacyTC = node.getTask().getLabel().endsWith(".tc"); //$NON-NLS-1$
		boolean takeCleanCommand = clean && !isLegacyTC;
		String command = takeCleanCommand ? 
									config.getCleanCommand(false) : 
									config.getMakeCommand(false, "$(rtperl)", false); //$NON-NLS-1$
		if (isLegacyTC) {												
			if (command == null) {
				// Legacy TC without a command: nothing to call
				return;
			}
			// A legacy TC is only cleaned when its build command is a make; any other program is
			// not run for clean.
			if (clean && !ConfigData.isMAKE(command, config.makeType)) {
				// Legacy TCs with a non-make command are not cleaned
				return;
			}
		}
		// Without a command, the rule only gets an echo saying so, and only when the TC has some
		// command at all.
		if (command == null) {
			if (config.hasBuildOrCleanCommand()) {
				writeTab(writer);
				writer.write('@');
				writeMacroRef(writer, "ECHO"); //$NON-NLS-1$
				writer.write(clean ? 
						" Clean " : " Build "); //$NON-NLS-1$ //$NON-NLS-2$
				writer.write("command is not specified for External Library TC  ");
				writer.write(node.getNameForLog(generator));
				writeNewline(writer);
				writeNewline(writer);
			}
			return;
		}

		/*
		 * Generate the command action
		 */
		Path buildDir = getNodeTargetDir(node);
		
		String fromTop2BuildDir = null;
		if (buildDir != null) {
			// A relative-target external TC is addressed relative to the top build folder;
			// otherwise its absolute folder is used.
			Path relFromTop2BuildDir = 
						node.isRelativeTarget() ? 
								FileSystemUtils.makeRelative(topMakefile.buildDir, buildDir)
												: buildDir;
							
			fromTop2BuildDir = topMakefile.updatePathString(relFromTop2BuildDir.toString());
		}
		// The command is expanded with platform variables before being written, since make cannot
		// resolve them.
		writeMakeInFolderCommand(	writer, 
									config, 
									platformVarReplacer.replace(command),
									fromTop2BuildDir,
									clean);
		List<String> arguments = 
						takeCleanCommand ?
									config.getCleanArguments(false) : 
									config.getMakeArguments(false, false, "$(rtsetup)", false, null); 										//$NON-NLS-1$
		
		if (isLegacyTC && clean) {
			// Drop the target names from the argument list and use "clean" as the only target
			writeMakeArgumentsWithoutTargets(writer, arguments);
			writeSpace(writer);
			writer.write("clean"); //$NON-NLS-1$
		} else {
			if (!arguments.isEmpty()) {
				writeSpace(writer);
				writer.write(ConfigData.argumentsToString(arguments));
			}
		}
		writeNewline(writer);
		writeNewline(writer);
	}
	
	protected void writeAllCleanTargets(Writer writer, 
										String cleanMacro, 
										String cleanTarget) throws IOException {
		// Each entry is <id>_ followed by the clean target, for example "b_clean", matching the
		// per-node clean rules.
		writeMacroStart(writer, cleanMacro);
		for (Node node : generator.getOrderedNodes(0)) {
			MakefileNode makefileNode = node2Makefile.get(node);
			if (makefileNode != null) {
				writeMacroNewline(writer);
				makefileNode.writeMakeId(writer);
				writer.write(cleanTarget);
			}
		}
		writeNewline(writer);
	}
	
	
	/**
	 * STARTS ALL THE RULES WRITING
	 */
	
	public void writeCleanRules(Writer out, boolean cleanExternal) throws IOException {
		// Clean Target
		writeRuleStart(out, "clean"); 
		// clean depends on the external clean rule first when requested, then on every node's
		// clean target.
		if (cleanExternal) { 
			out.write("CLEAN_EXTERNAL_TARGETS");
			writeSpace(out);
		}
		writeMacroRef(out, "CLEAN_TARGETS");
		writeNewline(out);

		// Clean Sources Target
		if (options.MakeDrivenTransformations) { 
			writeRuleStart(out, "clean_sources"); 
			writeMacroRef(out, "CLEAN_SOURCES_TARGETS");
			writeNewline(out);
			
			// the full rule also removes the list of generated files
			if (options.FullRule) {
				writeTab(out);
				writeMacroRef(out, "RMF");
				writeSpace(out);
				writeGeneratedTmpFileName(out);
				writeNewline(out);
			}
		}
		// Clean All Target
		writeRuleStart(out, "clean_all"); 
		// clean_all depends on clean_sources, when that exists, and then on clean.
		if (options.MakeDrivenTransformations) {
			out.write("clean_sources");
			writeSpace(out);
		}
		out.write("clean");
		writeNewline(out);
	}
	
	/**
	 * STARTS ALL THE MACROS WRITING
	 */
	
	private void writeINTool(Writer out)
			throws IOException {
		// $(IN) runs the cdrun.pl helper under $(PERL); writeMakeInFolderCommand and the object
		// rules use it as "$(IN) <folder> <command>" to run a command in another folder.
		writeMacroStart(out, "IN");	
		writeMacroRef(out, "PERL");
		writeSpace(out);
		writeMacroRef(out, "RSA_RT_TOOLS");
		topMakefile.writeSeparator(out);
		out.write("cdrun.pl");
		writeNewline(out);
	}
	
	private void writeEchoTool(Writer out) throws IOException {
		writeMacroStart(out, "ECHO");	
		out.write("echo");
		writeNewline(out);
		// ECHO_NL prints an empty line. On Windows plain "echo" would print the echo state
		// instead, hence the "echo(" form.
		writeMacroStart(out, "ECHO_NL");	
		// 'echo(' prints an empty line on Windows
		if (Env.IS_WIN) {
			out.write("echo(");
		}
		else {
			out.write("echo");
		}
		writeNewline(out);
	}
	
	/*
	 * pathValue will be Windows or Unix path. 
	 */
	private void writeMacroPath(Writer out, Path pathValue, Path rootValue, String macroName) throws IOException {
		Path relativePathValue = pathValue;
		// A path under the root is written through the root's macro: tools path /h/tools with root
		// /h and macro RSA_RT_HOME gives "$(RSA_RT_HOME)/tools". A path equal to the root gives
		// just "$(RSA_RT_HOME)". Other paths are written whole.
		if ((rootValue != null)&& pathValue.startsWith(rootValue)) { // if absolute path is a subPath of the givenMacro, it uses a macroName as one (not absolute!)
			writeMacroRef(out, macroName);

			if (rootValue.equals(pathValue)) return; // $macroName itself!
			// we write $(macroName)<pathSep>(pathFromRootValue)
			topMakefile.writeSeparator(out);
			relativePathValue = pathValue.subpath(rootValue.getNameCount(), pathValue.getNameCount() );
		}
		topMakefile.writePath(out, relativePathValue);
	}
	
	/**
	 *     Writes the RSA_RT_HOME macro from the environment variable of the same name, if it is set.  
	 */
	private void writeRThome(Writer out)
			throws IOException {
		if (RSA_RT_HOME == null) {
			// Read once per generator; when the variable is unset or blank, no RSA_RT_HOME macro
			// is written, and later references rely on the environment.
			String rt = env.getenv("RSA_RT_HOME"); // absolute path to RTHOME!
			if(rt != null && !rt.isBlank())	{
				RSA_RT_HOME = Paths.get(rt);
			}
		}
		if (RSA_RT_HOME != null) {
			writeMacroStart(out, "RSA_RT_HOME");
			topMakefile.writePath(out, RSA_RT_HOME);
			writeNewline(out);
		}

	}
	
	private void writeConnexisHome(Writer out)
			throws IOException {
		writeMacroStart(out, "CONNEXIS_HOME");	
		String connexisHome = env.getenv("CONNEXIS_HOME");
		// An empty or unset environment value falls back to a subfolder of $(RSA_RT_HOME).
		if (connexisHome == null || connexisHome.isEmpty()) {
			writeMacroRef(out, "RSA_RT_HOME");
			topMakefile.writeSeparator(out);
			out.write("Connexis");
		} else {
			out.write(connexisHome);
		}
		
		writeNewline(out);
	}
	
	private void writeRTtools(Writer out)
			throws IOException {
		writeMacroStart(out, "RSA_RT_TOOLS");
		// The environment variable wins, then the environment's tools setting. When neither is
		// set, $(RSA_RT_HOME)/tools is written and, if RSA_RT_HOME is known, remembered for later
		// shortening.
		String toolsPath = env.getenv("RSA_RT_TOOLS"); 
		
		if (toolsPath == null || toolsPath.isEmpty()) {
			toolsPath = env.getRTToolsVariable();
		}

		if (toolsPath == null || toolsPath.isEmpty()) {
			if ((RSA_RT_HOME != null)&& (RSA_RT_TOOLS == null)) RSA_RT_TOOLS = RSA_RT_HOME.resolve("tools");
			writeMacroRef(out, "RSA_RT_HOME");
			topMakefile.writeSeparator(out);
			out.write("tools");
		} else {
			// The first value seen is kept in the field, so later calls on other makefiles shorten
			// paths against the same folder.
			if (RSA_RT_TOOLS == null) RSA_RT_TOOLS = Paths.get(toolsPath);
			writeMacroPath(out, RSA_RT_TOOLS, RSA_RT_HOME, "RSA_RT_HOME");
		}
		writeNewline(out); 
	}
	
	/**
	 * Writes the rtsetup macro pointing to the rtsetup script.
	 */
	private void writeRTsetup(Writer out)
			throws IOException {
		writeMacroStart(out, "rtsetup");

		// Without a configured rtsetup, the script under $(RSA_RT_TOOLS) is used; a configured
		// path is shortened against RSA_RT_TOOLS when it lies below it.
		String rtsetup = env.getRTSetupVariable();
		if (rtsetup == null || rtsetup.isEmpty()) {
			writeMacroRef(out, "RSA_RT_TOOLS");
			topMakefile.writeSeparator(out);
			out.write("rtsetup"); 
			out.write(".pl");
		}  else {
			writeMacroPath(out, Paths.get(rtsetup), RSA_RT_TOOLS, "RSA_RT_TOOLS");
		}
		writeNewline(out);
	}
	/**
	 * Writes the macro for the perl executable: the configured rtperl path if set,
	 * otherwise the rtperl delivered under RSA_RT_TOOLS on Windows and Linux, or plain perl elsewhere.
	 * @throws IOException
	 */
	private void writeRTperl(Writer out, String macroName) throws IOException {
		writeMacroStart(out, macroName);
		
		String rtperlPath = env.getRTPerlVariable(); 
		// A configured rtperl path is written through $(RSA_RT_TOOLS) when it lies under that
		// folder.
		if (rtperlPath == null || rtperlPath.isEmpty()) {
			if (Env.IS_WIN) {
				writeMacroRef(out, "RSA_RT_TOOLS");
				topMakefile.writeSeparator(out);
				out.write("win32");
				topMakefile.writeSeparator(out);
				out.write("rtperl");
				out.write(".exe");
			} else if (Env.IS_LINUX) {
				writeMacroRef(out, "RSA_RT_TOOLS");
				out.write("/linux/");
				out.write("rtperl");					
			} else { 
				// expect perl to be found in PATH
				out.write("perl");
			}
		} else {
			writeMacroPath(out, Paths.get(rtperlPath), RSA_RT_TOOLS, "RSA_RT_TOOLS");
		}
		
		writeNewline(out);
	}
	
	private void writeWorkspaceLoc(Writer out) throws IOException {
		String workspaceLoc = env.getenv("workspace_loc");	
		// workspace_loc is only defined when the environment provides it, so generated makefiles
		// can refer to workspace paths.
		if(workspaceLoc != null && !workspaceLoc.isBlank()) {
			writeMacro(out, "workspace_loc", topMakefile.updatePathString(workspaceLoc));
		}
	}
	
	/**
	 * The batch-level marker ".generated.tmp" of the full generate rule. Node markers add the
	 * node's make id: ".generated.<id>.tmp".
	 */
	public void writeGeneratedTmpFileName(Writer out) throws IOException {
		out.write(".generated.");
		out.write("tmp");
	}
	
	

	/**
	 *  RSA_RT_HOME and RSA_RT_TOOLS are written first, as the later macros refer to them.
	 * @throws IOException
	 */
	public void generateRTMacros(Writer out)
			throws IOException {
		// Called at the top of every generated makefile, so the tool and script macros are defined
		// before any rule uses them.
		writeNewline(out);
		writeRThome(out);
		writeConnexisHome(out);
		writeRTtools(out);
		writeRTperl(out, "rtperl");
		writeRTsetup(out);
		
		writeWorkspaceLoc(out);
	}
	
	/**
	 * Writes the model compiler, Java and touch macros. 
	 */
	public void generateMCPreface(Writer out)
			throws IOException {
		writeNewline(out);
		
		writeMacroStart(out, "MODEL_COMPILER");
		// The model compiler path comes from Env and is shortened to $(RSA_RT_TOOLS)/... when it
		// lies under the tools folder.
		writeMacroPath(out, Env.getModelCompilerPath(), RSA_RT_TOOLS, "RSA_RT_TOOLS");
		
		writeNewline(out);
		
		writeMacroStart(out, "JAVA");
		// The running JVM's java.home is used, and strategy 1 quotes the path when it contains
		// spaces.
		topMakefile.writePath(out, Paths.get(System.getProperty("java.home"), "bin/java"), 1);
		writeNewline(out);
		
		// TOUCH is only needed by the make-driven rules that refresh marker files; on Windows
		// copying nul over the file has the same effect.
		if (options.MakeDrivenTransformations) {
			if (Env.IS_WIN) {
				writeMacro(out, "TOUCH", "copy /Y nul");
			} else {
				writeMacro(out, "TOUCH", "touch");
			}

		}
		
	}
	// RTS variables for Replacement engine during transformation
	private void generateRTSPreface(Writer out) throws IOException {
		
		writeNewline(out);

		// RTS_HOME is expanded with platform variables, because make include directives need a
		// concrete folder.
		writeMacro(out, "RTS_HOME", platformVarReplacer.replace(topMakefile.config.rtsHome));
		writeMacro(out, "PLATFORM", topMakefile.config.platform);
		writeMacro(out, "THREADED", topMakefile.config.threaded);
		writeMacro(out, "LIBRARY_SET", topMakefile.config.libset);

		
		writeNewline(out);
		
		String relativePath = null;
		// The included codegen makefile depends on the make type; the angle-bracket forms are the
		// include syntax those make variants use.
		switch(topMakefile.config.makeType) {
		case ClearCase_clearmake:
			relativePath = "$(RTS_HOME)/codegen/ClearCase_clearmake.mk";
			break;
		case ClearCase_omake: 
			relativePath = "<$(RTS_HOME)/codegen/ClearCase_omake.mk>";
			break;
		case MS_nmake:
			relativePath = "<$(RTS_HOME)\\codegen\\ms_nmake.mk>"; 
			break;
		case Unix_make:  
			relativePath = "$(RTS_HOME)/codegen/unix_make.mk";
			break;
		case GNU_make:
		default:
			// GNU make cannot include paths with spaces, so RTS_MKHOME escapes each space in
			// RTS_HOME with a backslash. RTspace is built from an empty macro because a bare space
			// would be trimmed.
			writeCommentNL(out, MakeNLS.GnuSpaces);
			writeMacro(out, "RTempty", null);
			writeMacro(out, "RTspace", "$(RTempty) $(RTempty)"); // 1 space in between
			// escape the spaces in RTS_HOME for the GNU make include
			writeMacro(out, "RTS_MKHOME", "$(subst $(RTspace),\\$(RTspace),$(RTS_HOME))");
			writeNewline(out);
			relativePath = "$(RTS_MKHOME)/codegen/gnu_make.mk";
			break;
		}
		
		writeInclude(out, relativePath); 

	}
    
    private void writeRecursiveMakeCalls(Writer out, String target) throws IOException {
        Collection<Node> orderedNodes = generator.getOrderedNodes(0);
        
		// External nodes only take part for build or clean targets, with their own build or clean
		// command; other targets reach just the nodes that have makefiles.
		for (Node prerequisiteNode : orderedNodes) {
			if (prerequisiteNode.isExternal()) {
				if (isBuildTarget(target)) {
					writeMakeCallForExternalTC(out, prerequisiteNode, false);
				} else if (isCleanTarget(target)) {
					writeMakeCallForExternalTC(out, prerequisiteNode, true);
				}
			} else {
				MakefileNode prerequisiteMakefileNode = node2Makefile.get(prerequisiteNode);
				if (prerequisiteMakefileNode != null) {
					prerequisiteMakefileNode.writeRecursiveMakeCall(out, target);
				}
			}

		}
    }
    
    
    
	@Override
	protected void onFileCreated(Path path) {
		 // Every file created through MakefileWriter is reported to the generator, which records
		 // it as a makefile.
		 generator.addMakefile(path);
	}
	         
    public void checkForSourceFileAndAddPath(Path tcFilePath, Set<Path> result) {
    	// Breadth-first walk of the folder tree under the TC file's parent. Each folder that
    	// directly holds at least one ".h" file is added once; listFiles returns null for
    	// unreadable folders, and those are skipped.
    	Path project = tcFilePath.getParent();
    	
    	final Queue<java.io.File> folders = new ArrayDeque<>();
    	folders.add(project.toFile());
    	while ( !folders.isEmpty() ) {
    		java.io.File folder = folders.poll();
    		java.io.File[] files = folder.listFiles();
    		if (files == null) {
    			continue;
    		}
    		for (java.io.File f : files) {
    			if (f.isDirectory()) {
    				folders.add(f);
    			} else if (f.getName().endsWith(".h")) {
    				result.add(folder.toPath());
    			}
    		}
    	}
    
    }
    
    public final Writer create(Path dir, String fileName) throws IOException {    	
    	// Files are created in the generator's write mode.
    	return create(dir.resolve(fileName), generator.getWriteMode());
    }
    
    // collects the include paths of the art suppliers, skipping the last supplier
	protected Set<Path> collectAllArtIncludes(Node currentNode, boolean addToTop) {
		Set<Path> artIncludesPaths = new LinkedHashSet<>();
		List<Node> allSuppliers = currentNode.getAllSuppliers();
		
		int size = allSuppliers.size();
		// Suppliers are visited from the second-to-last entry back to the first, so the list's
		// last entry is never examined. Nothing is collected when addToTop is false.
		for (int i = size - 2; i >= 0; i--) {
			Node node = allSuppliers.get(i);
			if (addToTop && node.isArtTC()) {
				Set<Path> res = getAllArtIncludes(node);
				if (res != null && (!res.isEmpty())) {
					artIncludesPaths.addAll(res);
				}
			} 
		}
		return artIncludesPaths;

	}
	
	 protected Set<Path> getAllArtIncludes(Node artNode) {
		 Set<Path> artIncludes = new LinkedHashSet<>();
			Object tprop = artNode.getTask().getProperty("targetProjectPath");
			// Include folders come from the art task's targetProjectPath property together with
			// the art node's sources.
			artIncludes.addAll(ArtModelCompilerUtil.getAllIncludes(tprop.toString(), artNode.getSources()));
		return artIncludes;
	}         
	
	
	/**
	 * Build options read once from the environment and the generator options; all fields are
	 * final, so they are fixed for the whole run.
	 */
	public static final class Options {
		
		public final boolean Inclusive;
		public final boolean ContextSensitiveBuilds;
		public final boolean MakeDrivenTransformations;
		public final boolean SeparateRules;
		public final boolean JointRules;
		public final boolean FullRule;
		
		public final boolean ExpandCleanRule;
		
		public final boolean GenBuildInfo;
		public final boolean GenStdIncludePaths;

		final Env env;
		
		public Options(Node topNode, ICPPGenerator generator) {
			env = generator.getModelLoader().getEnv();
			
			// Inclusive mode is on when the environment asks for it or the INCLUSIVE_MAKEFILE
			// option is true.
			if (env.getMakeMode() == Env.MakeMode.Inclusive || (Boolean) generator.getOption(ICPPGenerator.Option.INCLUSIVE_MAKEFILE)) { 
				Inclusive = true;
			} else {
				Inclusive = false;
			}
			
			if (topNode != null &&
					topNode.getBooleanProperty("com.ibm.xtools.umldt.rt.transform.cpp.ContextSensitiveLibraryBuild",
							false)) { // property defined on the top node
				ContextSensitiveBuilds = true;
			} else if (env.isContextSensitiveEnabled()) {// property defined in the environment
				ContextSensitiveBuilds = true;
			} else {
				ContextSensitiveBuilds = false;
			}

			ExpandCleanRule = needExpandCleanRule();
	
			// GENERATE_MODEL_RULES turns on make-driven transformations. "joint" and "separate"
			// pick the rule style; any other non-null value picks the full rule. Exactly one of
			// the three styles is true in make-driven mode, and none otherwise.
			final String extendedMakefile = (String) generator.getOption(ICPPGenerator.Option.GENERATE_MODEL_RULES);
			if (extendedMakefile != null) {
				MakeDrivenTransformations = true;
				
				if (extendedMakefile.equals("joint")) {
					SeparateRules = false;
					JointRules 	= true;
					FullRule 	= false;
				}
				else
				if (extendedMakefile.equals("separate")) {
					SeparateRules 	=  true;
					JointRules 		=  false;
					FullRule 		= false;
				}
				else {
					// any other value means the full rule
					SeparateRules =  false;
					JointRules 	= 	false;
					FullRule 	=	true;
				}
			} else {
				MakeDrivenTransformations = false;
				SeparateRules 	=  false;
				JointRules 		=  false;
				FullRule 		=  false;
			}
		
			// Any non-null value of the build info option turns build info generation on.
			final String buildInformation = (String) generator.getOption(ICPPGenerator.Option.MAKEFILE_BUILD_INFO_RULES);
			if (buildInformation != null) {
				GenBuildInfo = true;
			} else {
				GenBuildInfo = false;
			}
			
			// Standard include path support can be enabled either by the environment or by the
			// generator option.
			GenStdIncludePaths = env.isCodanSupportEnabled() || (Boolean) generator.getOption(ICPPGenerator.Option.GENERATE_STD_INCLUDE_PATHS);
		}
		
		

		public boolean validate(MessageList messages) {
			boolean ok = true;
			// Both checks run, so a configuration that breaks both rules reports both errors.
			if (ContextSensitiveBuilds && !Inclusive) {
				messages.formatError(CppTransformNLS.ContextSensitiveBuildOnlyWithInclusive);
				ok = false;
			}
			if (MakeDrivenTransformations && !Inclusive) {
				messages.formatError(CppTransformNLS.MakeDrivenOnlyWithInclusive);
				ok = false;
			}
			return ok;
		}
		
		protected boolean needExpandCleanRule()	{
			// Windows shells limit command line length, so long RMF lists are split there into
			// several shorter commands.
			return (Env.IS_WIN) ? true : false;
		}
		
		
		
	}
	
	
	
	/**
	 * Per-node generation state. It holds the node's folders, include paths and build target, and
	 * writes the node's Makefile, unit makefile, object list, option data files and art.mk. Inner
	 * classes model the target, objects, generated sources and models.
	 */
	public final class MakefileNode {

		public final Node node;
		public final ConfigData config;
		
		/**
		 * Target folder of the node; its last name is the target project name, and sources are
		 * placed relative to it.
		 */
		public final Path targetDir;
		public final String targetProjectName;
		public final String buildInfoName;
		
		public final Path buildDir;
		/**
		 * Relative path from the build folder to the generator output folder; passed as --out to
		 * the model compiler.
		 */
		public final String outputRelPathString;
		
		protected String rootRelPathString = null;
		protected String topTCRelPathString = null;
		
		public final Path tcFilePath;
		public final Set<Path> includePaths;
		
		protected DepExtractor depExtractor;
		
		/**
		 * Cached by getFromTop2BuildDir.
		 */
		protected String fromTop2BuildDir = null;


		

		
		/**
		 * Makefile nodes of non-external prerequisites, filled by createMakefileNode.
		 */
		public final List<MakefileNode> prerequisites = new ArrayList<MakefileNode>();

		
		public final FileTarget buildTarget;
		
		/**
		 * Only the top node has top set; it gets local targets, keeps plain file names in batch
		 * mode and lists suppliers in its build info.
		 */
		public boolean top = false;
		public boolean first = false;
		
		/**
		 * When false, data class objects are excluded from the build and the unit object depends
		 * on their sources instead.
		 */
		public final boolean compileDataClassesIndividually;
		/**
		 * Set by writeUserString when a user value matches the list-from-file pattern;
		 * generateOList then adds ".o" to each entry under GNU make.
		 */
		public boolean objsListFromFile = false;
		
		Set<Node> externalTargets = new LinkedHashSet<Node>();
		
		
		protected List<String> getNonBlankLines(String propertyId) {
			// A string property is split into lines, a collection is taken element by element, and
			// each line is trimmed with blanks dropped. Any other property type gives an empty
			// list.
			String[] lines = new String[0];
			final Object prop = node.getProperty(propertyId, null);
			if (prop instanceof String) {
				String s = node.getStringProperty(propertyId, "");
				lines = TextHelper.splitLines(s);
				
			} else if (prop instanceof Collection<?>) {
				@SuppressWarnings("unchecked")
				Collection<String> multiple = (Collection<String>) prop;
				lines = multiple.toArray(new String[0]);
			}
			List<String> result = new ArrayList<String>(lines.length);
			for (String line : lines) {
				line = line.trim();
				if (line.length() != 0) {
					result.add(line);
				}
			}
			return result;
		}	
		
		
		/**
		 * The order of assignments matters: includePaths needs buildDir, the DepExtractor needs
		 * includePaths, and createBuildTarget reads node, targetDir and buildDir.
		 * compileDataClassesIndividually is still false while the build target is built and is
		 * read only later.
		 */
		public MakefileNode(Node node) {
			this.node = node;
			config = node.getConfigData();
			
			targetDir = getNodeTargetDir(node);
			
			targetProjectName = targetDir.getFileName().toString();
			
			// Spaces become underscores so the name is a usable identifier in the build info
			// JavaScript.
			buildInfoName = node.getTransformConfigName().replaceAll(" ", "_");

			buildDir = getNodeBuildDir(node);
			outputRelPathString = updatePathString(FileSystemUtils.makeRelative(buildDir, outputLocation).toString());

			// absolute path!!
			tcFilePath = Paths.get(node.task.getId().toFileString());

			includePaths = getIncludePaths(); // both targetProject and tc
			
            depExtractor = new DepExtractor(outputLocation, buildDir, includePaths);
				
			buildTarget = createBuildTarget();

			compileDataClassesIndividually = node.getBooleanProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompileIndividually", true);
		}
		
		public String getFromTop2BuildDir() {
			// "." for the top node. Any other node gets the relative path from the top build
			// folder, in this node's path style, cached after the first call.
			if (fromTop2BuildDir == null) {
				if (top) {
					fromTop2BuildDir = "."; //NOI18N
					return fromTop2BuildDir;
				} else {
					Path relfromTop2BuildDir = FileSystemUtils.makeRelative(topMakefile.buildDir, buildDir);
					fromTop2BuildDir = updatePathString(relfromTop2BuildDir.toString());
				}
			}
			return fromTop2BuildDir;
		}
		
		public String getTopTCRelPathString() {
			if (topTCRelPathString == null) {
				// Strategy 1 quotes the path when it has spaces, because the value is passed as a
				// command line argument to the model compiler.
				topTCRelPathString = updatePathString(FileSystemUtils.makeRelative(
						buildDir, topMakefile.tcFilePath).toString(), 1);
			}
			return topTCRelPathString;
		}
		
		public String getRootRelPathString() { // relative root path used for creating dependencies files names
			if (rootRelPathString == null) {
				Path topRoot = getRoot();
				rootRelPathString = updatePathString(FileSystemUtils.makeRelative(buildDir, topRoot).toString(), 1);
			}
			return rootRelPathString;
		}
		
		public String pathToTempFileName(Path filePath) {
			// Spaces become underscores, so the name can be used in a marker file name in a
			// makefile.
			return filePath.toString().replaceAll(" ", "_");
		}
	
		private FileTarget createBuildTarget() {
			// Executables and libraries get different FileTarget subclasses, which decide the link
			// or archive rules.
			if (node.isExecutable()) {
				FileExecutable fileExe = new FileExecutable();
				return fileExe;
			}
			FileLibrary fileLib = new FileLibrary();
			return fileLib;
		}		
		
		public Set<Path> getTCIncludePaths() {
			return getTCIncludePaths(node);
		}
		
		public Set<Path> getTCIncludePaths(Node tcNode) {
			Set<Path> result = new LinkedHashSet<Path>();
			// Each string entry is trimmed, unquoted and normalized; entries that end up empty are
			// skipped, and a non-collection property yields an empty set.
			final Object prop = tcNode.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.InclusionPaths", null);
			if (prop instanceof Collection<?>) {
				for (Object object : (Collection<?>)prop) {
					if (object instanceof String) {
						String strPath = unquote(((String) object).trim());
						strPath = VarReplacer.normalize(strPath);
						if (!strPath.isEmpty()) {
							Path path = Paths.get(strPath);
							result.add(path);
						}
					}
				}
			}
			return result;
		}	
		
		protected Set<Path> getIncludePaths() {
			Set<Path> includePaths = new LinkedHashSet<Path>();
			Path srcPath, targetPath;
			
			// Paths follow supplier order. A set keeps the first position of a duplicate, and the
			// node's own inclusion paths are added after all suppliers.
			for (Node prerequisiteNode : node.getAllSuppliers()) {
				if (prerequisiteNode.isArtTC()) {
					includePaths.add(prerequisiteNode.getTargetProject()); 
	        		// Art suppliers also add every folder under their TCJS file's folder that
	        		// contains a header.
	        		checkForSourceFileAndAddPath(prerequisiteNode.getTask().getTCJSPath(), includePaths);
				} else if (!prerequisiteNode.isExternal()) {
					targetPath = getNodeTargetDir(prerequisiteNode);
					Path prerequisiteBuildDir = targetPath;
					// Non-external suppliers are included relative to this build folder, so the
					// makefile works wherever the workspace is.
					srcPath = FileSystemUtils.makeRelative(buildDir, prerequisiteBuildDir);
					includePaths.add(srcPath);
				} else {
					// external TC include paths come first
					Set<Path> tcIncludePaths = getTCIncludePaths(prerequisiteNode);
					includePaths.addAll(tcIncludePaths);
				}
			}
			// the include paths of this TC are added last
			Set<Path> tcIncludePaths = getTCIncludePaths();
			includePaths.addAll(tcIncludePaths);
			return includePaths;
		}
		

		
		public void setTop(boolean top) {
			this.top = top;
		}
		




		public Node getArtNode() {
			return artNode;
		}





		public void setArtNode(Node prereq) {
			this.artNode = prereq;
		}



		private Node artNode = null;


		/**
		 * Names for the strategy numbers used by updatePathString: 1 quotes, 2 escapes with
		 * backslashes, 3 uses underscores. 0, like any other value, leaves spaces as they are.
		 */
		static final int doNothing = 0;
		static final int quoteSpaces = 1;
		static final int backslashSpaces = 2;
		static final int underlineSpace = 3;


        public static String toUnixSlashes(String oneBackSlash)
        {
            return oneBackSlash.replaceAll("\\\\", "/");
        }

        /**
         * Write a Path converting it to an string with updatePathString
         *
         * @param writer
         * @param path
         * @throws IOException
         */
        public void writePath(Writer writer, Path path) throws IOException {
            writer.write(updatePathString(path.toString()));
        }

        public void writePath(Writer writer, Path path, int strategy) throws IOException {
            String pathString = path.toString();
            String updatedPathString = updatePathString(pathString, strategy);
            writer.write(updatedPathString);
        }



        /**
         * Update a path string. If the path is a windows path, and we are using unix path, the will change the  '\' to '/'
         * If the path contains a space, it will either escpae with '\', or with quotes
         *
         * @param pathString
         * @return
         */
        public String updatePathString(String pathString) {
            // Unix-style makefiles escape spaces with backslashes, nmake ones quote the whole
            // path.
            int strategy = 2;
            if (!useUnixPaths()) {
                strategy = 1;
            }

            return updatePathString(pathString, strategy);
        }

        // strategy for spaces: 2 escapes them with '\', 1 quotes the path, 3 replaces them with '_'
        public String updatePathString(String pathString, int strategy) {
            if (pathString == null)
                return null;

            String newPathString = pathString;
            // On Windows with a Unix-style make, "C:\a b\c" becomes "C:/a b/c" before the space
            // handling; strategy 2 then gives "C:/a\ b/c".
            if (Env.IS_WIN && useUnixPaths()) {
                newPathString = toUnixSlashes(newPathString);
            }
            // Only paths containing a space are changed; strategy 1 wraps the whole path in double
            // quotes.
            if (pathString.contains(" ")) {
                if (strategy == 2) {
                    return newPathString.replaceAll(" ", "\\\\ ");
                } else if (strategy == 1) {
                    return "\"" + newPathString + "\"";
                } else if (strategy == 3) {
                    return newPathString.replaceAll(" ", "_");
                }

            }

            return newPathString;

        }

        public boolean useUnixPaths() {
            // True on Linux or for any make type other than nmake, so only nmake on a non-Linux
            // host keeps backslashes.
            if (Env.IS_LINUX || config.makeType != MakeType.MS_nmake)
                return true;
            return false;
        }

        public boolean useCompilationDepFiles() {

            // Dependency files are used only when the TargetRTS defines a non-empty DEP_EXT, for
            // GNU make, and outside the batch file.
            String depExt = targetRTSMacroSettings.get("DEP_EXT");
            if (depExt == null || depExt.isEmpty())
                return false;
            if (!batchMode && config.makeType == MakeType.GNU_make) {
                return true;
            }
            return false;

        }

        public String getRelativePathString(String basePathString, Path startDir) {
            Path basePath = Paths.get(basePathString);
            Path relativePath = FileSystemUtils.makeRelative(startDir, basePath);
            return updatePathString(relativePath.toString());
        }

        public MakefileNode addPrerequisite(MakefileNode prereqNode) {
            if (prereqNode != null) {
                prerequisites.add(prereqNode);
            }
            return this;
        }

        /**
         * Writes a recursive make call of the given target in this node's build directory.
         *
         * @param writer
         * @param target
         * @throws IOException
         */
        public void writeRecursiveMakeCall(Writer writer, String target) throws IOException {
            // Runs the node's make command in its build folder. The arguments come from the
            // non-top settings with rtsetup replaced by $(rtsetup), and the target is appended
            // unless already present. For "clean" with no arguments the line ends in "... clean".
            MakefileGenerator.this.writeMakeInFolderCommand(writer, config, config.getMakeCommand(false, "$(rtperl)", false), getFromTop2BuildDir(), isCleanTarget(target));
            String makeArguments = config.getMakeArgumentsString(false, false, "$(rtsetup)", false, target);
            if (!makeArguments.isEmpty()) {
                MakefileGenerator.writeSpace(writer);
                writer.write(makeArguments);
            }
            writeNewline(writer);
            writeNewline(writer);
        }

        public void writeSeparator(Writer writer) throws IOException {
            if (useUnixPaths())
                writer.write("/");
            else
                writer.write("\\");
        }

        public String getSeparator() {
            if (useUnixPaths())
                return "/";
            else
                return "\\";
        }



        public void writeAt(Writer writer) throws IOException {
            writer.write("@");
        }

        /**
         * Write a Make label: node.getMakeId()+"_"
         *
         * @param writer
         * @throws IOException
         */
        public void writeMakeId(Writer writer) throws IOException {
            // The id and an underscore form the prefix of every node-specific name, so id "b"
            // turns macro CC into "b_CC" and target clean into "b_clean".
            writeMakeId(writer, "_");
        }

        public void writeMakeId(Writer writer, String suffix) throws IOException {
            writer.write(node.getMakeId());
            if (suffix != null)
                writer.write(suffix);
        }

        public void writeIdBuildInfoTarget(Writer writer) throws IOException {
            writeMakeId(writer);
            writer.write("build_info");
        }

        public void writeGeneratedTmpFileName(Writer writer) throws IOException {
            // Gives ".generated.b.tmp" for id "b"; the joint rule makes this marker depend on the
            // node's unit and model markers.
            writer.write(".generated.");
            writeMakeId(writer, ".");
            writer.write("tmp");
        }



        public void writeUserString(Writer writer, String makeId, String value) throws IOException {
            if (value == null)
                return;

            // A value matching the list-from-file pattern switches generateOList to writing object
            // names with ".o".
            if (!objsListFromFile && UnitMacros.ALL_OBJS_LIST_FROM_FILE.matcher(value).matches()) {
                objsListFromFile = true;
            }
            Matcher varMatcher = UnitMacros.UNIT_VAR_REFERENCE.matcher(value);
            int copyFrom = 0;
            // Each variable reference found in the value is copied back with its name prefixed by
            // the make id, giving b_N for name N. Text between references is copied unchanged.
            while (varMatcher.find()) {
                int pos = varMatcher.start();
                writer.write(value.substring(copyFrom, pos));
                writer.write(varMatcher.group(1));
                String varName = varMatcher.group(5);
                // The name is taken from the first non-null of groups 5, 7, 9 and then 2 of the
                // reference pattern.
                if (varName == null) {
                    varName = varMatcher.group(7);
                    if (varName == null) {
                        varName = varMatcher.group(9);
                        if (varName == null) {
                            varName = varMatcher.group(2);
                        }
                    }
                }
                // A reference to the name passed as makeId is left unprefixed. writeIdMacro passes
                // the macro's own name, so "b_CC = $(CC) -x" refers to the global CC instead of to
                // itself.
                if (makeId == null || !makeId.equals(varName)) {
                    writeMakeId(writer);
                }
                writer.write(varName);
                writer.write(varMatcher.group(10));
                copyFrom = varMatcher.end();
            }
            if (copyFrom < value.length()) {
                writer.write(value.substring(copyFrom));
            }
        }

        public void writeUserPaths(Writer writer, List<String> pathList, boolean useQuotes) throws IOException {
            // Each path goes on its own continuation line, converted to this node's path style and
            // optionally quoted.
            for (String path : pathList) {
                writeMacroNewline(writer);
                if (useQuotes)
                    writeQuote(writer);
                writer.write(updatePathString(path));
                if (useQuotes)
                    writeQuote(writer);
            }

        }

        public void writeIdMacro(Writer writer, String macroName, String macroExpression) throws IOException {
            writeMakeId(writer);
            writer.write(macroName);
            // An empty expression gives "b_NAME =". Otherwise the value is rewritten by
            // writeUserString with NAME exempt from prefixing.
            if (macroExpression == null || macroExpression.length() == 0) {
                writer.write(" =");
            } else {
                writer.write(" = ");
                writeUserString(writer, macroName, macroExpression);
            }
            writeNewline(writer);
        }

        public void writeIdMacroRef(Writer writer, String macroName) throws IOException {
            writer.write("$(");
            writeMakeId(writer);
            writer.write(macroName);
            writer.write(")");
        }

        public void writeIdMacroStart(Writer writer, String macroName) throws IOException {
            writeMakeId(writer);
            MakefileWriter.writeMacroStart(writer, macroName);
        }

        public void writeIdMacro(Writer writer, String macroName, String macroStart, Iterable<String> elts, String macroEnd) throws IOException {
            writeMakeId(writer);
            MakefileWriter.writeMacro(writer, macroName, macroStart, elts, macroEnd);
        }

        protected boolean dependOnExternalLibrary(String path) {
            // A library path counts as a file make can depend on when it starts with "." or is
            // absolute; text that is not a valid path counts as not a file.
            if (path.startsWith("."))
                return true;

            try {
                return Paths.get(path).isAbsolute();
            } catch (Throwable t) {
                return false;
            }
        }

        protected List<String> getAllLibrariesList(boolean includeExternal) {
            List<Node> nodeList = node.getAllSuppliers();
            int count = 0;
            // Two passes over the same suppliers, from the second-to-last back to the first: this
            // one only counts, to size the list or return the shared empty list.
            for (int i = nodeList.size() - 2; i >= 0; i--) {
                Node n = nodeList.get(i);
                MakefileNode m = node2Makefile.get(n);
                if (m != null) {
                    if (!n.getSources().isEmpty()) // user libraries
                        count++;
                } else if (n.isArtTC()) {
                    count++;
                } else if (n.isExternal()) {
                    List<String> paths = getPaths(n, "com.ibm.xtools.umldt.rt.transform.cpp.Libraries");
                    for (String path : paths) {
                        // With includeExternal false only file-like entries are kept. "-lm" is
                        // dropped from LIBS_DEPS but still linked through LIBS.
                        if (!includeExternal && !dependOnExternalLibrary(path))
                            continue;
                        count++;
                    }
                }
            }
            if (count == 0)
                return Collections.emptyList();

            List<String> libraries = new ArrayList<>(count);
            for (int i = nodeList.size() - 2; i >= 0; i--) {
                Node n = nodeList.get(i);
                MakefileNode m = node2Makefile.get(n);
                if (m != null) {
                    if (!n.getSources().isEmpty()) { // user libraries
                        // In context-sensitive builds libraries are expected in the current folder
                        // ("./name"); otherwise they are reached through the path from the top
                        // build folder to the supplier's build folder.
                        if (options.ContextSensitiveBuilds) {
                            String depLibrary = "." + getSeparator() + m.buildTarget.fileName;
                            libraries.add(depLibrary);
                        } else {
                            String depLibrary = m.getFromTop2BuildDir() + getSeparator() + m.buildTarget.fileName;
                            libraries.add(depLibrary);
                        }
                    }
                } else if (n.isArtTC()) {
                    String depLibrary = getArtLibrary(n);
                    if (depLibrary != null && !depLibrary.isEmpty()) {
                        libraries.add(depLibrary);
                    }
                } else if (n.isExternal()) {
                    List<String> paths = getPaths(n, "com.ibm.xtools.umldt.rt.transform.cpp.Libraries");
                    for (String path : paths) {
                        if (!includeExternal && !dependOnExternalLibrary(path))
                            continue;
                        String depLibrary = updatePathString(path);
                        libraries.add(depLibrary);
                    }
                }
            }
            return libraries;
        }

        private String getArtLibrary(Node n) {
            // The art task's projectBuildPath and libraryName properties give the library file,
            // written with an art path macro where one matches.
            Path buildPath = (Path) n.getTask().getProperty("projectBuildPath");
            Path depLibraryPath = buildPath.resolve((String) n.getTask().getProperty("libraryName"));
            String depLibrary = depLibraryPath.toString();
            return getMacroReplacedArtPath(depLibrary);

        }

        /**
         * Replaces a leading art path variable value in the path by a reference to that variable.
         */
        public String getMacroReplacedArtPath(String fileName) {
            Set<Map.Entry<String, String>> artPathSet = env.getArtPathVariables().entrySet();
            // The first art variable whose converted value starts the converted path is used, and
            // its value is replaced by $(NAME). Other paths are returned converted but unchanged.
            String path = updatePathString(fileName);
            if (fileName == null || fileName.isEmpty())
                return fileName;

            for (Map.Entry<String, String> artEntry : artPathSet) {
                String variableName = artEntry.getKey();
                String variableValue = artEntry.getValue();
                variableValue = updatePathString(variableValue);
                if (path.startsWith(variableValue)) {
                    return path.replace(variableValue, "$(" + variableName + ")");
                }
            }
            return path;
        }

        protected void writeAllLibraries(Writer writer, boolean useQuotes, boolean includeExternal) throws IOException {

            // Each library goes on its own continuation line, optionally quoted.
            List<String> libraries = getAllLibrariesList(includeExternal);
            for (String aPath : libraries) {
                writeMacroNewline(writer);
                if (useQuotes)
                    writeQuote(writer);
                writer.write(aPath);
                if (useQuotes)
                    writeQuote(writer);
            }

        }

        private void writeAllIncludePaths(Writer writer) throws IOException {
            // Each include folder is written as $(INCLUDE_TAG) followed by the path, with art
            // folders shortened to their macro.
            for (Path aPath : includePaths) {
                writeMacroNewline(writer);
                MakefileWriter.writeMacroRef(writer, "INCLUDE_TAG");
                String path = getMacroReplacedArtPath(aPath.toString());
                writer.write(path);

            }
        }

        public void writeModelCompiler(Writer writer) throws IOException {
            // The model compiler runs as "$(JAVA) -jar $(MODEL_COMPILER)" in every generation
            // rule.
            MakefileWriter.writeMacroRef(writer, "JAVA");
            writer.write(" -jar ");
            MakefileWriter.writeMacroRef(writer, "MODEL_COMPILER");
        }

        public void writeModelCompilerArgs(Writer writer) throws IOException {
            // In the batch file, rules run from the top build folder, so the top node's output,
            // root and TC paths are used; otherwise this node's paths relative to its own build
            // folder are used.
            if (batchMode) {
                writer.write(" --out ");
                writer.write(topMakefile.outputRelPathString);
                writer.write(" --root ");
                writer.write(topMakefile.getRootRelPathString());
                MakefileWriter.writeSpace(writer);
                writer.write(topMakefile.getTopTCRelPathString());
            } else {
                writer.write(" --out ");
                writer.write(outputRelPathString);
                writer.write(" --root ");
                writer.write(getRootRelPathString());
                MakefileWriter.writeSpace(writer);
                writer.write(getTopTCRelPathString());
            }
            writer.write(" --verbose=makefile");
            // Separate rules ask the compiler to overwrite outputs, and the full rule asks for
            // source generation only. The command ends with a license argument taken from
            // LicenseKeyChecker.
            if (options.SeparateRules) {
                writer.write(" --forceOverwrite");
            }

            // options
            if (options.FullRule) {
                writer.write(" --generate=source");
            }
            writer.write(" --license=int:");
            writer.write(LicenseKeyChecker.getInternalKey());
        }

        public void writeCompilePreface(Writer writer) throws IOException {
            // The compile command prefix is "$(b_CC) $(CC_HEAD) $(b_CCFLAGS)"; the object rules
            // and the build info compiler line share it.
            writeIdMacroRef(writer, "CC");
            writeSpace(writer);
            MakefileWriter.writeMacroRef(writer, "CC_HEAD");
            writeSpace(writer);
            writeIdMacroRef(writer, "CCFLAGS");
        }



        public void writeCompileEnding(Writer writer) throws IOException {
            MakefileWriter.writeMacroRef(writer, "CC_TAIL");
        }



        public void generateMakefile() throws IOException {
            // The Makefile defines the tools and one-node BUILD_TARGETS and CLEAN_TARGETS, writes
            // the all and clean rules, then includes art.mk and the node's <id>.mk, where the real
            // rules live.
            Writer writer = null;

            try {
                writer = create(buildDir, "Makefile");

                writeCommentNL(writer, MakeNLS.Generated);
                generateRTMacros(writer);
                generateMCPreface(writer);
                generateRTSPreface(writer);
                MakefileGenerator.writeNewline(writer);

                writeRTperl(writer, "PERL");
                writeINTool(writer);
                writeEchoTool(writer);
                writeNewline(writer);

                MakefileWriter.writeMacroStart(writer, "BUILD_TARGETS");
                buildTarget.writeFileName(writer);
                writeNewline(writer);
                MakefileWriter.writeMacroStart(writer, "CLEAN_TARGETS");
                writeMakeId(writer);
                writer.write("clean");
                writeNewline(writer);
                // if doing MakeDrivenTransformations add the clean sources to the clean targets
                if (options.MakeDrivenTransformations) {
                    MakefileWriter.writeMacroStart(writer, "CLEAN_SOURCES_TARGETS");
                    writeMakeId(writer);
                    writer.write("clean_sources");
                    writeNewline(writer);
                }
                writeRuleStart(writer, "all");
                writeMacroRef(writer, "BUILD_TARGETS");
                writeNewline(writer);
                // External clean is never included here; only the batch file cleans external TCs.
                writeCleanRules(writer, false);
                writeNewline(writer);

                writeCommentNL(writer, tcFilePath.toString());
                if (artMakefileNodes != null && !artMakefileNodes.isEmpty()) {
                    writeInclude(writer, "art.mk");
                }
                writeInclude(writer, node.getMakeId() + ".mk");
            } finally {
                close(writer);
            }
        }



        public void generateUnitHeading(Writer writer) throws IOException {
            writeCommentNL(writer, "##############################################################");
            writeCommentNL(writer, MakeNLS.Generated);
            writeComment(writer, MakeNLS.GeneratedFrom);
            writeSpace(writer);
            writer.write(tcFilePath.toString());
            if (options.ContextSensitiveBuilds) {
                writer.write(" for Context sensitive build");
            }
            writeNewline(writer);
            writeMakeId(writer);
            // writeMakeId has already written the "b_" prefix, so this line defines
            // b_TCONFIG_NAME.
            writeMacro(writer, "TCONFIG_NAME", node.getTransformConfigName());

        }



        public void generateCompilationMakeInsert(Writer writer) throws IOException {
            // The CompilationMakeInsert property is copied line by line, with variable references
            // prefixed by the make id and no name exempt.
            String insertText = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeInsert", ""); //$NON-NLS-1$

            // Remove any blank lines at beginning end
            insertText = insertText.trim();
            if (insertText.length() == 0) {
                return;
            }
            writeNewline(writer);
            for (String aLine : TextHelper.splitLines(insertText)) {
                writeUserString(writer, null, aLine);
                writeNewline(writer);

            }
        }

        public void generateLocalTargets(Writer writer) throws IOException {
            writeRuleStart(writer, "local_build");
            // In batch mode the log target comes first, so the folder message is printed before
            // building.
            if (batchMode) {
                buildTarget.writePhonyLogTargetName(writer);
                writeSpace(writer);
            }
            buildTarget.writeFileName(writer);
            writeNewline(writer);

            writeRuleStart(writer, "local_compile");
            if (batchMode) {
                buildTarget.writePhonyLogTargetName(writer);
                writeSpace(writer);
            }
            // local_compile builds only the objects, without linking or archiving.
            writeIdMacroRef(writer, "OBJS");

            writeNewline(writer);
        }

        public void generateUnitMakefile() throws IOException {
            Writer writer = null;

            try {
                // <id>.mk holds the node's macros, local targets, build rules and clean rules, in
                // the same order as the inline copy in the batch file.
                writer = create(buildDir, node.getMakeId() + ".mk");
                generateUnitHeading(writer);
                buildTarget.generateMacroDefinitions(writer);

                generateCompilationMakeInsert(writer);
                generateLocalTargets(writer);
                buildTarget.generateMakeCommands(writer);
                buildTarget.generateCleanRule(writer);

            } finally {
                close(writer);
            }
        }

        public void generateArtMakefile() throws IOException {
            Writer writer = null;

            try {
                writer = create(buildDir, "art.mk");
                writeCommentNL(writer, "##############################################################");
                writeCommentNL(writer, MakeNLS.Generated);
                writeComment(writer, "This contains the art specific makefile rules");
                writeNewline(writer);
                // Every art path variable is defined as a macro first, because the library and
                // include paths below are written through those macros.
                Map<String, String> artPathVariables = env.getArtPathVariables();
                for (Map.Entry<String, String> entry : artPathVariables.entrySet()) {
                    writeMacro(writer, entry.getKey(), updatePathString(entry.getValue()));
                }
                // Each art makefile node contributes one library rule; art nodes whose library
                // path is empty are skipped.
                for (MakefileNode artMakeFile : artMakefileNodes) {
                    String libraryPath = getArtLibrary(artMakeFile.getArtNode());
                    if (libraryPath == null || libraryPath.isEmpty())
                        continue;

                    writeNewline(writer);
                    writeArtLibraryGenerationRule(writer, libraryPath, artMakeFile);
                    writeNewline(writer);
                }
            } finally {
                close(writer);
            }

        }

        private void writeArtLibraryGenerationRule(Writer writer, String libraryPath, MakefileNode artMakeFile) throws IOException {
            // The library target lists the art include folders on backslash continuation lines and
            // depends on the phony runArtCompiler target. Being phony, runArtCompiler runs its
            // recipe on every make run that reaches it.
            writer.write(libraryPath);
            Set<Path> includePaths = getAllArtIncludes(artMakeFile.getArtNode());
            for (Path includePath : includePaths) {
                writeSpace(writer);
                writer.write("\\");
                writeNewline(writer);
                writer.write(getMacroReplacedArtPath(includePath.toString()));
            }
            writer.write(" : ");
            writer.write("runArtCompiler");
            writeNewline(writer);
            writer.write(".PHONY: runArtCompiler");
            writeNewline(writer);

            writer.write("runArtCompiler: ");
            // runArtCompiler depends on the art node's TCJS file and the art files found for it,
            // and runs the art compiler on that TCJS file.
            Path tcJSFileName = getTCJSPath(artMakeFile);
            String tcJSPath = getMacroReplacedArtPath(tcJSFileName.toString());
            writer.write(tcJSPath);
            writeSpace(writer);
            List<String> dependencies = getArtFiles(tcJSFileName);
            for (String artDependency : dependencies) {
                writeSpace(writer);
                writer.write(artDependency);
            }
            writeSpace(writer);
            writeNewline(writer);
            writeTab(writer);
            MakefileWriter.writeMacroRef(writer, "JAVA");
            writer.write(" -jar ");
            MakefileWriter.writeMacroRef(writer, "ART_COMPILER");
            MakefileWriter.writeSpace(writer);
            writer.write("--tc");
            MakefileWriter.writeSpace(writer);
            writer.write(tcJSPath);
            writeSpace(writer);

            // Build variant and configuration are passed only when both are set and not blank; the
            // configuration is quoted.
            if (buildVariant == null || buildConfig == null || buildVariant.isBlank() || buildConfig.isBlank()) {
                // do nothing
            } else {
                writer.write("--buildVariants");
                writer.write("=");
                writer.write(buildVariant);
                MakefileWriter.writeSpace(writer);
                writer.write("--buildConfig");
                writer.write("=");
                MakefileWriter.writeQuote(writer);
                writer.write(buildConfig);
                MakefileWriter.writeQuote(writer);
                MakefileWriter.writeSpace(writer);
            }
            // --out receives the generator output folder in this node's path style.
            if (outputLocation != null) {
                writer.write("--out");
                writer.write("=");
                String outputPath = outputLocation.toString();
                outputPath = updatePathString(outputPath);
                writer.write(outputPath);

            }

        }

        private Path getTCJSPath(MakefileNode artMakeFile) {
            Path tcJSFileName = artMakeFile.getArtNode().getNodeFile();
            return tcJSFileName;
        }
		
		private List<String> getArtFiles(Path tcjsPath) {
			List<String> updatedArtFilesPath = new ArrayList<>();
			// Each art file path is shortened through the art path macros; a null result from
			// ArtModelCompilerUtil gives an empty list.
			List<String> allArtFilesInPath = ArtModelCompilerUtil.getAllArtFilesInPath(tcjsPath);
			if (allArtFilesInPath != null)
			{
				for (String artFile : allArtFilesInPath) {
					updatedArtFilesPath.add(getMacroReplacedArtPath(artFile));
					}
				return updatedArtFilesPath;
			}
			return updatedArtFilesPath;
		}

		public void generateOList() throws IOException {
			Writer writer = null;
			try {
				// Creates .olist in the build folder and fills it through the build target.
				writer = MakefileGenerator.this.create(buildDir, ".olist");
				buildTarget.generateOList(writer);
			} finally {
				MakefileGenerator.this.close(writer);
			}
		}

		public void generateCompileData() throws IOException {
			Writer writer = null;
			try {
				// .cc.dat gets the compile macros under the fixed id "unit", so its content does
				// not depend on the node's make id.
				writer = MakefileGenerator.this.create(buildDir, ".cc.dat");
				buildTarget.writeCompileData(writer);
			} finally {
				MakefileGenerator.this.close(writer);
			}
		}

		public void generateTargetBuildData() throws IOException {
			buildTarget.generateTargetBuildData();
		}
		
		/**
		 * Base of the makefile entities: a name written into rules, plus an optional rule writer
		 * that does nothing here.
		 */
		abstract class File {

			public String fileName = "";

			public void writeFileName(Writer writer) throws IOException {
				writer.write(fileName);
			}

			public void generateMakeCommands(Writer writer) throws IOException {
			}

		}

		/**
		 * The node's link or archive target. It owns the object list and the model files behind
		 * the sources, and writes the shared macros, object rules, build info and clean rules that
		 * the executable and library subclasses extend.
		 */
		abstract class FileTarget extends File {

			List<FileObject> objects = new ArrayList<MakefileNode.FileObject>();

			Set<FileModel> models = new LinkedHashSet<MakefileNode.FileModel>();

			public FileUnitCppH fileUnitCppH = null;

			public FileTarget() {
				// The target file name is the expanded executable or library name of the node.
				fileName = MakefileGenerator
						.getNodeTargetName(MakefileNode.this.node);
				for (Node.FileMapping fileMapping : MakefileNode.this.node
						.getFileMapping()) {
					// A unit mapping becomes the unit source and its object. A model mapping
					// counts only when its object is in a resource and produces a header or a
					// body, and only a body produces an object.
					if (fileMapping.isUnit()) {
						fileUnitCppH = new FileUnitCppH(fileMapping);
						objects.add(new FileObject(fileUnitCppH, 
								fileMapping.sourceFile.getName()));
					} else if (fileMapping.eObject != null
							&& fileMapping.eObject.eResource() != null
							&& (FileGenerationExtension
									.generateImplementation(fileMapping.sourceFile) || FileGenerationExtension
									.generateHeader(fileMapping.sourceFile))) {
						FileModelCppH fileModelCppH = new FileModelCppH(
								fileMapping);
						// In make-driven mode sources are grouped by resource into FileModel
						// entries shared across nodes. A resource without a file URI gets no
						// model, and its sources get no generation rule.
						if (MakefileGenerator.this.options.MakeDrivenTransformations) {
							Resource resource = fileMapping.eObject
									.eResource();
							FileModel fileModel = resource2FileModel
									.get(resource);
							if (fileModel == null) {
								String resourceFile = resource.getURI().toFileString();
								if (resourceFile != null) {
									fileModel = new FileModel(resourceFile);
									resource2FileModel.put(resource, fileModel);
								}
							}
							if (fileModel != null) {
								models.add(fileModel);
								fileModel.sources.add(fileModelCppH);
								fileModelCppH.model = fileModel;
							}
						}
						if (FileGenerationExtension
								.generateImplementation(fileMapping.sourceFile)) {
							objects.add(new FileObject(fileModelCppH, 
									fileMapping.sourceFile.getName()));
						}
					}
				}
				// Objects are sorted by file name, so the OBJS list and the object rules come out
				// in a stable order.
				Collections.sort(objects, new Comparator<FileObject>() {
					public int compare(FileObject o1, FileObject o2) {
						return o1.fileName.compareTo(o2.fileName);
					}
				});
			}

			public void writePhonyBuildTargetName(Writer writer)
					throws IOException {
				writeMakeId(writer);
				// Writes, for example, "b_build_App" for id "b" and target file "App".
				writer.write("build_");
				super.writeFileName(writer);
			}

			public void writePhonyLogTargetName(Writer writer)
					throws IOException {
				writeMakeId(writer);
				writer.write("build_");
				writer.write("log");
			}

			public void writeMacrosCompile(Writer writer) throws IOException {
				writeNewline(writer);
				// The compile command property defaults to $(CC) and is passed through
				// getCompileCommand before being written as b_CC.
				writeIdMacro(writer, "CC", getCompileCommand(node.getStringProperty(
						"com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand", "$(CC)")));
				writeIdMacro(writer, "CCFLAGS",
						node.getStringProperty(
								"com.ibm.xtools.umldt.rt.transform.cpp.CompileArguments",
								null));
				// b_INCPATHS lists every include folder with $(INCLUDE_TAG), one per continuation
				// line.
				writeIdMacroStart(writer, "INCPATHS");
				writeAllIncludePaths(writer);
				writeNewline(writer);
			}

			public String getCompileCommand(String compileCommand) {
				if (compileCommand != null) {
					// The rewrite only applies when the resolver can give project folders; if the
					// project's absolute path is unknown, the command stays as written.
					if (resolver instanceof PlatformURIResolver)
					{
				        Matcher matcher = OTECompileCommand.matcher(compileCommand);
				        if (matcher.find()) {
				        	String oteProjAbsPath = ((PlatformURIResolver)resolver).getProjectAbsolutePath(matcher.group(1));
				        	if (oteProjAbsPath != null) {
				        		return compileCommand.replace(matcher.group(1), oteProjAbsPath);
				        	}
				        }
					}
				}
				return compileCommand;
			}

			public void writeDIRMacros(Writer writer) throws IOException {
				writeNewline(writer);
				// b_MK_DIR is the node folder seen from where the rules run: the path from the top
				// folder in batch mode, "." otherwise. b_IN_MK_DIR runs a command there.
				if (batchMode) {
					writeIdMacro(writer, "MK_DIR", getFromTop2BuildDir());
				} else {
					writeIdMacro(writer, "MK_DIR", ".");
				}
				writeIdMacroStart(writer, "IN_MK_DIR");
				writeAt(writer);
				writeMacroRef(writer, "IN");
				writeSpace(writer);
				writeIdMacroRef(writer, "MK_DIR");
				writeNewline(writer);
			}

			public void writeCompileData(Writer writer) throws IOException {
				writeCommentNL(
						writer,
						"The contents of this file change when options that affect object files are updated");
				// write the macros under the fixed id "unit", then restore the node's own id
				String saveId = MakefileNode.this.node.getMakeId();
				MakefileNode.this.node.setMakeId("unit");
				writeMacrosCompile(writer);
				MakefileNode.this.node.setMakeId(saveId);
			}

			public void writeMacrosObjects(Writer writer) throws IOException {
				// b_OBJS lists all built objects, with folder prefixes in batch mode for non-top
				// nodes.
				writeIdMacroStart(writer, "OBJS");
				for (FileObject fileObject : objects) {
					if (fileObject.excludeFromBuild())
						continue;
					writeMacroNewline(writer);
					fileObject.writeFileName(writer);
				}
				writeNewline(writer);

				writeIdMacroStart(writer, "OBJS_LIST");
				// In batch mode a non-top node's archive or link command runs in its own folder,
				// so b_OBJS_LIST lists plain object names.
				if (batchMode && !MakefileNode.this.top) {
					for (FileObject fileObject : objects) {
						if (fileObject.excludeFromBuild())
							continue;
						writeMacroNewline(writer);
						fileObject.writeObjectName(writer);
					}
				} else {
					String objsList = targetRTSMacroSettings.get("ALL_OBJS_LIST");
					// Otherwise the list file is passed as "@$(b_OBJS_LISTFILE)" when the
					// TargetRTS ALL_OBJS_LIST matches the list-file pattern, and the objects
					// themselves are passed when it does not.
					if ((objsList != null) && (UnitMacros.ALL_OBJS_LISTFILE_REFERENCE.matcher(objsList).matches())) {
						writeAt(writer);
						writeIdMacroRef(writer, "OBJS_LISTFILE");
					} else {
						writeIdMacroRef(writer, "OBJS");
					}
				}
				writeNewline(writer);

				writeIdMacroStart(writer, "OBJS_LISTFILE");
				// Seen from the top folder, a non-top node's list file is reached through its
				// folder path.
				if (batchMode && !MakefileNode.this.top) {
					writer.write(getFromTop2BuildDir());
					writeSeparator(writer);
				}
				writer.write(".olist");
				writeNewline(writer);
			}

			public void writeMacroDepfilesAndInclude(Writer writer)
					throws IOException {
				// Each object gets a <object>$(DEP_EXT) entry. "-include" lets make continue when
				// the dependency files do not exist yet, as on the first build.
				if (!useCompilationDepFiles())
					return;
				writeIdMacroStart(writer, "DEPFILES");
				for (FileObject fileObject : objects) {
					if (fileObject.excludeFromBuild())
						continue;
					writeMacroNewline(writer);
					fileObject
							.writeFileName(writer, "$(DEP_EXT)");
				}
				writeNewline(writer);
				writeNewline(writer);
				writer.write("-include ");
				writeIdMacroRef(writer, "DEPFILES");
				writeNewline(writer);
			}

			public void writeEchoCommandStart(Writer writer)
					throws IOException {
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "ECHO");
				writeSpace(writer);
			}

			public void writeEchoNewline(Writer writer) throws IOException {
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "ECHO_NL");
				// The empty line goes into the build info file rather than to the console.
				writeBuildInfoRedirect(writer);
			}

			public void writeLogRule(Writer writer) throws IOException {

				writeNewline(writer);

				// The build, log and build info names are phony, so make always runs them instead
				// of looking for files of those names.
				writer.write(".PHONY");
				writer.write(" : ");
				writePhonyBuildTargetName(writer);
				writeSpace(writer);
				writePhonyLogTargetName(writer);
				if (options.GenBuildInfo) {
					writeSpace(writer);
					writeIdBuildInfoTarget(writer);
				}
				writeNewline(writer);
				writeNewline(writer);

				writePhonyBuildTargetName(writer);
				writer.write(" : ");
				writePhonyLogTargetName(writer);
				writeSpace(writer);
				writeFileName(writer);
				writeNewline(writer);
				writeNewline(writer);

				writePhonyLogTargetName(writer);
				writer.write(" : ");
				writeNewline(writer);
				writeEchoCommandStart(writer);
				writer.write("Building in folder  ");
				writer.write(getFromTop2BuildDir());
				writeNewline(writer);
				// The build info recipe is attached to the log rule and only written when build
				// info is enabled.
				if (options.GenBuildInfo) {
					writeBuildInfo(writer);
				}
			}

			public void writeBuildInfoFieldName(Writer writer, String fieldName)
					throws IOException {
				// Names a field of this node's build info variable, for example "App.sources".
				writer.write(buildInfoName);
				writer.write(".");
				writer.write(fieldName);
			}

			public void writeBuildInfoFieldStart(Writer writer, String fieldName)
					throws IOException {
				writeEchoNewline(writer);
				writeEchoCommandStart(writer);
				writeBuildInfoFieldName(writer, fieldName);
				writer.write(" = ");
			}

			public void writeBuildInfoRedirect(Writer writer)
					throws IOException {
				writer.write(" >>");
				writeMacroRef(writer, "BUILD_INFO_FILENAME");
				writeNewline(writer);
			}

			public void writeBuildInfoTargetTool(Writer writer)
					throws IOException {
			}

			public void writeBuildInfoApostrophe(Writer writer)
					throws IOException {
				// On Windows an apostrophe passes through echo unchanged; elsewhere it is
				// backslash-escaped so the shell keeps it.
				if (Env.IS_WIN) {
					writer.write("'");
				} else {
					writer.write("\\'");
				}
			}

			public void writeBuildInfoListSeparator(Writer writer,
					boolean isFirst) throws IOException {
				// Before every item after the first, the current echo line is ended with a comma
				// and a new echo line is started.
				if (!isFirst) {
					writer.write(",");
					writeBuildInfoRedirect(writer);
					writeEchoCommandStart(writer);
				}
			}

			public <T> void writeBuildInfoList(Writer writer, Collection<T> list)
					throws IOException {
				// An empty collection is written as "[ ]". Otherwise each item goes on its own
				// echo line between "[" and "]".
				if (list.isEmpty()) {
					writer.write("[ ]");
					writeBuildInfoRedirect(writer);
					return;
				}

				boolean isFirst = true;
				String buildDirLoc = updatePathString(
						buildDir.toString(),
						2);
				writer.write("[");
				writeBuildInfoRedirect(writer);
				writeEchoCommandStart(writer);
				for (T item : list) {
					// A file mapping contributes its header and its body path when each is
					// generated. Objects contribute their path under the build folder; paths and
					// strings are written as they are. Other item types are ignored.
					if (item instanceof Node.FileMapping) {
						Node.FileMapping fileMapping = (Node.FileMapping) item;
						if (FileGenerationExtension
								.generateHeader(fileMapping.sourceFile)) {
							writeBuildInfoListSeparator(writer, isFirst);
							writeBuildInfoApostrophe(writer);
							writer.write(getOutputLocation(
									fileMapping.sourceFile));
							writer.write(fileMapping.sourceFile.getFullyQualifiedName());
							writer.write(".");
							writer.write(fileMapping.sourceFile
									.getHeaderExtension());
							writeBuildInfoApostrophe(writer);
							isFirst = false;
						}
						if (FileGenerationExtension
								.generateImplementation(fileMapping.sourceFile)) {
							writeBuildInfoListSeparator(writer, isFirst);
							writeBuildInfoApostrophe(writer);
							writer.write(getOutputLocation(
									fileMapping.sourceFile));
							writer.write(fileMapping.sourceFile.getFullyQualifiedName());
							writer.write(".");
							writer.write(fileMapping.sourceFile.getBodyExtension());
							writeBuildInfoApostrophe(writer);
							isFirst = false;
						}
					} else if (item instanceof FileObject) {
						FileObject fileObject = (FileObject) item;
						if (!fileObject.excludeFromBuild()) {
							writeBuildInfoListSeparator(writer, isFirst);
							writeBuildInfoApostrophe(writer);
							writer.write(buildDirLoc);
							writer.write("/");
							fileObject.writeObjectName(writer);
							writeBuildInfoApostrophe(writer);
							isFirst = false;
						}
					} else if (item instanceof Path) {
						Path path = (Path) item;
						writeBuildInfoListSeparator(writer, isFirst);
						writeBuildInfoApostrophe(writer);
						writer.write(updatePathString(path.toString()));
						writeBuildInfoApostrophe(writer);
						isFirst = false;
					} else if (item instanceof String) {
						writeBuildInfoListSeparator(writer, isFirst);
						writeBuildInfoApostrophe(writer);
						writer.write((String) item);
						writeBuildInfoApostrophe(writer);
						isFirst = false;
					}
				}
				writeBuildInfoRedirect(writer);
				writeEchoCommandStart(writer);
				writer.write("]");
				writeBuildInfoRedirect(writer);
			}

			public void writeBuildInfo(Writer writer) throws IOException {

				writeNewline(writer);

				writeIdBuildInfoTarget(writer);
				writer.write(" : ");
				writeNewline(writer);

				writeEchoCommandStart(writer);
				writer.write("var ");
				writer.write(buildInfoName);
				// The first line defines a variable named after the TC, with top and path fields;
				// the node marked first starts the file with '>', the others append.
				if (top) {
					writer.write(" = { top: true, path: ");
				} else {
					writer.write(" = { top: false, path: ");
				}
				writeBuildInfoApostrophe(writer);
				writer.write(updatePathString(
						tcFilePath.toString(),
						2));
				writeBuildInfoApostrophe(writer);
				writer.write(" } ");
				if (first) {
					writer.write(">");
				} else {
					writer.write(">>");
				}
				writeMacroRef(writer, "BUILD_INFO_FILENAME");
				writeNewline(writer);

				boolean isFirst = true;
				// The top node lists as suppliers every ordered node with a makefile that comes
				// before it; nodes after it are not visited.
				if (top) {
					writeBuildInfoFieldStart(writer,
							"suppliers");
					writer.write("[");
					isFirst = true;
					for (Node node1 : generator.getOrderedNodes(0)) {
						if (node1 == node) {
							break;
						}
						MakefileNode makefileNode = node2Makefile.get(node1);
						if (makefileNode != null) {
							if (!isFirst) {
								writer.write(",");
							}
							writeSpace(writer);
							writer.write(makefileNode.buildInfoName);
							isFirst = false;
						}
					}
					writer.write(" ]");
					writeBuildInfoRedirect(writer);
				}

				writeBuildInfoFieldStart(writer,
						"target");
				writeBuildInfoApostrophe(writer);
				writeBuildInfoTargetFullPath(writer);
				writeBuildInfoApostrophe(writer);
				writeBuildInfoRedirect(writer);

				writeBuildInfoFieldStart(writer,
						"sources");

				// Sources are sorted by fully qualified name, so the build info file is stable
				// between runs.
				List<Node.FileMapping> allSources = new ArrayList<Node.FileMapping>(node.getFileMapping());
				Collections.sort(allSources, new Comparator<Node.FileMapping>() {
					@Override
					public int compare(Node.FileMapping o1, Node.FileMapping o2) {
						return o1.sourceFile.getFullyQualifiedName().compareTo(o2.sourceFile.getFullyQualifiedName());
					}
				});
				writeBuildInfoList(writer, allSources);
				writeBuildInfoFieldStart(writer,
						"includes");
				writeBuildInfoList(writer, includePaths);

				writeBuildInfoFieldStart(writer,
						"compiler");
				writeBuildInfoApostrophe(writer);
				// The compiler field shows the compile command with the includes field and a
				// placeholder source name in place of real files.
				writeCompilePreface(writer);
				writeSpace(writer);
				writeBuildInfoFieldName(writer,
						"includes");
				writer.write(" ANYsourcefile.cpp ");
				writeCompileEnding(writer);
				writeBuildInfoApostrophe(writer);
				writeBuildInfoRedirect(writer);

				writeBuildInfoFieldStart(writer,
						"objects");
				writeBuildInfoList(writer, objects);

				// Subclasses add their linker or archiver fields here; the base adds nothing.
				writeBuildInfoTargetTool(writer);
				writeEchoNewline(writer);
			}

			public void writeObjectRules(Writer writer) throws IOException {

				// Objects excluded from the build get no compile rule.
				for (FileObject fileObject : objects) {
					if (fileObject.excludeFromBuild())
						continue;
					fileObject.generateMakeCommands(writer);
				}
			}

			public void writeSourceRules(Writer writer) throws IOException {

				// Per-source generation rules exist only for joint or separate make-driven rules;
				// the full rule regenerates everything from the batch file.
				if (!MakefileGenerator.this.options.MakeDrivenTransformations || MakefileGenerator.this.options.FullRule)
					return;
				
				// write unit file recipes
				if (fileUnitCppH != null) {
					fileUnitCppH.generateMakeCommands(writer);
				}

				for (FileModel model : models) {
					if (MakefileGenerator.this.options.SeparateRules) {
						// Separate rules give one generation rule per source; joint rules give one
						// rule per model file that covers all its sources.
						for (FileModelCppH source : model.sources) {
							source.generateMakeCommands(writer);
						}
					} else if (MakefileGenerator.this.options.JointRules) {
						model.generateMakeCommands(writer);
					}
				}
			}

			public void writeCleanAction(Writer writer, String artifactName)
					throws IOException {
				writeTab(writer);
				writeMacroRef(writer, "RMF");
				writeSpace(writer);
				writer.write(artifactName);
				writeNewline(writer);
			}

			public void writeCleanSourceRule(Writer stream) throws IOException {
				if (!options.MakeDrivenTransformations) {
					return;
				}

				MakefileGenerator.writeNewline(stream);
				writeMakeId(stream);
				stream.write("clean_sources"); //$NON-NLS-1$
				stream.write(" :"); //$NON-NLS-1$
				MakefileGenerator.writeNewline(stream);
				// Each object adds 2 to the counter for its body and header. With ExpandCleanRule,
				// a new RMF command starts every 6 counts: 7 objects give lines of 3, 3 and 1
				// objects.
				int numberOfFilesInCleanAction = 6;
				int count = 0;
				MakefileGenerator.writeTab(stream);
				MakefileGenerator.writeMacroRef(stream, "RMF");

				for (FileObject fileObject : objects) {
					if (options.ExpandCleanRule && (count == numberOfFilesInCleanAction)) {
						count = 0;
						MakefileGenerator.writeNewline(stream);
						MakefileGenerator.writeTab(stream);
						MakefileGenerator.writeMacroRef(stream, "RMF");
					}

					MakefileGenerator.writeSpace(stream);
					fileObject.source.writeFileDepCppH(stream);
					count += 2;
				}

				MakefileGenerator.writeNewline(stream);

				// Joint rules also remove the node marker, the unit marker and up to 5 model
				// markers per RMF command.
				if (options.JointRules) {
					numberOfFilesInCleanAction = 5;
					count = 0;
					MakefileGenerator.writeTab(stream);
					MakefileGenerator.writeMacroRef(stream, "RMF");
					MakefileGenerator.writeSpace(stream);
					writeGeneratedTmpFileName(stream);
					if (fileUnitCppH != null) {
						MakefileGenerator.writeSpace(stream);
						fileUnitCppH.writeTempFileName(stream);
					}

					MakefileGenerator.writeNewline(stream);
					MakefileGenerator.writeTab(stream);
					MakefileGenerator.writeMacroRef(stream, "RMF");

					for (FileModel model : models) {
						if (options.ExpandCleanRule && (count == numberOfFilesInCleanAction)) {
							count = 0;
							MakefileGenerator.writeNewline(stream);
							MakefileGenerator.writeTab(stream);
							MakefileGenerator.writeMacroRef(stream, "RMF");
						}

						MakefileGenerator.writeSpace(stream);
						model.writeTempFileName(stream);
						count += 1;
					}

					MakefileGenerator.writeNewline(stream);
				}
			}

			public void writeCleanRuleStart(Writer stream) throws IOException {
				MakefileGenerator.writeNewline(stream);
				// Writes "b_clean :" followed by an echo of the project being cleaned; subclasses
				// add the removal lines.
				writeMakeId(stream);
				stream.write("clean"); //$NON-NLS-1$
				stream.write(" :"); //$NON-NLS-1$
				MakefileGenerator.writeNewline(stream);
				MakefileGenerator.writeTab(stream);
				stream.write("@");
				MakefileGenerator.writeMacroRef(stream, "ECHO");
				stream.write(" Cleaning "); //$NON-NLS-1$
				stream.write(targetProjectName);
				MakefileGenerator.writeNewline(stream);
			}

			public void writeCleanTarget(Writer stream) throws IOException {
				MakefileGenerator.writeTab(stream);
				MakefileGenerator.writeMacroRef(stream, "RMF"); //$NON-NLS-1$
				MakefileGenerator.writeSpace(stream);
				writeFileName(stream);
				MakefileGenerator.writeNewline(stream);
			}

			public void writeCleanObjects(Writer stream) throws IOException {

				// Object files are always removed; dependency files only when
				// useCompilationDepFiles is true.
				writeCleanObjects(stream, "$(OBJ_EXT)");

				if (useCompilationDepFiles()) {
					writeCleanObjects(stream, "$(DEP_EXT)");
				}
			}

			public void writeCleanObjects(Writer stream, String extension) throws IOException {
				// Each built object counts 1, so with ExpandCleanRule at most 5 files go into one
				// RMF command: 12 objects give lines of 5, 5 and 2.
				int numberOfFilesInCleanAction = 5;
				int count = 0;
				MakefileGenerator.writeTab(stream);
				MakefileGenerator.writeMacroRef(stream, "RMF");

				for (FileObject fileObject : objects) {
					if (fileObject.excludeFromBuild()) {
						continue;
					}

					if (options.ExpandCleanRule && (count == numberOfFilesInCleanAction)) {
						count = 0;
						MakefileGenerator.writeNewline(stream);
						MakefileGenerator.writeTab(stream);
						MakefileGenerator.writeMacroRef(stream, "RMF");
					}

					MakefileGenerator.writeSpace(stream);
					fileObject.writeFileName(stream, extension);
					count += 1;
				}

				MakefileGenerator.writeNewline(stream);
			}

			public void writeJointDeps(Writer stream) throws IOException {
				// The joint marker depends on the unit marker and every model marker of the node.
				if (fileUnitCppH != null) {
					fileUnitCppH.writeTempFileName(stream);
					MakefileGenerator.writeSpace(stream);
				}

				for (FileModel model : models) {
					model.writeTempFileName(stream);
					MakefileGenerator.writeSpace(stream);
				}
			}

			public void writeBuildInfoTargetFullPath(Writer stream) throws IOException {
			}

			public void generateMacroDefinitions(Writer stream) throws IOException {
			}

			@Override
			public void generateMakeCommands(Writer stream) throws IOException {
				// Without joint make-driven rules, only the batch log rule is written, and only in
				// batch mode.
				if (!options.MakeDrivenTransformations || !options.JointRules) {
					if (batchMode) {
						writeLogRule(stream);
					}

					return;
				}

				MakefileGenerator.writeNewline(stream);
				// The rule has no recipe; it just gathers the markers so GENERATE_TARGETS can
				// refer to one name per node.
				writeGeneratedTmpFileName(stream);
				stream.write(" : ");
				writeJointDeps(stream);
				MakefileGenerator.writeNewline(stream);

				if (batchMode) {
					writeLogRule(stream);
				}
			}

			public void generateCleanRule(Writer stream) throws IOException {
			}

			public void generateOList(Writer ostream) throws IOException {
				// Names are written relative to the build folder, one per line, with ".o" added
				// under GNU make when the list is read from the file.
				for (FileObject fileObject : objects) {
					if (fileObject.excludeFromBuild()) {
						continue;
					}

					ostream.write(fileObject.fileName);

					if (config.makeType == MakeType.GNU_make) {
						String allObjsListValue = targetRTSMacroSettings.get("ALL_OBJS_LIST");
						if (objsListFromFile || (allObjsListValue != null && UnitMacros.ALL_OBJS_LISTFILE_REFERENCE.matcher(allObjsListValue).matches())) {
							ostream.write(".o");
						}
					}

					MakefileGenerator.writeNewline(ostream);
				}
			}

			public void generateTargetBuildData() throws IOException {
			}

			private String getOutputLocation(CPPSourceFile sourceFile) {
				// A source without a project gives null. Otherwise the parent folder of the
				// project's file target location is used, or the generator output folder when
				// there is none.
				CPPProject project = sourceFile.getProject();
				if (project == null) {
					return null;
				}

				URI projectOutputLocation = CppTargetLocationExtention.getLocation(project);
				if (projectOutputLocation != null && projectOutputLocation.isFile()) {
					// trimSegment(1) is a quick way to extract parent folder of a file "./Debug/Prog1 --> ./Debug"
					return updatePathString(projectOutputLocation.trimSegments(1).toFileString(),2);
				}

				// otherwise fall back to the generator's output location
				return updatePathString(outputLocation.toString(),2);
			}

		}

		/**
		 * Executable target: adds link macros, link rules with optional profiling variants, link
		 * data in .ld.dat and linker build info.
		 */
		class FileExecutable extends FileTarget {
			public final List<String> linkOrder;

			public FileExecutable() {
				super();

				// The link order is computed once when the target is built and reused by every
				// link command.
				linkOrder = getLinkOrder();
			}

			protected List<String> getLinkOrder() {
				Map<String, Integer> defaultLinkOrderMap = new HashMap<>();

				// Default order; its names get ranks 0, 1, 2 and so on, which the global or local
				// order then overrides.
				String defaultLinkOrder = "$(USER_LDFLAGS) $(ALL_OBJS_LIST) $(USER_OBJS_LIST) $(UNIT_LIBS) $(USER_LIBS)"; //$NON-NLS-1$

				parseLinkOrder(defaultLinkOrder, defaultLinkOrderMap);

				String localOrder = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.LinkOrder", null); //$NON-NLS-1$

				// With no local order, the environment's global order is applied on top of the
				// default. "$defaultLinkOrder" keeps the default alone; any other local order is
				// applied on top of the default.
				if ((localOrder == null) || ((localOrder = localOrder.trim()).length() == 0)) {
					Map<String, Integer> orderMap = new HashMap<>(defaultLinkOrderMap);
					parseLinkOrder(env.getGlobalLinkOrder(), orderMap);
					return sortLinkOrder(orderMap);
				}

				if ("$defaultLinkOrder".equals(localOrder)) { //$NON-NLS-1$
					return sortLinkOrder(defaultLinkOrderMap);
				}

				HashMap<String, Integer> localOrderMap = new HashMap<>(defaultLinkOrderMap);

				parseLinkOrder(localOrder, localOrderMap);

				return sortLinkOrder(localOrderMap);
			}

			/**
			 * The first name found keeps its current rank, or gets 0 if new; each later name gets
			 * the previous rank plus one. With default ranks A0 B1 C2 D3 E4, the order "E A" gives
			 * E 4 and A 5, so sorting yields B C D E A.
			 */
			@SuppressWarnings("synthetic-access")
			void parseLinkOrder(String linkOrder, Map<String, Integer> orderMap) {
				Matcher matcher = UnitMacros.LINK_VAR_REFERENCE.matcher(linkOrder);

				// Text without any recognized reference is reported as a warning and leaves the
				// map unchanged.
				if (!matcher.find()) {
					messages.formatWarning(NLS.bind(CppTransformNLS.WrongLinkOrderArgument,
							new Object[] { node.getTransformConfigName(), linkOrder,
									"$(USER_LDFLAGS) $(ALL_OBJS_LIST) $(USER_OBJS_LIST) $(UNIT_LIBS) $(USER_LIBS)" //$NON-NLS-1$
							}));
					return;
				}

				String name = null;
				// The name is the first non-null group among groups 3 to 7 of the reference
				// pattern.
				for (int i = 3; (name == null) && (i <= 7); name = matcher.group(i++)) {
				}

				Integer val = orderMap.get(name);
				int lastOrderValue = 0;

				if (val == null) {
					orderMap.put(name, lastOrderValue);
				} else {
					lastOrderValue = val;
				}

				while (matcher.find()) {
					name = null;
					for (int i = 3; (name == null) && (i <= 7); name = matcher.group(i++)) {
					}

					orderMap.put(name, ++lastOrderValue);
				}
			}

			protected List<String> sortLinkOrder(Map<String, Integer> orderMap) {
				// Names are sorted by rank; names sharing a rank keep the order of the map's key
				// set.
				List<String> order = new ArrayList<String>(orderMap.keySet());

				Collections.sort(order, new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						Integer v1 = orderMap.get(o1);
						Integer v2 = orderMap.get(o2);

						if ((v1 == null) || (v2 == null)) {
							return 0;
						}

						return v1.compareTo(v2);
					}

				});

				return order;
			}

			public void writeMacrosLink(Writer stream) throws IOException {
				MakefileGenerator.writeNewline(stream);

				// b_LD defaults to $(LD) and b_LDFLAGS lists the non-blank link argument lines.
				writeIdMacro(stream, "LD", node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.LinkCommand", //$NON-NLS-1$
						"$(LD)"));
				writeIdMacro(stream, "LDFLAGS", null,
						getNonBlankLines("com.ibm.xtools.umldt.rt.transform.cpp.LinkArguments"), null); //$NON-NLS-1$
				writeIdMacroStart(stream, "LIBS");
				// b_LIBS holds every library, quoted. b_LIBS_DEPS holds only file-like libraries,
				// unquoted, because it is used as a make prerequisite list.
				writeAllLibraries(stream, true, true);

				MakefileGenerator.writeNewline(stream);
				writeIdMacroStart(stream, "LIBS_DEPS");
				writeAllLibraries(stream, false, false);

				MakefileGenerator.writeNewline(stream);
				writeIdMacroStart(stream, "USER_LIBS");
				writeUserPaths(stream, getPaths(node, "com.ibm.xtools.umldt.rt.transform.cpp.UserLibraries"), true); //$NON-NLS-1$

				MakefileGenerator.writeNewline(stream);
				writeIdMacroStart(stream, "USER_OBJS");
				writeUserPaths(stream, getNonBlankLines("com.ibm.xtools.umldt.rt.transform.cpp.UserObjectFiles"), false); //$NON-NLS-1$

				MakefileGenerator.writeNewline(stream);
				// b_USER_OBJS_LIST refers to b_USER_OBJS, so the link order can name either.
				writeIdMacroStart(stream, "USER_OBJS_LIST");
				writeIdMacroRef(stream, "USER_OBJS");

				MakefileGenerator.writeNewline(stream);
			}

			public void writeLinkData(Writer stream) throws IOException {
				MakefileGenerator
						.writeCommentNL(
								stream,
								"The contents of this file change when options that affect executables are updated"); //$NON-NLS-1$

				// Like writeCompileData, the link macros are written under the "unit" id, and the
				// node's id is restored afterwards.
				String saveId = node.getMakeId();
				node.setMakeId("unit"); //$NON-NLS-1$
				writeMacrosLink(stream);
				node.setMakeId(saveId);
			}

			public void writeMacrosPurifyQuantify(Writer stream) throws IOException {
				// The profiling macros are only written in per-node makefiles, not in the batch
				// file.
				if (batchMode) {
					return;
				}

				MakefileGenerator.writeNewline(stream);

				MakefileGenerator.writeMacro(stream, "PURECOV", "purecov $(PURECOV_OPTIONS)"); //$NON-NLS-1$ //$NON-NLS-2$
				MakefileGenerator.writeMacro(stream, "PURECOV_OPTIONS", "\"-log-file=$(PURECOV_TARGET).txt\" -windows=no"); //$NON-NLS-1$ //$NON-NLS-2$
				MakefileGenerator.writeMacro(stream, "PURECOV_TARGET", "PureCov_" + fileName); //$NON-NLS-1$ //$NON-NLS-2$

				MakefileGenerator.writeNewline(stream);

				MakefileGenerator.writeMacro(stream, "PURIFY", "purify $(PURIFY_OPTIONS)"); //$NON-NLS-1$ //$NON-NLS-2$
				MakefileGenerator.writeMacro(stream, "PURIFY_OPTIONS", "\"-log-file=$(PURIFY_TARGET).txt\" -windows=no"); //$NON-NLS-1$ //$NON-NLS-2$
				MakefileGenerator.writeMacro(stream, "PURIFY_TARGET", "Purify_" + fileName); //$NON-NLS-1$ //$NON-NLS-2$

				MakefileGenerator.writeNewline(stream);

				MakefileGenerator.writeMacro(stream, "PURIFY_COV", "purify $(PURIFY_OPTIONS) purecov $(PURECOV_OPTIONS)"); //$NON-NLS-1$ //$NON-NLS-2$
				MakefileGenerator.writeMacro(stream, "PURIFY_COV_TARGET", "PurifyCov_" + fileName); //$NON-NLS-1$ //$NON-NLS-2$

				MakefileGenerator.writeNewline(stream);

				MakefileGenerator.writeMacro(stream, "QUANTIFY", "quantify $(QUANTIFY_OPTIONS)"); //$NON-NLS-1$ //$NON-NLS-2$
				MakefileGenerator.writeMacro(stream, "QUANTIFY_OPTIONS", "\"-log-file=$(QUANTIFY_TARGET).txt\" -filename-prefix=%v -windows=no"); //$NON-NLS-1$ //$NON-NLS-2$
				MakefileGenerator.writeMacro(stream, "QUANTIFY_TARGET", "Quantify_" + fileName); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void writeLinkCommand(Writer stream) throws IOException {
				writeLinkCommand(stream, false);
			}

			public void writeLinkCommand(Writer stream, boolean forBuildInfo) throws IOException {
				writeIdMacroRef(stream, "LD");
				MakefileGenerator.writeSpace(stream);

				// TargetRTS environments use the $(LD_HEAD) macro; other environments get explicit
				// output options.
				if (node.isEnvironment(CppEnvironment.TargetRTS)) {
					MakefileGenerator.writeMacroRef(stream, "LD_HEAD");
					MakefileGenerator.writeSpace(stream);
				} else {
					stream.write("$(EXEOUT_OPT) $(EXEOUT_TAG)$(LD_OUT) $(LIBSETLDFLAGS) "); //$NON-NLS-1$
				}

				// Each link order name becomes a reference to its id-prefixed macro. For build
				// info, OBJS_LIST and LIBS are shown as the objects and libraries fields.
				for (String item : linkOrder) {
					if (forBuildInfo && item.equals("OBJS_LIST")) {
						writeBuildInfoFieldName(stream, "objects");
					} else if (forBuildInfo && item.equals("LIBS")) {
						writeBuildInfoFieldName(stream, "libraries");
					} else {
						writeIdMacroRef(stream, item);
					}
					MakefileGenerator.writeSpace(stream);
				}

				MakefileGenerator.writeMacroRef(stream, "LD_TAIL");
			}

			public void writeLinkRule(Writer stream, String targetName, String linkPrefix) throws IOException {
				MakefileGenerator.writeNewline(stream);

				// The link target depends on the objects, user objects, file-like libraries, the
				// object list file and .ld.dat, so a change to any of them relinks.
				stream.write(targetName);
				stream.write(" : "); //$NON-NLS-1$
				writeIdMacroRef(stream, "OBJS");
				MakefileGenerator.writeSpace(stream);
				writeIdMacroRef(stream, "USER_OBJS");
				MakefileGenerator.writeSpace(stream);
				writeIdMacroRef(stream, "LIBS_DEPS");
				MakefileGenerator.writeSpace(stream);
				writeIdMacroRef(stream, "OBJS_LISTFILE");
				MakefileGenerator.writeSpace(stream);
				stream.write(".ld.dat"); //$NON-NLS-1$

				MakefileGenerator.writeNewline(stream);
				MakefileGenerator.writeTab(stream);
				writeAt(stream);
				MakefileGenerator.writeMacroRef(stream, "FEEDBACK");
				MakefileGenerator.writeSpace(stream);

				stream.write(NLS.bind(CppTransformNLS.Feedback_Linking, targetProjectName));

				MakefileGenerator.writeNewline(stream);

				MakefileGenerator.writeTab(stream);

				// The profiling variants put their tool command in front of the normal link
				// command.
				if (linkPrefix != null) {
					stream.write(linkPrefix);
					MakefileGenerator.writeSpace(stream);
				}

				writeLinkCommand(stream);

				MakefileGenerator.writeNewline(stream);
				MakefileGenerator.writeTab(stream);
				writeAt(stream);
				MakefileGenerator.writeMacroRef(stream, "FEEDBACK");
				MakefileGenerator.writeSpace(stream);

				stream.write(CppTransformNLS.Feedback_Finished);

				MakefileGenerator.writeNewline(stream); 
			}

			public void writePurifyQuantifyTargets(Writer stream) throws IOException {
				if (batchMode) {
					return;
				}

				MakefileGenerator.writeRule(stream, "RTpurecov", "$(PURECOV_TARGET)");
				MakefileGenerator.writeRule(stream, "RTpurify", "$(PURIFY_TARGET)");
				MakefileGenerator.writeRule(stream, "RTpurify_cov", "$(PURIFY_COV_TARGET)");
				MakefileGenerator.writeRule(stream, "RTquantify", "$(QUANTIFY_TARGET)");
			}

			public void writeLinkRules(Writer stream) throws IOException {
				// The batch file only links the plain target; per-node makefiles also get the four
				// profiling link variants.
				writeLinkRule(stream, fileName, null);

				if (batchMode) {
					return;
				}

				writeLinkRule(stream, "$(PURECOV_TARGET)", "$(PURECOV)");
				writeLinkRule(stream, "$(PURIFY_TARGET)", "$(PURIFY)");
				writeLinkRule(stream, "$(PURIFY_COV_TARGET)", "$(PURIFY_COV)");
				writeLinkRule(stream, "$(QUANTIFY_TARGET)", "$(QUANTIFY)");
			}

			public void writeCleanPurifyQuantifyTargets(Writer stream) throws IOException {
				if (batchMode) {
					return;
				}

				writeCleanAction(stream, "$(PURECOV_TARGET)");
				writeCleanAction(stream, "$(PURIFY_TARGET)");
				writeCleanAction(stream, "$(PURIFY_COV_TARGET)");
				writeCleanAction(stream, "$(QUANTIFY_TARGET)");
			}

			@Override
			public void writeBuildInfoTargetTool(Writer stream) throws IOException {
				// Executables add the full library list and the linker command, written with the
				// build info field names.
				writeBuildInfoFieldStart(stream, "libraries");
				writeBuildInfoList(stream, getAllLibrariesList(true));
				writeBuildInfoFieldStart(stream, "linker");
				writeBuildInfoApostrophe(stream);
				writeLinkCommand(stream, true);
				writeBuildInfoApostrophe(stream);
				writeBuildInfoRedirect(stream);
			}

			@Override
			public void writeBuildInfoTargetFullPath(Writer stream) throws IOException {
				// The target path is always the node's build folder with backslash-escaped spaces.
				String outPath = updatePathString(buildDir.toString(),2);
				stream.write(outPath);
				stream.write("/");
				stream.write(fileName);
			}

			@Override
			public void generateMacroDefinitions(Writer stream) throws IOException {
				// Compile macros first, then the folder, link and object macros, with dependency
				// files and profiling macros last.
				writeMacrosCompile(stream);
				writeDIRMacros(stream);
				writeMacrosLink(stream);
				MakefileGenerator.writeNewline(stream);
				writeMacrosObjects(stream);
				writeMacroDepfilesAndInclude(stream);
				writeMacrosPurifyQuantify(stream);
			}

			@Override
			public void generateMakeCommands(Writer stream) throws IOException {
				// The base rules (joint marker and log rule) come before the link, object and
				// source rules.
				super.generateMakeCommands(stream);

				writePurifyQuantifyTargets(stream);
				writeLinkRules(stream);
				writeObjectRules(stream);
				writeSourceRules(stream);
			}

			@Override
			public void generateCleanRule(Writer stream) throws IOException {
				// The source clean rule is written before the main clean rule; cleaning removes
				// the executable, the objects and any profiling targets.
				writeCleanSourceRule(stream);
				writeCleanRuleStart(stream);
				writeCleanTarget(stream);
				writeCleanObjects(stream);
				writeCleanPurifyQuantifyTargets(stream);
			}

			@Override
			public void generateTargetBuildData() throws IOException {
				Writer specificStream = null;
				try {
					// .ld.dat holds only the link macros, so its content only changes when the
					// link options do.
					specificStream = create(buildDir, ".ld.dat");
					writeLinkData(specificStream);
				} finally {
					close(specificStream);
				}
			}
		}

		abstract class FileSource extends File {
			public FileSource() {
			}
		}

		/**
		 * Object of one generated source; its file name keeps the source's path relative to the
		 * build folder, without an extension.
		 */
		class FileObject extends File {
			public final FileGeneratedCppH source;

			public FileObject(FileGeneratedCppH source, String fileName) {
				this.source = source;
				// A source in a subfolder makes the object name include that subfolder, and the
				// matching build subfolder is recorded so generate can create it.
				if (source.subFolders != null) {
					this.fileName = updatePathString(source.subFolders.resolve(fileName).toString());
					allObjectSubFolders.add(buildDir.resolve(source.subFolders));
				} else {
					this.fileName = fileName;
				}
			}

			public void writeFileName(Writer writer) throws IOException {
				writeFileName(writer, "$(OBJ_EXT)");
			}

			public void writeFileName(Writer writer, String extension) throws IOException {
				// In batch mode a non-top node's objects are reached through its folder path from
				// the top build folder.
				if (MakefileGenerator.this.batchMode && !top) {
					writer.write(getFromTop2BuildDir());
					writeSeparator(writer);
				}
				writer.write(fileName);
				writer.write(extension);
			}

			public void writeObjectName(Writer writer)
					throws IOException {
				writer.write(fileName);
				writer.write("$(OBJ_EXT)");
			}

			public boolean excludeFromBuild() {
				// Data class objects are left out when data classes are not compiled individually;
				// collectAllIncludes instead makes the unit object depend on their sources.
				if (!compileDataClassesIndividually && source.isDataClass) {
					return true;
				}
				return false;
			}

			public void generateMakeCommands(Writer writer) throws IOException {
				writeNewline(writer);
				// Rule: the object depends on its body source, the headers it includes and the
				// node's .cc.dat. Sources are named from the top folder in batch mode, because the
				// rule runs there.
				writeFileName(writer);
				writer.write(" : ");
				source.writeFileDep(writer, source.cppExtension);
				source.writeIncludeDeps(writer);
				writeSpace(writer);
				if (MakefileGenerator.this.batchMode && !top) {
					writer.write(getFromTop2BuildDir());
					topMakefile.writeSeparator(writer);
				}
				writer.write(".cc.dat");
				writeNewline(writer);
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "FEEDBACK");
				writeSpace(writer);
				writer.write(NLS.bind(CppTransformNLS.Feedback_Compiling,
						fileName, targetProjectName));
				writeNewline(writer);
					
				writeTab(writer);
				// In batch mode a non-top node's compile command runs in that node's folder
				// through $(IN), so the source is named relative to the node's own build folder.
				if (MakefileGenerator.this.batchMode && !top) {
					writeAt(writer);
					writeMacroRef(writer, "IN");
					writeSpace(writer);
					writer.write(getFromTop2BuildDir());
					writeSpace(writer);
				}
				writeCompilePreface(writer);
				writeSpace(writer);
				writeIdMacroRef(writer, "INCPATHS");
				writeSpace(writer);
				source.writeFileNameCpp(writer);
				writeSpace(writer);
				writeCompileEnding(writer);

				writeNewline(writer);
			}

		}

		/**
		 * A generated source pair (header and/or body) of this node. It knows its extensions and
		 * its path from the build folder, and finds the headers it depends on.
		 */
		abstract class FileGeneratedCppH extends FileSource {
			public final String hExtension;
			public final String cppExtension;
			public Set<Path> allIncludes = null;
			private Set<Path> allArtIncludes = null;
			public boolean isDataClass = false;
			public final Path subFolders;
			public final EObject eObject;

			/**
			 * The X part of X.h in fromTop2BuildDir, in Unix format (separator
			 * '/'). It is similar to fileName, but relative to the folder with
			 * the top makefile. Example value: "../buildMacosx_CW/com/example/Box_1"
			 */
			protected String fromTop2Source = null;

			public FileGeneratedCppH(Node.FileMapping fileMapping) {
				// Assign hExtension and cppExtension
				if (FileGenerationExtension.generateHeader(fileMapping.sourceFile)) {
					hExtension = "." + fileMapping.sourceFile.getHeaderExtension();
				} else {
					hExtension = null;
				}
				if (FileGenerationExtension.generateImplementation(fileMapping.sourceFile)) {
					cppExtension = "." + fileMapping.sourceFile.getBodyExtension();
				} else {
					cppExtension = null;
				}
				// Assign fileName and subFolders
				String qualifiedName = fileMapping.sourceFile.getFullyQualifiedName();
				// ".cpp" is only a temporary suffix for building a path; it is cut off again, so
				// fileName carries no extension.
				Path fileFullPath = Paths.get(getOutputLocation(node, fileMapping.sourceFile), qualifiedName + ".cpp");
				
				Path fromBuildDir2Source = FileSystemUtils.makeRelative(buildDir, fileFullPath);
				
				String pathStr = fromBuildDir2Source.toString();
				/* Remove .cpp extension */
				this.fileName = updatePathString(pathStr.substring(0, pathStr.length() - ".cpp".length()));
				// Trim last path segment to get the folder
				Path relativeSourcePath = FileSystemUtils.makeRelative(targetDir, fileFullPath);
				if (!relativeSourcePath.isAbsolute()) {
					this.subFolders = relativeSourcePath.getParent();
				} else {
					this.subFolders = null;
				}
				this.eObject = fileMapping.eObject;
			}

			public Set<Path> getAllIncludes() {
				if (allIncludes == null) {
					// A header-only source gets no include dependencies, because nothing is
					// compiled from it.
					if (cppExtension != null) {
						allIncludes = collectAllIncludes();
					} else {
						allIncludes = Collections.emptySet();
					}
				}
				return allIncludes;
			}

			public Set<Path> getAllArtIncludes() {
				if (allArtIncludes == null) {
					if (cppExtension != null) {
						// Art includes are collected only for non-unit sources.
						allArtIncludes = collectAllArtIncludes(node, !isUnit());
					} else {
						allArtIncludes = Collections.emptySet();
					}
				}
				return allArtIncludes;
			}

			public String getFromTop2Source() {
				if (fromTop2Source == null) {
					// Combines the node's folder from the top with fileName and normalizes; the
					// value is used in batch-mode prerequisites.
					Path path = Paths.get(MakefileNode.this.getFromTop2BuildDir());
					path = path.resolve(fileName).normalize();
					fromTop2Source = topMakefile.updatePathString(path.toString());
				}
				return fromTop2Source;
			}

			/**
			 * If true, it defines the dependencies of the unit file.
			 */
			public boolean isUnit() {
				return false;
			}

			/**
			 * Collects the headers this file depends on: the node's own header,
			 * the headers included in the body, those of the suppliers and, for
			 * a unit, the data class sources compiled into it.
			 * 
			 * @return
			 */
			protected Set<Path> collectAllIncludes() {
				Set<Path> allIncludes = new LinkedHashSet<Path>();
				CPPSourceFile header = node.getSource(); // e.g. TH source
				// The node's own header comes first, then the headers included from the body
				// together with their transitive header includes.
				if (header != null) {
					allIncludes.add(Paths.get(
							getOutputLocation(node, header),
							header.getFullyQualifiedName() + "." + header.getHeaderExtension()));
				}
				/****
				 * Insert source dependency on cpp source level file
				 *
				 * E.g. 
				 * #include foo.h in BOD of TH
				 *
				 ****/
				for (SourceDependency dep : depCollector.getDependencies(eObject)) {
					if (dep.isIncludeInBody()) {
						Node node = generator.getOwningNode(dep.target);
						if (node != null) {
							CPPSourceFile sourceFile = node.getSource(dep.target); //SRC or TH
							if (sourceFile != null && FileGenerationExtension.generateHeader(sourceFile)) {
								allIncludes.add(Paths.get(
										getOutputLocation(node, sourceFile),
										sourceFile.getFullyQualifiedName() + "." + sourceFile.getHeaderExtension()));
								// Each body include starts a fresh visited set; headersCache
								// avoids recomputing the same object's closure.
								allIncludes.addAll(getAllIncludes(dep.target,new HashSet<EObject>()));
							}
						}
					} // if (dep.isIncludeInBody()) {
				}

				List<Node> suppliers = MakefileNode.this.node.getAllSuppliers();
				// Supplier headers are added from the second-to-last supplier back to the first;
				// external suppliers are skipped.
				for (int i = suppliers.size() - 2; i >= 0; i-- ) {
					Node supplier = suppliers.get(i);
					header = supplier.getSource();
					if (header != null && ! supplier.isExternal()) {
						allIncludes.add(Paths.get(
								getOutputLocation(node, header),
								header.getFullyQualifiedName() + "." + header.getHeaderExtension()));
					}
				}
				// Only a unit whose data classes are not compiled separately also depends on those
				// data classes' body files and their includes.
				if ( ! isUnit() || compileDataClassesIndividually) {
					return allIncludes;
				}
				for (FileObject fileObject : buildTarget.objects) {
					if (!fileObject.source.isDataClass) {
						continue;
					}
					CPPSourceFile sourceFile = node.getSource(fileObject.source.eObject);
					allIncludes.add(Paths.get(
							getOutputLocation(node, sourceFile),
							sourceFile.getFullyQualifiedName() + "." + sourceFile.getBodyExtension()));
					allIncludes.addAll(fileObject.source.getAllIncludes());
				}
				return allIncludes;
			}

			/**
			 * @return the folder of the file's project target location, the
			 *         generator's output location if there is none, or null
			 *         without a project
			 */
			private String getOutputLocation(Node node, CPPSourceFile file) {
				final CPPProject cppProject = file.getProject();
				if (cppProject == null) {
					return null;
				}
				URI locationURI = CppTargetLocationExtention.getLocation(cppProject);
				// Without a file target location the generator output folder is used; otherwise
				// the parent folder of that location.
				if (locationURI == null || ! locationURI.isFile()) {
					return MakefileGenerator.this.outputLocation.toString();
				}
				return locationURI.trimSegments(1).toFileString();
			}

			/**
			 * Recursively collects the headers included by the header of
			 * eObject and caches the result per object.
			 * 
			 * @param eObject
			 *            : the eObject for we want to catch the dependencies
			 * @param visited
			 *            : objects already visited in this walk
			 * @return Set of header paths
			 */
			protected Set<Path> getAllIncludes(EObject eObject, Set<EObject> visited) {
				// An object already seen in this walk returns an empty set, which stops include
				// cycles.
				if ( ! visited.add(eObject) ) {
					return Collections.emptySet();
				}
				Set<Path> includes = headersCache.get(eObject);
				if ( includes != null ) {
					return includes;
				}
				includes = new LinkedHashSet<Path>();
				for (SourceDependency dep : depCollector.getDependencies(eObject)) {
					if (dep.isIncludeInHeader()) {
						Node node = generator.getOwningNode(dep.target);
						if (node != null) {
							CPPSourceFile sourceFile = node.getSource(dep.target);
							if (sourceFile != null && FileGenerationExtension.generateHeader(sourceFile)) {
								includes.add(Paths.get(getOutputLocation(node,sourceFile),
														sourceFile.getFullyQualifiedName() + "." + sourceFile.getHeaderExtension()));
								includes.addAll(getAllIncludes(dep.target,visited));
							}
						} // if (node != null) {
					} // if (dep.isIncludeInHeader()) {
				}

				// The set is cached only after all its includes are collected, so later walks from
				// any node reuse it.
				headersCache.put(eObject, includes);
				return includes;
			}

			public void writeFileDepCppH(Writer writer) throws IOException {
				// Writes the body and then the header with a space between; a missing half leaves
				// only its space.
				writeFileDep(writer, cppExtension);
				writeSpace(writer);
				writeFileDep(writer, hExtension);
			}

			/**
			 * Writes the file name with the given extension, relative to the
			 * top makefile for a non-top node in batch mode.
			 */
			public void writeFileDep(Writer writer, String extension)
					throws IOException {
				if (extension != null) {
					if (batchMode && !top) {
						writer.write(getFromTop2Source());
						writer.write(extension);
					} else {
						writer.write(fileName);
						writer.write(extension);
					}
				}
			}

			/**
			 * Writes the included headers as dependencies, relative to the
			 * top build folder in batch mode and to this node's build folder
			 * otherwise, followed by the art includes.
			 * 
			 * @param writer
			 * @throws IOException
			 */
			
			public void writeIncludeDeps(Writer writer) throws IOException {
				// Header paths are made relative to the folder where the rule runs: the top build
				// folder in batch mode, this node's build folder otherwise.
				for (Path includePath : getAllIncludes()) {
					writeSpace(writer);
					if (batchMode) {
						writePath(writer,
								FileSystemUtils.makeRelative(topMakefile.buildDir, includePath));
					} else {
						writePath(writer,
								FileSystemUtils.makeRelative(buildDir, includePath));
					}
				}
				for (Path includepath : getAllArtIncludes()) {
					writeSpace(writer);
					writer.write(getMacroReplacedArtPath(includepath.toString()));
				}
			}

			public void writeFileNameCpp(Writer writer) throws IOException {
				// Writes the body name relative to the build folder; nothing is written for a
				// header-only source.
				if (cppExtension != null) {
					writer.write(fileName);
					writer.write(cppExtension);
				}
			}

		}

		/**
		 * Library target: adds archive macros, the archive rule, archive data in .ar.dat and
		 * archiver build info.
		 */
		class FileLibrary extends FileTarget {

			public FileLibrary() {
				super();
			}

			public void writeFileName(Writer writer) throws IOException {
				// Context-sensitive builds name the library in the current folder; batch mode
				// names it through the node's folder path from the top; per-node makefiles use the
				// bare name.
				if (options.ContextSensitiveBuilds) {		
					writer.write(".");
					topMakefile.writeSeparator(writer);					
				} else {
					if (batchMode) {
						writer.write(getFromTop2BuildDir());
						topMakefile.writeSeparator(writer);
					}
				}
				writer.write(fileName);
			}

			/**
			 * Writes the archiver macros.
			 *******/
			public void writeMacrosArchive(Writer writer) throws IOException {
				writeNewline(writer);
				// b_MKLIB defaults to $(AR_CMD) and b_MKLIBARGS comes from the library arguments
				// property.
				writeIdMacro(writer, "MKLIB",
						MakefileNode.this.node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.BuildLibraryCommand", "$(AR_CMD)"));
				writeIdMacro(writer, "MKLIBARGS",
						MakefileNode.this.node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.BuildLibraryArguments", null));
			}

			/**
			 * Generates the object archive data that is written to file
			 * *.ar.dat.
			 * 
			 * @throws IOException
			 */
			public void writeArchiveData(Writer writer) throws IOException {
				writeCommentNL( writer,"The contents of this file change when options that affect object archives are updated");
				String saveId = node.getMakeId();
				// The archive macros are written under the "unit" id so .ar.dat only changes with
				// the archive options.
				node.setMakeId("unit"); // archive macros are written under the "unit" id
				writeMacrosArchive(writer);
				node.setMakeId(saveId);
			}
				
			public void writeArchiveCommand(Writer writer) throws IOException {
				writeArchiveCommand(writer, false);
			}

			/*****
			 * With forBuildInfo, writes the archive command for the build info
			 * instead of the makefile rule.
			 *****/
			public void writeArchiveCommand(Writer writer,
					boolean forBuildInfo) throws IOException {
				writeIdMacroRef(writer, "MKLIB");
				writeSpace(writer);
				if (forBuildInfo) {
					writeFileName(writer);
				} else {
					String arCmd = targetRTSMacroSettings.get("AR_CMD");
					// When the TargetRTS has AR_HEAD and its AR_CMD mentions ARCHIVE, $(AR_HEAD)
					// supplies the output part; otherwise $@ names the target.
					if (targetRTSMacroSettings.containsKey("AR_HEAD") && arCmd != null && arCmd.contains("ARCHIVE")) {
						writeMacroRef(writer, "AR_HEAD");
					} else {
						// $@ is a macro that expands to the file name of the current target
						writer.write("$@");
					}
				}
				writeSpace(writer);
				writeIdMacroRef(writer, "MKLIBARGS");
				writeSpace(writer);
				// Build info shows the objects field. The context-sensitive batch build passes
				// b_OBJS; the others pass b_OBJS_LIST, which may point at the list file.
				if (forBuildInfo) {
					writeBuildInfoFieldName(writer, "objects");
				} else if (options.ContextSensitiveBuilds && batchMode) {
					writeIdMacroRef(writer, "OBJS");					
				} else {
					writeIdMacroRef(writer, "OBJS_LIST");					
				}
			}

			public void writeArchiveRule(Writer writer) throws IOException {
				writeNewline(writer);
				// The library depends on its objects, the object list file and .ar.dat; in batch
				// mode a non-top node's .ar.dat is reached through its folder path.
				writeFileName(writer);
				writer.write(" : ");
				writeIdMacroRef(writer, "OBJS");
				writeSpace(writer);
				writeIdMacroRef(writer, "OBJS_LISTFILE");
				writeSpace(writer);
				if (MakefileGenerator.this.batchMode && !top) {
					writer.write(getFromTop2BuildDir());
					topMakefile.writeSeparator(writer);
				}
				writer.write(".ar.dat");
				writeNewline(writer);

				boolean isFullBuildMode =  !options.ContextSensitiveBuilds; 
				
				// In a context-sensitive per-node makefile the rule has no recipe, so the library
				// is not archived there; the batch file archives it in the current folder.
				if (isFullBuildMode || (options.ContextSensitiveBuilds && batchMode)) {
					if (options.ContextSensitiveBuilds && batchMode) {
						writeTab(writer);
						writeAt(writer);
						writeMacroRef(writer, "ECHO");
						writer.write(" Building in folder  .");
						writeNewline(writer);
					}
					writeTab(writer);
					writeAt(writer);
					writeMacroRef(writer, "FEEDBACK");
					writeSpace(writer);
					writer.write(NLS.bind(CppTransformNLS.Feedback_Archiving, targetProjectName));
					writeNewline(writer);
					writeTab(writer);
					// Only the full-build batch case runs the archiver in the node's folder
					// through $(IN) for non-top nodes.
					if (!options.ContextSensitiveBuilds && batchMode && !top) {
						writeAt(writer);
						writeMacroRef(writer, "IN");
						writeSpace(writer);
						writer.write(getFromTop2BuildDir());
						writeSpace(writer);
					}
					writeArchiveCommand(writer);
					writeNewline(writer);
					writeTab(writer);												
					writeAt(writer);
					writeMacroRef(writer, "FEEDBACK");
					writeSpace(writer);
					writer.write(CppTransformNLS.Feedback_Finished);
					writeNewline(writer);
				}
			}

			public void writeBuildInfoTargetTool(Writer writer)
					throws IOException {
				writeBuildInfoFieldStart(writer, "archiver");
				writeBuildInfoApostrophe(writer);
				writeArchiveCommand(writer, true);
				writeBuildInfoApostrophe(writer);
				writeBuildInfoRedirect(writer);
			}

			public void writeBuildInfoTargetFullPath(Writer writer)
					throws IOException {
				// Context-sensitive libraries live in the top build folder, so the build info
				// points there.
				if (options.ContextSensitiveBuilds) {
					writer.write(updatePathString(MakefileGenerator.this.topMakefile.buildDir.toString(),2));
				} else {
					writer.write(updatePathString(MakefileNode.this.buildDir.toString(),2));
				}
				writer.write("/");
				writer.write(fileName);
			}

			@Override
			public void generateMacroDefinitions(Writer writer) throws IOException {
				// Compile, folder and archive macros, then the object macros and the dependency
				// file include.
				writeMacrosCompile(writer);
				writeDIRMacros(writer);
				writeMacrosArchive(writer);
				writeNewline(writer);
				writeMacrosObjects(writer);
				writeMacroDepfilesAndInclude(writer);
			}

			@Override
			public void generateMakeCommands(Writer writer) throws IOException {
				super.generateMakeCommands(writer);
				writeArchiveRule(writer);
				writeObjectRules(writer);
				writeSourceRules(writer);
			}

			@Override
			public void generateCleanRule(Writer writer) throws IOException {
				writeCleanSourceRule(writer);
				writeCleanRuleStart(writer);
				// A context-sensitive per-node makefile does not remove the library, because the
				// library is not built there.
				if (!options.ContextSensitiveBuilds || batchMode) {
					writeCleanTarget(writer);
				}
				writeCleanObjects(writer);
			}

			@Override
			public void generateTargetBuildData() throws IOException {
				Writer buildinfowriter = null;
				try {
					// .ar.dat holds only the archive macros.
					buildinfowriter = MakefileGenerator.this.create(buildDir, ".ar.dat");
					writeArchiveData(buildinfowriter);
				} finally {
					MakefileGenerator.this.close(buildinfowriter);
				}
			}
		}

		/**
		 * A model file from which sources are generated; its fileName is the path relative to the
		 * build folder of the node that created it.
		 */
		class FileModel extends File {
			public final Path filePathFull;

			// path from the top makefile folder to the model file
			protected String fromTop2ModelFile = null;

			public List<FileModelCppH> sources = new ArrayList<>();

			public FileModel(final String pathString) {
				// assume pathString is a full path to text model
				this.filePathFull = Paths.get(pathString);
				// The relative path is computed from the node's build folder and converted to that
				// node's path style.
				this.fileName = updatePathString(FileSystemUtils.makeRelative(buildDir, this.filePathFull).toString());
			}

			public String getFromTop2ModelFile() {
				if (this.fromTop2ModelFile == null) {
					this.fromTop2ModelFile = updatePathString(
							FileSystemUtils.makeRelative(topMakefile.buildDir, this.filePathFull).toString());
				}
				return this.fromTop2ModelFile;
			}

			public void writeRelativeFileName(final Writer writer) throws IOException {
				// In batch mode rules run in the top folder, so the path from there is used.
				if (batchMode) {
					writer.write(getFromTop2ModelFile());
				} else {
					writer.write(this.fileName);
				}
			}

			public void writeTempFileName(final Writer writer) throws IOException {
				// Builds, for id "b", TC "My TC.tcjs" and model "Model.x", the name
				// ".generated.b.My_TC.tcjs.Model.x.tmp"; spaces become underscores.
				writer.write(".generated."); //$NON-NLS-1$
				writeMakeId(writer, "."); //$NON-NLS-1$
				writer.write(pathToTempFileName(MakefileNode.this.tcFilePath.getFileName()));
				writer.write("."); //$NON-NLS-1$
				writer.write(pathToTempFileName(this.filePathFull.getFileName()));
				writer.write(".tmp"); //$NON-NLS-1$
			}

			@Override
			public void generateMakeCommands(final Writer writer) throws IOException {
				writeNewline(writer);
				writeTempFileName(writer);
				writer.write(" : "); //$NON-NLS-1$
				writeRelativeFileName(writer);
				writeNewline(writer);
				// feedback message
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "FEEDBACK"); //$NON-NLS-1$
				writeSpace(writer);
				writer.write("Generating source files for "); //$NON-NLS-1$
				writeRelativeFileName(writer);
				writeNewline(writer);
				// command
				writeTab(writer);
				writeModelCompiler(writer);
				writer.write(" --genSource "); //$NON-NLS-1$
				writeQuote(writer);
				boolean first = true;
				for (final FileModelCppH source : this.sources) {
					if (first) {
						first = false;
					} else {
						writer.write(", "); //$NON-NLS-1$
					}
					writer.write(source.id);
				}
				writeQuote(writer);
				writeSpace(writer);
				writeRelativeFileName(writer);
				writeModelCompilerArgs(writer);
				writeNewline(writer);
				// touch output
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "TOUCH"); //$NON-NLS-1$
				writeSpace(writer);
				writeTempFileName(writer);
				writeNewline(writer);
			}
		}

		class FileHeader extends FileSource {
			public FileHeader(final String fileName) {
			}
		}

		/**
		 * The node's unit source; its dependencies include the data classes when they are not
		 * compiled individually.
		 */
		class FileUnitCppH extends FileGeneratedCppH {

			public FileUnitCppH(final Node.FileMapping fileMapping) {
				super(fileMapping);
			}

			@Override
			public boolean isUnit() {
				return true;
			}

			public void writeTempFileName(final Writer writer) throws IOException {
				// Gives ".generated.b.My_TC.tcjs.tmp" for id "b" and TC file "My TC.tcjs".
				writer.write(".generated."); //$NON-NLS-1$
				writeMakeId(writer, "."); //$NON-NLS-1$
				writer.write(pathToTempFileName(MakefileNode.this.tcFilePath.getFileName()));
				writer.write(".tmp"); //$NON-NLS-1$
			}

			@Override
			public void generateMakeCommands(final Writer writer) throws IOException {
				Path rel2file = null;
				// The TC file is named from the folder where the rule runs: the top build folder
				// in batch mode, the node's own build folder otherwise.
				if (batchMode) {
					rel2file = FileSystemUtils.makeRelative(topMakefile.buildDir, MakefileNode.this.tcFilePath);
				} else {
					rel2file = FileSystemUtils.makeRelative(MakefileNode.this.buildDir, MakefileNode.this.tcFilePath);
				}
				// output file : tc-file
				writeNewline(writer);
				// Joint rules produce the unit marker; separate rules name the generated unit
				// files themselves as targets.
				if (options.JointRules) {
					writeTempFileName(writer);
				} else {
					writeFileDepCppH(writer);
				}
				writer.write(" : "); //$NON-NLS-1$
				// Both the target and the prerequisite are the TC file, so editing it regenerates
				// the unit.
				writePath(writer, rel2file);
				writeNewline(writer);
				// feedback message
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "FEEDBACK"); //$NON-NLS-1$
				writeSpace(writer);
				writer.write("Generating unit file for "); //$NON-NLS-1$
				writePath(writer, rel2file, 1);
				writeNewline(writer);
				// command
				writeTab(writer);
				writeModelCompiler(writer);
				writer.write(" --genUnit "); //$NON-NLS-1$
				writePath(writer, rel2file, 1);
				writeModelCompilerArgs(writer);
				writeNewline(writer);
				// for joint rules create a temporary file
				if (options.JointRules) {
					// touch output
					writeTab(writer);
					writeAt(writer);
					writeMacroRef(writer, "TOUCH"); //$NON-NLS-1$
					writeSpace(writer);
					writeTempFileName(writer);
					writeNewline(writer);
				}
			}
		}

		class FileModelCppH extends FileGeneratedCppH {
			/**
			 * Identifies the source's model element for --genSource: "@" plus the qualified name
			 * for named elements, otherwise the deresolved resource path with forward slashes, "#"
			 * and the element's fragment.
			 */
			public final String id;

			public FileModel model = null;

			public FileModelCppH(final Node.FileMapping fileMapping) {
				super(fileMapping);
				final Resource resource = fileMapping.eObject.eResource();
				if (fileMapping.eObject instanceof NamedElement) {
					this.id = "@" + ((NamedElement) fileMapping.eObject).getQualifiedName(); //$NON-NLS-1$
				} else {
					this.id = toUnixSlashes(MakefileGenerator.this.resolver.deresolve(resource.getURI()).toString()) // pathname
							+ "#" + resource.getURIFragment(fileMapping.eObject); //$NON-NLS-1$
				}
				if (fileMapping.eObject != null) {
					// Data classes are marked so excludeFromBuild and collectAllIncludes can treat
					// them apart when they are not compiled individually.
					this.isDataClass = UnitTransformer.isDataClass(fileMapping.eObject);
				}
			}

			@Override
			public void generateMakeCommands(final Writer writer) throws IOException {
				// A source without a model (outside make-driven mode or without a file URI) gets
				// no separate generation rule.
				if (this.model == null) {
					return;
				}
				// output file : model file
				writeNewline(writer);
				// Rule: the generated body and header depend on the model file, and one compiler
				// call regenerates this source by its id.
				writeFileDepCppH(writer);
				writer.write(" : "); //$NON-NLS-1$
				this.model.writeRelativeFileName(writer);
				writeNewline(writer);
				// feedback message
				writeTab(writer);
				writeAt(writer);
				writeMacroRef(writer, "FEEDBACK"); //$NON-NLS-1$
				writeSpace(writer);
				// message text
				if (this.cppExtension != null && this.hExtension != null) {
					// The message names both files when both are generated, otherwise the one that
					// is.
					writer.write(
							NLS.bind(CppTransformNLS.Feedback_Generating, this.fileName + this.cppExtension + " and " //$NON-NLS-1$
									+ this.fileName + this.hExtension));
				} else {
					writer.write(NLS.bind(CppTransformNLS.Feedback_Generating, this.fileName
							+ (this.cppExtension == null ? this.hExtension : this.cppExtension)));
				}
				writeNewline(writer);
				// command
				writeTab(writer);
				writeModelCompiler(writer);
				writer.write(" --genSource "); //$NON-NLS-1$
				writeQuote(writer);
				writer.write(this.id);
				writeQuote(writer);
				writeSpace(writer);
				this.model.writeRelativeFileName(writer);
				writeModelCompilerArgs(writer);
				writeNewline(writer);
			}

		}
	}

	/**
	 * Build settings of one node: make type, make, top-make and clean commands with their
	 * arguments, TargetRTS home and the parts of the target configuration. They are read once from
	 * node properties in the constructor.
	 */
	public static final class ConfigData {
		/**
		 * Used when the node has no TargetServicesLibrary property; RSA_RT_HOME stays a macro
		 * reference for make to resolve.
		 */
		public static final String DEFAULT_RTS_HOME = "$(RSA_RT_HOME)/C++/TargetRTS"; // NON-NLS-1$

		public final Node node;

		public final String makeCommand;

		public final List<String> makeArguments;

		public final String topMakeCommand;

		public final MakeType makeType;

		public final List<String> topMakeArguments;

		public final String cleanCommand;

		public final List<String> cleanArguments;

		public final String rtsHome;

		// some decoded target configuration;
		public final String targetConfiguration;

		public final String platform;

		public final String threaded;

		public final String libset;

		public ConfigData(final Node node) {
			this.node = node;

			// get the make type
			Object prop = node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType"); //$NON-NLS-1$
			// A node without a make type property falls back to the root task's property.
			if (prop == null && node.getRoot() != null) {
				// check the root task
				prop = node.getRoot().task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType"); //$NON-NLS-1$
			}

			// if make type is set use it, default is GNU make
			if (prop != null && (prop instanceof Integer)) {
				// Only an Integer property is decoded; anything else, or nothing, means GNU make.
				this.makeType = MakeType.decodeType(((Integer) prop).intValue());
			} else {
				this.makeType = MakeType.GNU_make;
			}

			String s = getMakeCommandProperty(node);

			// The make command property may carry options: "rtperl -w" with arguments "x.pl all"
			// gives command "rtperl" and arguments ["-w","x.pl","all"].
			String[] args = Env.argumentsToArray(s);

			// get arguments
			String[] makeargs = node.isExternal() ? new String[0] // no defaults
					: Env.argumentsToArray(node.getStringProperty(
							"com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeArguments", null)); //$NON-NLS-1$
			// Placeholders among the arguments are replaced by the make type's command; index 0 is
			// checked because these are arguments only.
			updateDefaultMakeCommand(makeargs, 0);

			if (args.length > 1) {
				// make command consists of command and options, e.g. 'rtperl.exe -w'
				s = args[0];
				// Index 0 is the command itself and stays as written; getMakeCommand handles a
				// placeholder there.
				updateDefaultMakeCommand(args, 1);
				this.makeArguments = concatMakeArguments(args, makeargs);
			} else {
				this.makeArguments = Arrays.asList(makeargs);
			}

			this.makeCommand = s;

			// External nodes have neither a top make command nor top arguments.
			if (node.isExternal()) {
				// there is no top make for external libraries
				this.topMakeCommand = null;
				this.topMakeArguments = Collections.<String>emptyList();
			} else {
				// get the Top MAKE command, note that it can be empty string
				s = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeCommand", null); //$NON-NLS-1$

				// get command tokens
				args = Env.argumentsToArray(s);

				// get arguments
				makeargs = Env.argumentsToArray(node.getStringProperty(
						"com.ibm.xtools.umldt.rt.transform.cpp.CompilationTopMakeArguments", null)); //$NON-NLS-1$
				updateDefaultMakeCommand(makeargs, 0);

				if (args.length > 1) {
					// make command consists of command and options, e.g. 'rtperl.exe -w'
					this.topMakeCommand = args[0];
					updateDefaultMakeCommand(args, 1);
					this.topMakeArguments = concatMakeArguments(args, makeargs);
				} else {
					this.topMakeCommand = s;
					this.topMakeArguments = Arrays.asList(makeargs);
				}
			}

			// get the external library clean command
			args = Env.argumentsToArray(
					node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ExternalCleanCommand", null)); //$NON-NLS-1$
			// A placeholder in the first token is kept; getCleanCommand resolves it.
			updateDefaultMakeCommand(args, 1);

			// The first token is the clean command and the rest are its arguments; a missing
			// property leaves cleanCommand null.
			this.cleanCommand = (args.length > 0) ? args[0] : null;

			if (args.length > 1) {
				this.cleanArguments = concatMakeArguments(args, new String[0]);
			} else {
				this.cleanArguments = Collections.<String>emptyList();
			}

			// get MSC target rts home
			this.rtsHome = VarReplacer.normalize(node.getTrimmedStringProperty(
					"com.ibm.xtools.umldt.rt.transform.cpp.TargetServicesLibrary", DEFAULT_RTS_HOME)); //$NON-NLS-1$

			// decode target configuration settings
			final String targetcfg = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration", ""); //$NON-NLS-1$ //$NON-NLS-2$
			final Matcher matcher = ConfigPattern.matcher(targetcfg);
			// A target configuration not of the form <platform><S|T>.<libset> leaves all four
			// parts empty.
			if (matcher.matches()) {
				this.targetConfiguration = matcher.group();
				this.platform = matcher.group(1);
				this.threaded = matcher.group(2);
				this.libset = matcher.group(3);
			} else {
				this.targetConfiguration = ""; //$NON-NLS-1$
				this.platform = ""; //$NON-NLS-1$
				this.threaded = ""; //$NON-NLS-1$
				this.libset = ""; //$NON-NLS-1$
			}
		}

		protected static List<String> concatMakeArguments(final String[] args, final String[] makeargs) {
			// Drops the command at args[0] and appends makeargs: ["rtperl","-w"] and ["x"] give
			// ["-w","x"].
			final String[] tmp = new String[args.length - 1 + makeargs.length];
			System.arraycopy(args, 1, tmp, 0, args.length - 1);
			System.arraycopy(makeargs, 0, tmp, args.length - 1, makeargs.length);
			return Arrays.asList(tmp);
		}

		protected static String getMakeCommandProperty(final Node node) {
			if (node.isExternal()) { // get external library command
				final String cmd = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ExternalCommand", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				// External nodes with no command get null; other nodes fall back to the
				// placeholder, so they always have a make command.
				return (cmd.isEmpty()) ? null : cmd;
			} else {
				// regular make command
				final String cmd = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeCommand", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				return (cmd.isEmpty()) ? "$defaultMakeCommand" : cmd; //$NON-NLS-1$
			}
		}

		protected void updateDefaultMakeCommand(final String[] args, final int startIndex) {
			for (int i = startIndex; i < args.length; i++) {
				// Replaces placeholder tokens in place, from startIndex on.
				if (args[i].equals("$defaultMakeCommand")) { //$NON-NLS-1$
					args[i] = MakeType.getMakeCommand(this.makeType);
				}
			} // end for
		}

		/**
		 * Checks if program is a valid MAKE command.
		 *
		 * @param name
		 *            command name or macro expression (to be used in a makefile)
		 * @param makeType
		 *            MakeType identifier
		 * @return true if program can be a MAKE command
		 */
		public static boolean isMAKE(final String name, final MakeType makeType) {
			// "$(MAKE)", the bare command of the make type, or any path whose file name is that
			// command counts as make; a name that is not a valid path counts as not make.
			if (name.equals("$(MAKE)") || name.equals(makeType.command)) { //$NON-NLS-1$
				return true;
			}
			try {
				// check if name represents path to make
				final Path p = Paths.get(name);
				return p.getFileName().toString().equals(makeType.command);
			} catch (final Exception e) {
				// things happen
			}
			return false;
		}

		/**
		 * Get MAKE command string.
		 *
		 * @param top
		 *            true if for top-make
		 * @param rtperl
		 *            the string, without quotes, used to replace 'rtperl' program, can be null
		 * @param resolve
		 *            true if need resolve platform variables
		 * @return command
		 */
		public String getMakeCommand(final boolean top, final String rtperl, final boolean resolve) {
			String s = null;
			// The top command is used only when asked for and not empty; otherwise the normal
			// command is used, and a node with neither gives null.
			if (top && TextHelper.safeIsNotEmpty(this.topMakeCommand)) {
				s = this.topMakeCommand;
			} else if (TextHelper.safeIsNotEmpty(this.makeCommand)) {
				s = this.makeCommand;
			} else {
				return null;
			}
			// Under GNU make a non-top placeholder becomes $(MAKE), so recursive calls pass make's
			// own flags on. Other placeholders become the make type's command, and "rtperl"
			// becomes the given replacement.
			if (this.makeType == MakeType.GNU_make && !top && s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return "$(MAKE)"; //$NON-NLS-1$
			} else if (s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return MakeType.getMakeCommand(this.makeType);
			} else if (rtperl != null && s.equals("rtperl")) { //$NON-NLS-1$
				return rtperl;
			}
			return resolve ? this.node.platformVarReplacer.replace(s).trim() : s;
		}

		/**
		 * Get external library cleanup command string.
		 *
		 * @param resolve
		 *            true if need resolve platform variables
		 * @return cleanup command
		 */
		public String getCleanCommand(final boolean resolve) {
			if (!TextHelper.safeIsNotEmpty(this.cleanCommand)) {
				return null;
			}
			final String s = this.cleanCommand;
			// Unresolved GNU clean commands use $(MAKE) for the same reason; a resolved
			// placeholder becomes the make type's command.
			if (this.makeType == MakeType.GNU_make && !resolve && s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return "$(MAKE)"; //$NON-NLS-1$
			} else if (s.equals("$defaultMakeCommand")) { //$NON-NLS-1$
				return MakeType.getMakeCommand(this.makeType);
			}
			return resolve ? this.node.platformVarReplacer.replace(s).trim() : s;
		}

		/**
		 * Check if there is any command - build or clean.
		 *
		 * @return true if there is command
		 */
		public boolean hasBuildOrCleanCommand() {
			// True when either command is set; callers use this to decide whether an external TC
			// gets any rules.
			return TextHelper.safeIsNotEmpty(this.makeCommand) || TextHelper.safeIsNotEmpty(this.cleanCommand);
		}

		/**
		 * Gets arguments for MAKE command, replaces 'rtsetup.pl' with @rtsetup command replacement. If append batch file flag
		 * is true add -f batch.mk at the end of the list.
		 *
		 * @param top
		 *            true if for top-make
		 * @param append
		 *            true if need append arguments with -f batch.mk
		 * @param rtsetupReplacement
		 *            replacement for rtsetup.pl command
		 * @param resolve
		 *            true if need resolve platform variables
		 * @param makeTarget
		 *            the makefile target, used for local MAKE, can be null
		 * @return list of arguments
		 */
		public List<String> getMakeArguments(final boolean top, final boolean append, final String rtsetupReplacement,
				final boolean resolve, final String makeTarget) {
			// select top argument list only if top command is defined
			final List<String> args = (top && TextHelper.safeIsNotEmpty(this.topMakeCommand)) ? this.topMakeArguments
					: this.makeArguments;
			// adjust flags
			boolean batch = append;
			// External TCs never receive -f batch.mk or an added target. Other TCs get the target
			// appended unless it is already among the arguments: target "all" with arguments
			// ["-s"] and append true gives ["-s","-f","batch.mk","all"].
			boolean noTarget = false;
			// check if need make target
			if (node.isExternal()) {
				batch = false;
				noTarget = false;
			} else if (makeTarget == null || args.contains(makeTarget)) {
				noTarget = false;
			} else {
				noTarget = true;
			}
			final List<String> out = new ArrayList<>(args.size() + (batch ? 2 : 0) + ((noTarget) ? 1 : 0));
			for (final Iterator<String> iter = args.iterator(); iter.hasNext();) {
				final String arg = iter.next();
				// rtsetup.pl is matched without regard to case and replaced by the given text.
				// Resolved arguments that expand to nothing are dropped.
				if (rtsetupReplacement != null && arg.equalsIgnoreCase("rtsetup.pl")) { //$NON-NLS-1$
					out.add(rtsetupReplacement);
				} else if (resolve) {
					final String argres = this.node.platformVarReplacer.replace(arg, false);
					if (argres != null && argres.trim().length() > 0) {
						out.add(argres);
					}
				} else {
					out.add(arg);
				}
			}
			// append temporary standard make file
			if (batch) {
				out.add("-f"); //$NON-NLS-1$
				out.add("batch.mk"); //$NON-NLS-1$
			}
			// add target
			if (noTarget) {
				out.add(makeTarget);
			}
			return out;
		} // end getMakeArguments

		public List<String> getCleanArguments(final boolean resolve) {
			if (!resolve) {
				// Unresolved clean arguments are returned as a read-only view.
				return Collections.unmodifiableList(this.cleanArguments);
			}
			final List<String> out = new ArrayList<>(this.cleanArguments.size());
			for (final Iterator<String> iter = this.cleanArguments.iterator(); iter.hasNext();) {
				final String arg = iter.next();
				final String argres = this.node.platformVarReplacer.replace(arg, false);
				if (argres != null && argres.trim().length() > 0) {
					out.add(argres);
				}
			}
			return out;
		}

		public static String argumentsToString(final List<String> args) {
			// Joins with single spaces; arguments containing spaces are not quoted here.
			final StringJoiner out = new StringJoiner(" "); //$NON-NLS-1$
			for (final String s : args) {
				out.add(s);
			}
			return out.toString();
		}

		/**
		 * Get arguments for MAKE command, replaces rtsetup.pl with @rtsetup command replacement. If append batch file flag is
		 * true add -f batch.mk at the end of the list.
		 *
		 * @param top
		 *            true if for top-make
		 * @param append
		 *            true if need append arguments with -f batch.mk
		 * @param rtsetupReplacement
		 *            replacement for rtsetup.pl command
		 * @param resolve
		 *            true if need resolve platform variables
		 * @param makeTarget
		 *            the makefile target, used for local MAKE, can be null
		 * @return arguments string
		 */
		public String getMakeArgumentsString(final boolean top, final boolean append, final String rtsetupReplacement,
				final boolean resolve, final String makeTarget) {
			return argumentsToString(getMakeArguments(top, append, rtsetupReplacement, resolve, makeTarget));
		}

		/**
		 * Get value of the flag, which is followed by value. For example -e 7, where flag is -e and value is 7.
		 *
		 * @param flag
		 *            name of the flag
		 * @return value of the flag, or null if no value follows flag
		 */
		public String getMakeArgument(final String flag) {
			boolean go = false;
			// Returns the token right after the first occurrence of the flag. A flag given as the
			// last token, or not given, yields null.
			for (final String s : this.makeArguments) {
				if (s.equals(flag)) {
					go = true;
				} else if (go) {
					return s;
				}
			}
			return null;
		}

		/**
		 * Print build commands to message list.
		 *
		 * @param msg
		 *            messages list
		 */
		public void printMakeCommands(final MessageList msg) {
			// External TCs report their folder and resolved top make command. Other TCs report the
			// build folder and both the batch command (with -f batch.mk and target all) and the
			// local make command.
			if (this.node.isExternal()) {
				final String make = getMakeCommand(true, null, true);
				if (getNodeTargetDir(this.node) != null) {
					msg.formatInfo("Run make in folder:  %s", getNodeTargetDir(this.node)); //$NON-NLS-1$
				} else {
					msg.formatInfo("Run make in folder:  Build folder is not specified for ExternalLibrary TC"); //$NON-NLS-1$
				}
				if (make == null) {
					msg.formatInfo(
							"Make command:  is not specified for ExternalLibrary TC, libraries must be precompiled"); //$NON-NLS-1$
				} else {
					msg.formatInfo("Make command:  %s %s", make, getMakeArgumentsString(true, false, null, true, null)); //$NON-NLS-1$
				}
			} else {
				// computed data
				if (getNodeTargetDir(this.node) != null) {
					// only TC's need a build folder
					msg.formatInfo("Run make in folder:  %s", getNodeBuildDir(this.node)); //$NON-NLS-1$
				}
				// - batch command
				msg.formatInfo("Batch make command:  %s %s", //$NON-NLS-1$
						getMakeCommand(true, this.node.task.getEnv().getRTPerlVariable(), true),
						getMakeArgumentsString(true, true, this.node.task.getEnv().getRTSetupVariable(), true, "all")); //$NON-NLS-1$
				// - top command
				msg.formatInfo("Local make command:  %s %s", //$NON-NLS-1$
						getMakeCommand(true, this.node.task.getEnv().getRTPerlVariable(), true),
						getMakeArgumentsString(true, false, this.node.task.getEnv().getRTSetupVariable(), true, null));
			}
		}

	}
}
