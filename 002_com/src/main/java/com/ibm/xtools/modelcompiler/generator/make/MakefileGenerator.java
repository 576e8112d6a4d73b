package com.ibm.xtools.modelcompiler.generator.make;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.hcl.xtools.transform.tcjs.api.IProjectDescriptor;
import com.hcl.xtools.transform.tcjs.api.ProjectDescriptorWriter;
import com.hcl.xtools.transform.tcjs.impl.ProjectDescriptor;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;
import com.ibm.xtools.modelcompiler.core.tc.impl.XMLConverter;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.ISourceDepCollector;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.SourcesDeps;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.MakeNLS;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Generator of makefiles.
 */
public class MakefileGenerator extends MakefileWriter {
	public static final String SEPARATOR = "##############################################################"; //$NON-NLS-1$

	public static final String Makefile_BatchName = "batch.mk"; 	// build all DLLs/EXEs //$NON-NLS-1$
	public static final String ArtMakefile_BatchName = "art.mk"; 	// build ART prerequisites //$NON-NLS-1$

	public static final String Makefile_Makefile = "Makefile"; //$NON-NLS-1$
	public static final String Makefile_Extension = ".mk"; //$NON-NLS-1$

	public static final String cc_dat = ".cc.dat"; // base name of *.cc.dat //$NON-NLS-1$
	public static final String ld_dat = ".ld.dat"; // base name of *.ld.dat //$NON-NLS-1$
	public static final String ar_dat = ".ar.dat"; // base name of *.ar.dat //$NON-NLS-1$

	public static final String olist = ".olist"; //$NON-NLS-1$ // object file list

	public static final String generatedPrefix = ".generated."; 	// general prefix for temp dat files //$NON-NLS-1$
	public static final String tmpPostfix = "tmp"; 					// general postfix for temp files //$NON-NLS-1$
	public static final String tmpExtension = ".tmp"; //$NON-NLS-1$
	public static final String perlExtension = ".pl"; //$NON-NLS-1$
	public static final String exeExtension = ".exe"; //$NON-NLS-1$
	public static final String jsExtension = ".js"; //$NON-NLS-1$

	public static final String objExtension = "$(OBJ_EXT)"; //$NON-NLS-1$
	public static final String depExtension = "$(DEP_EXT)"; //$NON-NLS-1$

	// Initial build targets
	public static final String target_all = "all";						// Top level build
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

	public static final String defaultLinkOrderRef = "$defaultLinkOrder"; //$NON-NLS-1$
	public static final String defaultMakeCommand = "$defaultMakeCommand"; //$NON-NLS-1$

	public static final Pattern DefaultMake = Pattern.compile("\\" + defaultMakeCommand + "\\b"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final Pattern VarDefPattern = Pattern.compile("^\\s*([\\w]+)\\s*=(.*)"); //$NON-NLS-1$
	public static final Pattern ConfigPattern = Pattern.compile("([^\\s\\.]+)([ST])\\.(\\S+)"); //$NON-NLS-1$

	public static final String[] targetRTSMacros_Scan = {"EXEC_EXT", "LIB_PFX", "LIB_EXT", "CPP_EXT", "OBJ_EXT", "DEP_EXT", "SHLIB_PFX", "SHLIB_EXT"}; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$
	public static final String[] targetRTSMacros_Evaluate = {"CC", "DEBUG_TAG", "DEPEND_TAG", "DEFINE_TAG", "INCLUDE_TAG", "LIBSETCCEXTRA", "LIBSETCCFLAGS", "OBJECT_OPT", "OBJOUT_OPT", "OBJOUT_TAG", "SHLIBCCFLAGS", "TARGETCCFLAGS"}; //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$//$NON-NLS-10$//$NON-NLS-11$//$NON-NLS-12$
	public static final Pattern OTECompileCommand = Pattern.compile("^\\s*rtistcc\\s+-OTEPROJECT='(.+)'\\s+(.*)"); //$NON-NLS-1$

	public final CPPGenerator generator;
	public final Path outputLocation;
	protected Path root = null; // local root
	protected Path RSA_RT_HOME = null;
	protected Path RSA_RT_TOOLS = null;
	
	MessageList messages;
	IPlatformURIResolver resolver;
	Map<EObject, Set<Path>> headersCache = new HashMap<EObject, Set<Path>>();
	ISourceDepCollector depCollector;

	final int index = 0;

	public final Options options;
	MakefileNode topMakefile;
	protected boolean batchMode = false;
	Map<Node, MakefileNode> node2Makefile = new HashMap<Node, MakefileNode>();
	Set<MakefileNode> artMakefileNodes = new HashSet<MakefileNode>();
	Set<Node> allExternalTargets = new LinkedHashSet<Node>();
	Set<Path> allObjectSubFolders = new LinkedHashSet<Path>();

	Map<Resource, MakefileNode.FileModel> resource2FileModel = new HashMap<Resource, MakefileNode.FileModel>();

	final Map<String, String> targetRTSMacroSettings;
	final VarReplacer platformVarReplacer;
	final Env env;	// Provide access to environment variables

	private String buildConfig;	
	private String buildVariant;
	protected static Set<String> makeOptionsWithLiteralArguments = new LinkedHashSet<String>(Arrays.asList("-f", "-C", "-I", "-o", "-W")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	public static boolean isCleanTarget(String target) {
		return target_clean.equals(target) || target_clean_local.equals(target) || target_clean_all.equals(target);
	}

	public static boolean isBuildTarget(String target) {
		return target_all.equals(target) ||  target_local_build.equals(target) || target_local_compile.equals(target);
	}

	public MakefileGenerator(ICPPGenerator generator) {
		this.generator = (CPPGenerator) generator;
		this.env = generator.getModelLoader().getEnv();
		this.outputLocation = this.generator.getOutputLocation();
		this.messages = generator.getMessageList();	
		this.resolver = generator.getModelLoader().getPlatformURIResolver();
		this.depCollector = this.generator.getSourceDepCollector();
		if (depCollector == null) {
			this.depCollector = SourcesDeps.collect(generator);
		}
		
		buildConfig = (String)generator.getOption(ICPPGenerator.Option.BUILD_CONFIG);
		buildVariant = (String)generator.getOption(ICPPGenerator.Option.BUILD_VARIANT_SCRIPT);

		Node topNode = this.generator.getTopNode(index);
		platformVarReplacer = new VarReplacer(topNode.task.getEnv());
		
		options = new Options(topNode, generator);
		topMakefile = createMakefileNode(topNode);
		if (topMakefile != null) {
			topMakefile.setTop(true);

			targetRTSMacroSettings = scanTargetRTSMacroSettings(topMakefile.node,messages);
			addTargetRTSMacros(platformVarReplacer,targetRTSMacroSettings,targetRTSMacros_Scan);
		} else {
			targetRTSMacroSettings = new LinkedHashMap<String, String>();
		}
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
		if (root == null) {
			root = generator.copyMapFile(topMakefile.buildDir);
		}
		return root;
	}

	public static Path getNodeTargetDir(Node node) {
		return node.getTargetContainer();
	}

	public static Path getNodeBuildDir(Node node) {
		Path result = getNodeTargetDir(node);
		result = result.resolve(node.targetConfigurationName);
		return result;
	}

	/**
	 * @return target name
	 */
	public static String getNodeTargetName(Node node) {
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
		VarReplacer replacer = new VarReplacer(node.task.getEnv());
		Map<String, String> macroSettings = scanTargetRTSMacroSettings(node,messages);
		MakefileGenerator.addTargetRTSMacros(replacer, macroSettings, targetRTSMacros_Scan);
	
		return replacer;
	}

	private void generateMakeIds() {
		List<Node> orderedNodes = generator.getOrderedNodes(index);
		AtomicInteger counter = new AtomicInteger(orderedNodes.size() - 1);

		generator.getOrderedNodes().forEach(node -> {
			node.setMakeId(Integer.toString(counter.getAndDecrement(), 36));
		});
	}

	private MakefileNode createMakefileNode(Node node) {
		if (node.task == XMLConverter.RTComponent) {
			return null;
		}

		if (node.isExternal()) {
			return null; // external model does not need makefile
		}

		if (getNodeTargetDir(node) == null) {
			messages.formatError("Cannot generate makefiles for '%s' because Workspace output path is not specified", //$NON-NLS-1$
					node.getNameForLog(generator));
			return null;
		}
		MakefileNode makefileNode = node2Makefile.get(node);
		if (makefileNode == null) {
			makefileNode = new MakefileNode(node);
			node2Makefile.put(node, makefileNode);

			for (Node prereq : node.getPrerequisites()) {
				if (prereq.isExternal()) {
					if (prereq.isArtTC()) {
						MakefileNode artMakefile = new MakefileNode(node);
						artMakefile.setArtNode(prereq);
						artMakefileNodes.add(artMakefile);
					}
					ConfigData config = prereq.getConfigData();
					if (config != null && config.hasBuildOrCleanCommand()) {
						makefileNode.externalTargets.add(prereq);
						allExternalTargets.add(prereq);
					}
				} else {
					MakefileNode prereqMakefileNode = createMakefileNode(prereq);
					makefileNode.addPrerequisite(prereqMakefileNode);
				}
			}
		}
		return makefileNode;
	}

	public void generate() throws IOException {
		if (!options.validate(messages)) {
			return;
		}

		if (topMakefile == null) {
			return;
		}
		generateBatchMakefile();
		generateMakefiles();

        for (Path path : allObjectSubFolders) {
        	Files.createDirectories(path);
        }
	}

	public void generateCDTProjectInfo(Path cdtProjectInfoFile) throws IOException {
	    if (topMakefile == null) {
			return;
		}
        
        if (!cdtProjectInfoFile.isAbsolute()) {
        	cdtProjectInfoFile = env.getCWD().resolve(cdtProjectInfoFile).normalize();
        }
        Path folder = cdtProjectInfoFile.getParent();
		
		boolean codanSupport = false;
		if (options.GenStdIncludePaths) {
			if (topMakefile.node.getConfigData().makeType == MakeType.GNU_make)	{
				codanSupport = true;

				messages.formatInfo("CDT GCC Built-in Compiler Settings provider will be applied to generated target projects for Code Analysis support");
				evaluateTargetRTSMacroSettings(folder);
				addTargetRTSMacros(platformVarReplacer,targetRTSMacroSettings,targetRTSMacros_Evaluate);
			} else {
				messages.formatWarning("Additional information for Code Analysis can be generated only for GNU_make type");
			}
		}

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
					cdtProject.set(IProjectDescriptor.EProperties.makeCommand,VarReplacer.normalize(configData.getMakeCommand(true, rtperl, false),false));
					cdtProject.set(IProjectDescriptor.EProperties.makeFlags,VarReplacer.normalize(configData.getMakeArgumentsString(true, false, "\"${rtsetup}\"", false, null),false));
					cdtProject.set(IProjectDescriptor.EProperties.configNames,Arrays.asList(node.getNameForLog(generator)));
					cdtProject.set(IProjectDescriptor.EProperties.location,node.task.getOutputURI().toFileString());
					
					List<String> includePaths = new ArrayList<String>();
					Set<String> resolvedIncludePaths = new LinkedHashSet<String>();
					addIncludePath(topMakefile.config.rtsHome + "/config/" + topMakefile.config.targetConfiguration,includePaths,resolvedIncludePaths);// TargetConfiguration dir //$NON-NLS-1$
					addIncludePath(topMakefile.config.rtsHome + "/libset/" + topMakefile.config.libset,includePaths,resolvedIncludePaths); //$NON-NLS-1$
					addIncludePath(topMakefile.config.rtsHome + "/target/" + topMakefile.config.platform + topMakefile.config.threaded,includePaths,resolvedIncludePaths); //$NON-NLS-1$
					addIncludePath(topMakefile.config.rtsHome + "/include",includePaths,resolvedIncludePaths); // main RTS include //$NON-NLS-1$
					if (codanSupport) {
						String compileCommand = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand", "$(CC)") + " $(LIBSETCCFLAGS) $(TARGETCCFLAGS) " + node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.CompileArguments", ""); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
						compileCommand = platformVarReplacer.replace(compileCommand,false).trim();
						cdtProject.set(IProjectDescriptor.EProperties.compileCommandWithArgs,compileCommand);
					}
					
					for (Path path : makefileNode.getTCIncludePaths()) {
				        includePaths.add(topMakefile.updatePathString(path.toString()));
					}
					List<String> referencedProjects = new ArrayList<String>();
					try {
						IPlatformURIResolver resolver = generator.getModelLoader().getPlatformURIResolver();
						URI uri = resolver.deresolve(node.getTask().getId());
						if (uri.isPlatformResource()) {
							referencedProjects.add(URI.decode(uri.segment(1)));
						}
					} catch (Exception e) {
						// can not get project name from URI
					}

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
		
		Path targetRTSHome = Paths.get(node.platformVarReplacer.replace(configData.rtsHome));
		Map<String,String> targetRTSMacroSettings = new LinkedHashMap<String,String>();
		for (Path mkFile : new Path[] {
				targetRTSHome.resolve("libset").resolve("default.mk"), 
				targetRTSHome.resolve("libset").resolve(configData.libset).resolve("libset.mk"), 
				targetRTSHome.resolve("target").resolve(configData.platform + configData.threaded).resolve("target.mk"), 
				targetRTSHome.resolve("config").resolve(configData.targetConfiguration).resolve("config.mk")
			}) { 

			try {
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

		Path tslMakefileName = folder.resolve(".tsl.mk"); //$NON-NLS-1$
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
			proc.waitFor(10,TimeUnit.SECONDS);
			if (proc.exitValue() != 0) {
				messages.formatWarning("Failed computing TargetRTS standard settings: Execution failed: make -f " + tslMakefileName + " print_settings"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		} catch (Throwable e) {
			messages.formatWarning("Failed computing TargetRTS standard settings: Can not execute make -f " + tslMakefileName + " print_settings"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}

		readTargetRTSMacros(new InputStreamReader(proc.getInputStream()),targetRTSMacroSettings,messages);
	}
}
