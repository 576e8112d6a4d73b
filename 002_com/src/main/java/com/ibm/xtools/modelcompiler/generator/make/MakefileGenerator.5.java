package com.ibm.xtools.modelcompiler.generator.make;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.core.storage.impl.PlatformURIResolver;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.models.cpp.util.FileGenerationExtension;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.emf.ecore.resource.Resource;

public class MakefileGenerator extends MakefileWriter {

	// Matches an OTE compile command; group 1 is the OTE project name
	public static final Pattern OTECompileCommand = Pattern.compile("^\\s*rtistcc\\s+-OTEPROJECT='(.+)'\\s+(.*)");

	public final CPPGenerator generator;

	IPlatformURIResolver resolver;

	public final Options options;

	protected boolean batchMode = false;

	Map<Node, MakefileNode> node2Makefile = new HashMap<>();

	Map<Resource, MakefileNode.FileModel> resource2FileModel = new HashMap<>();

	final Map<String, String> targetRTSMacroSettings;

	public final class MakefileNode {

		public final Node node;

		public final String buildInfoName;

		public final Path buildDir;

		public final Path tcFilePath;

		public final Set<Path> includePaths;
		
		public final FileTarget buildTarget;

		public boolean top = false;

		public boolean first = false;
		
		private List<String> getArtFiles(Path tcjsPath) {
			List<String> updatedArtFilesPath = new ArrayList<>();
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
				writer = MakefileGenerator.this.create(buildDir, ".olist");
				buildTarget.generateOList(writer);
			} finally {
				MakefileGenerator.this.close(writer);
			}
		}

		public void generateCompileData() throws IOException {
			Writer writer = null;
			try {
				writer = MakefileGenerator.this.create(buildDir, ".cc.dat");
				buildTarget.writeCompileData(writer);
			} finally {
				MakefileGenerator.this.close(writer);
			}
		}

		public void generateTargetBuildData() throws IOException {
			buildTarget.generateTargetBuildData();
		}
		
		abstract class File {

			public String fileName = "";

			public void writeFileName(Writer writer) throws IOException {
				writer.write(fileName);
			}

			public void generateMakeCommands(Writer writer) throws IOException {
			}

		}

		abstract class FileTarget extends File {

			List<FileObject> objects = new ArrayList<MakefileNode.FileObject>();

			Set<FileModel> models = new LinkedHashSet<MakefileNode.FileModel>();

			public FileUnitCppH fileUnitCppH = null;

			public FileTarget() {
				fileName = MakefileGenerator
						.getNodeTargetName(MakefileNode.this.node);
				for (Node.FileMapping fileMapping : MakefileNode.this.node
						.getFileMapping()) {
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
				Collections.sort(objects, new Comparator<FileObject>() {
					public int compare(FileObject o1, FileObject o2) {
						return o1.fileName.compareTo(o2.fileName);
					}
				});
			}

			public void writePhonyBuildTargetName(Writer writer)
					throws IOException {
				writeMakeId(writer);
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
				writeIdMacro(writer, "CC", getCompileCommand(node.getStringProperty(
						"com.ibm.xtools.umldt.rt.transform.cpp.CompileCommand", "$(CC)")));
				writeIdMacro(writer, "CCFLAGS",
						node.getStringProperty(
								"com.ibm.xtools.umldt.rt.transform.cpp.CompileArguments",
								null));
				writeIdMacroStart(writer, "INCPATHS");
				writeAllIncludePaths(writer);
				writeNewline(writer);
			}

			public String getCompileCommand(String compileCommand) {
				if (compileCommand != null) {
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
				writeIdMacroStart(writer, "OBJS");
				for (FileObject fileObject : objects) {
					if (fileObject.excludeFromBuild())
						continue;
					writeMacroNewline(writer);
					fileObject.writeFileName(writer);
				}
				writeNewline(writer);

				writeIdMacroStart(writer, "OBJS_LIST");
				if (batchMode && !MakefileNode.this.top) {
					for (FileObject fileObject : objects) {
						if (fileObject.excludeFromBuild())
							continue;
						writeMacroNewline(writer);
						fileObject.writeObjectName(writer);
					}
				} else {
					String objsList = targetRTSMacroSettings.get("ALL_OBJS_LIST");
					if ((objsList != null) && (UnitMacros.ALL_OBJS_LISTFILE_REFERENCE.matcher(objsList).matches())) {
						writeAt(writer);
						writeIdMacroRef(writer, "OBJS_LISTFILE");
					} else {
						writeIdMacroRef(writer, "OBJS");
					}
				}
				writeNewline(writer);

				writeIdMacroStart(writer, "OBJS_LISTFILE");
				if (batchMode && !MakefileNode.this.top) {
					writer.write(getFromTop2BuildDir());
					writeSeparator(writer);
				}
				writer.write(".olist");
				writeNewline(writer);
			}

			public void writeMacroDepfilesAndInclude(Writer writer)
					throws IOException {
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
				writeBuildInfoRedirect(writer);
			}

			public void writeLogRule(Writer writer) throws IOException {

				writeNewline(writer);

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
				if (options.GenBuildInfo) {
					writeBuildInfo(writer);
				}
			}

			public void writeBuildInfoFieldName(Writer writer, String fieldName)
					throws IOException {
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
				if (Env.IS_WIN) {
					writer.write("'");
				} else {
					writer.write("\\'");
				}
			}

			public void writeBuildInfoListSeparator(Writer writer,
					boolean isFirst) throws IOException {
				if (!isFirst) {
					writer.write(",");
					writeBuildInfoRedirect(writer);
					writeEchoCommandStart(writer);
				}
			}

			public <T> void writeBuildInfoList(Writer writer, Collection<T> list)
					throws IOException {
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

				writeBuildInfoTargetTool(writer);
				writeEchoNewline(writer);
			}

			public void writeObjectRules(Writer writer) throws IOException {

				for (FileObject fileObject : objects) {
					if (fileObject.excludeFromBuild())
						continue;
					fileObject.generateMakeCommands(writer);
				}
			}

			public void writeSourceRules(Writer writer) throws IOException {

				if (!MakefileGenerator.this.options.MakeDrivenTransformations || MakefileGenerator.this.options.FullRule)
					return;
				
				// write unit file recipes
				if (fileUnitCppH != null) {
					fileUnitCppH.generateMakeCommands(writer);
				}

				for (FileModel model : models) {
					if (MakefileGenerator.this.options.SeparateRules) {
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

		}
	}
	
}
