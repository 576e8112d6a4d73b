package com.ibm.xtools.modelcompiler.generator.make;

import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.FileSystemUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.ISourceDepCollector;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.SourceDependency;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CppTransformNLS;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppTargetLocationExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.FileGenerationExtension;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class MakefileGenerator extends MakefileWriter {

	public final Options options;

	MakefileNode topMakefile;
	
	public final CPPGenerator generator;
	public final Path outputLocation;
	Map<EObject, Set<Path>> headersCache = new HashMap<EObject, Set<Path>>();
	ISourceDepCollector depCollector;
	protected boolean batchMode = false;
	/****
	 * Build subfolders that hold object files, collected over all makefile nodes.
	 ****/
	Set<Path> allObjectSubFolders = new LinkedHashSet<Path>();
	/****
	 * RT settings by macro name, e.g. AR_CMD and AR_HEAD.
	 ****/
	final Map<String, String> targetRTSMacroSettings;

	public final class MakefileNode {
		public final Node node;
		/** Folder to generate into */
		public final Path targetDir;
		/** Folder where the output files are generated */
		public final Path buildDir;
		public final String targetProjectName;
		public final FileTarget buildTarget;
		public boolean top = false;
		public final boolean compileDataClassesIndividually;

		abstract class File {
			public String fileName = "";

			public void writeFileName(Writer writer) throws IOException {
				writer.write(fileName);
			}
			
			public void generateMakeCommands(Writer writer) throws IOException {
			}
		}

		abstract class FileSource extends File {
			public FileSource() {
			}
		}

		class FileObject extends File {
			public final FileGeneratedCppH source;

			public FileObject(FileGeneratedCppH source, String fileName) {
				this.source = source;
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
				if (!compileDataClassesIndividually && source.isDataClass) {
					return true;
				}
				return false;
			}

			public void generateMakeCommands(Writer writer) throws IOException {
				writeNewline(writer);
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
						allArtIncludes = collectAllArtIncludes(node, !isUnit());
					} else {
						allArtIncludes = Collections.emptySet();
					}
				}
				return allArtIncludes;
			}

			public String getFromTop2Source() {
				if (fromTop2Source == null) {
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
								allIncludes.addAll(getAllIncludes(dep.target,new HashSet<EObject>()));
							}
						}
					} // if (dep.isIncludeInBody()) {
				}

				List<Node> suppliers = MakefileNode.this.node.getAllSuppliers();
				for (int i = suppliers.size() - 2; i >= 0; i-- ) {
					Node supplier = suppliers.get(i);
					header = supplier.getSource();
					if (header != null && ! supplier.isExternal()) {
						allIncludes.add(Paths.get(
								getOutputLocation(node, header),
								header.getFullyQualifiedName() + "." + header.getHeaderExtension()));
					}
				}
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

				headersCache.put(eObject, includes);
				return includes;
			}

			public void writeFileDepCppH(Writer writer) throws IOException {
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
				if (cppExtension != null) {
					writer.write(fileName);
					writer.write(cppExtension);
				}
			}

		}

		class FileLibrary extends FileTarget {

			public FileLibrary() {
				super();
			}

			public void writeFileName(Writer writer) throws IOException {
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
				if (!options.ContextSensitiveBuilds || batchMode) {
					writeCleanTarget(writer);
				}
				writeCleanObjects(writer);
			}

			@Override
			public void generateTargetBuildData() throws IOException {
				Writer buildinfowriter = null;
				try {
					buildinfowriter = MakefileGenerator.this.create(buildDir, ".ar.dat");
					writeArchiveData(buildinfowriter);
				} finally {
					MakefileGenerator.this.close(buildinfowriter);
				}
			}
		}		
	}

}
