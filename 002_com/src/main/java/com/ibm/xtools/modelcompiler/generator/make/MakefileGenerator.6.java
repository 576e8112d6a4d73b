package com.ibm.xtools.modelcompiler.generator.make;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppTargetLocationExtention;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.emf.common.util.URI;

public class MakefileGenerator extends MakefileWriter {

	public final Path outputLocation;
	MessageList messages;
	public final Options options;
	protected boolean batchMode = false;
	final Map<String, String> targetRTSMacroSettings;
	final Env env;

	/**
	 * Nested class for configuration worker files of our output makefiles
	 */
	public final class MakefileNode {
		public final Node node;
		public final ConfigData config;

		public final String targetProjectName;

		public final Path buildDir;
		
		public boolean objsListFromFile = false;

		abstract class File {
			public String fileName = ""; //$NON-NLS-1$

			public void writeFileName(Writer stream) throws IOException {
				stream.write(fileName);
			}

			public void generateMakeCommands(Writer stream) throws IOException {
			}
		}

		abstract class FileTarget extends File {
			List<FileObject> objects = new ArrayList<>();
			Set<FileModel> models = new LinkedHashSet<>();
			public FileUnitCppH fileUnitCppH = null;

			public void writeCleanSourceRule(Writer stream) throws IOException {
				if (!options.MakeDrivenTransformations) {
					return;
				}

				MakefileGenerator.writeNewline(stream);
				writeMakeId(stream);
				stream.write("clean_sources"); //$NON-NLS-1$
				stream.write(" :"); //$NON-NLS-1$
				MakefileGenerator.writeNewline(stream);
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

				writeCleanObjects(stream, "$(OBJ_EXT)");

				if (useCompilationDepFiles()) {
					writeCleanObjects(stream, "$(DEP_EXT)");
				}
			}

			public void writeCleanObjects(Writer stream, String extension) throws IOException {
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
				if (!options.MakeDrivenTransformations || !options.JointRules) {
					if (batchMode) {
						writeLogRule(stream);
					}

					return;
				}

				MakefileGenerator.writeNewline(stream);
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

		class FileExecutable extends FileTarget {
			public final List<String> linkOrder;

			public FileExecutable() {
				super();

				linkOrder = getLinkOrder();
			}

			protected List<String> getLinkOrder() {
				Map<String, Integer> defaultLinkOrderMap = new HashMap<>();

				String defaultLinkOrder = "$(USER_LDFLAGS) $(ALL_OBJS_LIST) $(USER_OBJS_LIST) $(UNIT_LIBS) $(USER_LIBS)"; //$NON-NLS-1$

				parseLinkOrder(defaultLinkOrder, defaultLinkOrderMap);

				String localOrder = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.LinkOrder", null); //$NON-NLS-1$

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

			@SuppressWarnings("synthetic-access")
			void parseLinkOrder(String linkOrder, Map<String, Integer> orderMap) {
				Matcher matcher = UnitMacros.LINK_VAR_REFERENCE.matcher(linkOrder);

				if (!matcher.find()) {
					messages.formatWarning(NLS.bind(CppTransformNLS.WrongLinkOrderArgument,
							new Object[] { node.getTransformConfigName(), linkOrder,
									"$(USER_LDFLAGS) $(ALL_OBJS_LIST) $(USER_OBJS_LIST) $(UNIT_LIBS) $(USER_LIBS)" //$NON-NLS-1$
							}));
					return;
				}

				String name = null;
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

				writeIdMacro(stream, "LD", node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.LinkCommand", //$NON-NLS-1$
						"$(LD)"));
				writeIdMacro(stream, "LDFLAGS", null,
						getNonBlankLines("com.ibm.xtools.umldt.rt.transform.cpp.LinkArguments"), null); //$NON-NLS-1$
				writeIdMacroStart(stream, "LIBS");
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
				writeIdMacroStart(stream, "USER_OBJS_LIST");
				writeIdMacroRef(stream, "USER_OBJS");

				MakefileGenerator.writeNewline(stream);
			}

			public void writeLinkData(Writer stream) throws IOException {
				MakefileGenerator
						.writeCommentNL(
								stream,
								"The contents of this file change when options that affect executables are updated"); //$NON-NLS-1$

				String saveId = node.getMakeId();
				node.setMakeId("unit"); //$NON-NLS-1$
				writeMacrosLink(stream);
				node.setMakeId(saveId);
			}

			public void writeMacrosPurifyQuantify(Writer stream) throws IOException {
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

				if (node.isEnvironment(CppEnvironment.TargetRTS)) {
					MakefileGenerator.writeMacroRef(stream, "LD_HEAD");
					MakefileGenerator.writeSpace(stream);
				} else {
					stream.write("$(EXEOUT_OPT) $(EXEOUT_TAG)$(LD_OUT) $(LIBSETLDFLAGS) "); //$NON-NLS-1$
				}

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
				String outPath = updatePathString(buildDir.toString(),2);
				stream.write(outPath);
				stream.write("/");
				stream.write(fileName);
			}

			@Override
			public void generateMacroDefinitions(Writer stream) throws IOException {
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
				super.generateMakeCommands(stream);

				writePurifyQuantifyTargets(stream);
				writeLinkRules(stream);
				writeObjectRules(stream);
				writeSourceRules(stream);
			}

			@Override
			public void generateCleanRule(Writer stream) throws IOException {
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
					specificStream = create(buildDir, ".ld.dat");
					writeLinkData(specificStream);
				} finally {
					close(specificStream);
				}
			}
		}

	}

}
