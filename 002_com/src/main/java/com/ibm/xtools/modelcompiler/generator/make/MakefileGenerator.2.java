package com.ibm.xtools.modelcompiler.generator.make;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.ibm.xtools.modelcompiler.common.utils.FileSystemUtils;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.MakeNLS;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakefileGenerator extends MakefileWriter {

	/*
	 * Var Name = Var value
	 */
	public static final Pattern VarDefPattern = Pattern.compile("^\\s*([\\w]+)\\s*=(.*)"); //$NON-NLS-1$

	public final CPPGenerator generator;

	public final Options options;
	
	MessageList messages;
	
	protected boolean batchMode = false;

	MakefileNode topMakefile;
	Map<Node,MakefileNode> node2Makefile = new HashMap<>();
	Set<MakefileNode> artMakefileNodes = new HashSet<>();
	Set<Node> allExternalTargets = new LinkedHashSet<>();
	
	final Map<String,String> targetRTSMacroSettings;
	final VarReplacer platformVarReplacer;
	
	/**
	 * Reads Make Makefile standard macro settings from the given reader.
	 * <p>
	 * Close the given reader.
	 * @param reader  reader to read macro settings definitions from.
	 * @param targetRTSMacroSettings  the map to receive read standard macro settings.
	 * @param messages
	 */
	public static void readTargetRTSMacros(Reader reader, Map<String, String> targetRTSMacroSettings, MessageList messages) {
		try (BufferedReader br = new BufferedReader(reader)) {
			String line = null;
			while ((line = br.readLine()) != null) {
				Matcher matcher = VarDefPattern.matcher(line);
				if (matcher.matches()) {
					targetRTSMacroSettings.put(matcher.group(1), matcher.group(2).trim());
				}
			}
		} catch(Throwable t) {
			messages.formatWarning("Failed reading TargetRTS standard macro settings from %s", reader.toString()); //$NON-NLS-1$
		}
	}
	
	public static void addTargetRTSMacros(VarReplacer replacer, Map<String, String> targetRTSMacroSettings, String[] macroNames) {
		for (String varName : macroNames) {
			if (targetRTSMacroSettings.containsKey(varName)) {
				replacer.map(varName, targetRTSMacroSettings.get(varName));
			}
		}
	}

	protected static Set<String> makeOptionsWithLiteralArguments = 
			new LinkedHashSet<> (Arrays.asList("-f", //$NON-NLS-1$
												"-C", //$NON-NLS-1$
												"-I", //$NON-NLS-1$
												"-o", //$NON-NLS-1$
												"-W")); //$NON-NLS-1$
	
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
		if (configData.makeType != MakeType.GNU_make) {
			messages.formatWarning("Additional information for Code Analysis can be generated only for GNU_make type"); //$NON-NLS-1$
			return null;
		}
		messages.formatInfo("Computing standard compiler include paths for Code Analysis support in target projects..."); //$NON-NLS-1$
		
		String filename = mainNode.getTransformConfigName(); 
		if (filename == null || filename.trim().isEmpty()) {
			filename = "top"; //$NON-NLS-1$
		} else {
			filename = filename.replaceAll(" ", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		/*
		 * Generate an empty CPP file: empty.cpp
		 */
		String emptyFileName = metadataPath.resolve("empty.cpp").toString(); //$NON-NLS-1$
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
			arguments.add("PATHS_FILE=" + pathsFileName); //$NON-NLS-1$
			ProcessBuilder builder = new ProcessBuilder(arguments);
			Process process = builder.start();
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
				if (line.contains("#include <...> search starts here:")) { //$NON-NLS-1$
					
					/*
					 * Read inclusion folders
					 */
					while ((line = br.readLine()) != null) {
						if (line.contains("End of search list")) { //$NON-NLS-1$
							keepReading = false;
							break;
						}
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
		try {
			writer = create(topMakefile.buildDir, "batch.mk");  //$NON-NLS-1$
			{
				writeCommentNL(writer, "##############################################################"); //$NON-NLS-1$
				writeCommentNL(writer, MakeNLS.Generated);

				if (options.Inclusive) {
					batchMode = true;
					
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
					
					if (options.MakeDrivenTransformations && options.JointRules) {
						/*
						 * GENERATE_TARGETS
						 */
						writeNewline(writer);
						writeAllGenerateTargets(writer);
					}
					
					writeRuleStart(writer, "all"); //$NON-NLS-1$
					
					if (options.MakeDrivenTransformations && options.FullRule) {
						writeGeneratedTmpFileName(writer);
						writeSpace(writer);
					}
					if (options.MakeDrivenTransformations && options.JointRules) {
						writeMacroRef(writer, "GENERATE_TARGETS"); //$NON-NLS-1$
						writeSpace(writer);
					}
					if (!allExternalTargets.isEmpty()) {
						writer.write("EXTERNAL_TARGETS"); //$NON-NLS-1$ 
						writeSpace(writer);
					}
					// BUILD_TARGETS
					writeMacroRef(writer, "BUILD_TARGETS"); //$NON-NLS-1$
					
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
					
					if (options.MakeDrivenTransformations && options.FullRule) {
						writeFullGenerateRule(writer);
					}
					
					for (Node node : generator.getOrderedNodes(0)) {
						MakefileNode makefileNode = node2Makefile.get(node);
						if (makefileNode != null) {
							makefileNode.generateUnitHeading(writer);
							
							makefileNode.buildTarget.generateMacroDefinitions(writer);
							makefileNode.generateCompilationMakeInsert(writer);
							if (makefileNode.top)
								makefileNode.generateLocalTargets(writer);
							makefileNode.buildTarget.generateMakeCommands(writer);
							
							makefileNode.buildTarget.generateCleanRule(writer);

							writeNewline(writer);
						}
					}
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
						
						if (options.MakeDrivenTransformations) {
							/*
							 * CLEAN_SOURCES_TARGETS
							 */
							writeNewline(writer);
							writeAllCleanTargets(
								writer, "CLEAN_SOURCES_TARGETS", "clean_sources"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						
						writeCleanRules(writer, !allExternalTargets.isEmpty());
					}
					
					batchMode = false;
								
				} else {
					generateRTMacros(writer);

					writeNewline(writer);
					
					writeRTperl(writer, "PERL"); //$NON-NLS-1$ // rtperl and Perl.ProgramName

					// IN
					writeINTool(writer);

					// ECHO
					writeEchoTool(writer);
					
					writeNewline(writer);
					
					writeRule(writer, "all", null); //$NON-NLS-1$ 
					writeRecursiveMakeCalls(writer, "all"); //$NON-NLS-1$
					
					writeRule(writer, "local_build", null); //$NON-NLS-1$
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
			close(writer);
		}
	}
	
	public void generateMakefiles() throws IOException {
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
		
		if (artMakefileNodes != null && !artMakefileNodes.isEmpty()) {
			// Only the first non-null art node generates its makefile
			for (MakefileNode artNode : artMakefileNodes) {
				if (artNode != null) {
					artNode.generateArtMakefile();
					break;
				}
			} 
		}
	}
	

	protected void writeExternalBuildAndCleanCommands(Writer writer, Set<Node> externalTargets) throws IOException {

		writeCommentNL(writer, "##############################################################"); //$NON-NLS-1$
		writeCommentNL(writer, "BUILD and CLEAN for EXTERNAL TCs");
		
		writeRule(writer, "EXTERNAL_TARGETS", null);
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
			isOptionArgument = makeOptionsWithLiteralArguments.contains(arg);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void writeMakeInFolderCommand(Writer writer, 
											ConfigData config, 
											String makeCommand, 
											String pathString,
											boolean clean) throws IOException {
		boolean useCOption = (config.makeType == MakeType.GNU_make) && 
									ConfigData.isMAKE(makeCommand, config.makeType);
		boolean buildFolderSpecifiedInMakeArguments = false;
		if (useCOption && config.node.isExternal()) {
			// For external TCs a build folder given by -C in the make arguments takes precedence
			String buildFolderFromMakeArguments = config.getMakeArgument("-C");
			if (buildFolderFromMakeArguments != null) {
				pathString = buildFolderFromMakeArguments;
				buildFolderSpecifiedInMakeArguments = true;
			}
		}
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
			if (clean && !ConfigData.isMAKE(command, config.makeType)) {
				// Legacy TCs with a non-make command are not cleaned
				return;
			}
		}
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
			Path relFromTop2BuildDir = 
						node.isRelativeTarget() ? 
								FileSystemUtils.makeRelative(topMakefile.buildDir, buildDir)
												: buildDir;
							
			fromTop2BuildDir = topMakefile.updatePathString(relFromTop2BuildDir.toString());
		}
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
}
