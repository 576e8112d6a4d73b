package com.ibm.xtools.modelcompiler.generator.make;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.ibm.xtools.modelcompiler.common.utils.FileSystemUtils;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.MakeNLS;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class MakefileGenerator extends MakefileWriter {
	
	
	protected Path RSA_RT_HOME = null;
	protected Path RSA_RT_TOOLS = null;
	
	public final CPPGenerator generator; 
	public final Options options;

	public final Path outputLocation;
	final VarReplacer platformVarReplacer;
	final Env env;

	MakefileNode topMakefile;
	MessageList messages;
	
	Map<Node, MakefileNode> node2Makefile = new HashMap<Node, MakefileNode>();
	
	
	/**
	 * STARTS ALL THE RULES WRITING
	 */
	
	public void writeCleanRules(Writer out, boolean cleanExternal) throws IOException {
		// Clean Target
		writeRuleStart(out, "clean"); 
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
		if(workspaceLoc != null && !workspaceLoc.isBlank()) {
			writeMacro(out, "workspace_loc", topMakefile.updatePathString(workspaceLoc));
		}
	}
	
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
		writeMacroPath(out, Env.getModelCompilerPath(), RSA_RT_TOOLS, "RSA_RT_TOOLS");
		
		writeNewline(out);
		
		writeMacroStart(out, "JAVA");
		topMakefile.writePath(out, Paths.get(System.getProperty("java.home"), "bin/java"), 1);
		writeNewline(out);
		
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

		writeMacro(out, "RTS_HOME", platformVarReplacer.replace(topMakefile.config.rtsHome));
		writeMacro(out, "PLATFORM", topMakefile.config.platform);
		writeMacro(out, "THREADED", topMakefile.config.threaded);
		writeMacro(out, "LIBRARY_SET", topMakefile.config.libset);

		
		writeNewline(out);
		
		String relativePath = null;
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
		 generator.addMakefile(path);
	}
	         
    public void checkForSourceFileAndAddPath(Path tcFilePath, Set<Path> result) {
    	Path project = tcFilePath.getParent();
    	
    	final Queue<java.io.File> folders = new ArrayDeque<>();
    	folders.add(project.toFile());
    	while ( !folders.isEmpty() ) {
    		java.io.File folder = folders.poll();
    		for (java.io.File f : folder.listFiles()) {
    			if (f.getName().endsWith(".h")) {
    				result.add(folder.toPath());
    				break;
    			}
    		}
    	}
    
    }
    
    public final Writer create(Path dir, String fileName) throws IOException {    	
    	return create(dir.resolve(fileName), generator.getWriteMode());
    }
    
    // collects the include paths of the art suppliers, skipping the last supplier
	protected Set<Path> collectAllArtIncludes(Node currentNode, boolean addToTop) {
		Set<Path> artIncludesPaths = new LinkedHashSet<>();
		List<Node> allSuppliers = currentNode.getAllSuppliers();
		
		int size = allSuppliers.size();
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
			artIncludes.addAll(ArtModelCompilerUtil.getAllIncludes(tprop.toString(), artNode.getSources()));
		return artIncludes;
	}         
	
	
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
		
			final String buildInformation = (String) generator.getOption(ICPPGenerator.Option.MAKEFILE_BUILD_INFO_RULES);
			if (buildInformation != null) {
				GenBuildInfo = true;
			} else {
				GenBuildInfo = false;
			}
			
			GenStdIncludePaths = env.isCodanSupportEnabled() || (Boolean) generator.getOption(ICPPGenerator.Option.GENERATE_STD_INCLUDE_PATHS);
		}
		
		

		public boolean validate(MessageList messages) {
			boolean ok = true;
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
			return (Env.IS_WIN) ? true : false;
		}
		
		
		
	}
	
	
	
	public final class MakefileNode {

		public final Node node;
		public final ConfigData config;
		
		public final Path targetDir;
		public final String targetProjectName;
		public final String buildInfoName;
		
		public final Path buildDir;
		public final String outputRelPathString;
		
		protected String rootRelPathString = null;
		protected String topTCRelPathString = null;
		
		public final Path tcFilePath;
		public final Set<Path> includePaths;
		
		protected DepExtractor depExtractor;
		
		protected String fromTop2BuildDir = null;


		

		
		public final List<MakefileNode> prerequisites = new ArrayList<MakefileNode>();

		
		public final FileTarget buildTarget;
		
		public boolean top = false;
		public boolean first = false;
		
		public final boolean compileDataClassesIndividually;
		public boolean objsListFromFile = false;
		
		Set<Node> externalTargets = new LinkedHashSet<Node>();
		
		
		protected List<String> getNonBlankLines(String propertyId) {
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
		
		
		public MakefileNode(Node node) {
			this.node = node;
			config = node.getConfigData();
			
			targetDir = getNodeTargetDir(node);
			
			targetProjectName = targetDir.getFileName().toString();
			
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
			return filePath.toString().replaceAll(" ", "_");
		}
	
		private FileTarget createBuildTarget() {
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
			
			for (Node prerequisiteNode : node.getAllSuppliers()) {
				if (prerequisiteNode.isArtTC()) {
					includePaths.add(prerequisiteNode.getTargetProject()); 
	        		checkForSourceFileAndAddPath(prerequisiteNode.getTask().getTCJSPath(), includePaths);
				} else if (!prerequisiteNode.isExternal()) {
					targetPath = getNodeTargetDir(prerequisiteNode);
					Path prerequisiteBuildDir = targetPath;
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


		static final int doNothing = 0;
		static final int quoteSpaces = 1;
		static final int backslashSpaces = 2;
		static final int underlineSpace = 3;
	}
}
