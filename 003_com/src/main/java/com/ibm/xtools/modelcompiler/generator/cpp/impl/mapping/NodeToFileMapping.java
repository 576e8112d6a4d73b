/*
 * Builds the C++ workspace resource tree of projects, folders and source files from the ordered
 * nodes of the node mapping, and answers include-path and unit-name queries for those nodes.
 * generate() walks each root's ordered nodes. For each node that is not an RT component and has an
 * output URI, it creates a CPPProject named from that URI, then folders from the URI segments and
 * subdirectory properties, one source file per kept model element, and one unit file. setGenerator
 * must be called before generate, because the generator field is dereferenced without checks
 * throughout generation. Element include paths are cached in includePaths and unit names are
 * cached on the node; collectMapping later reports every file mapping to a collector.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.ibm.xtools.cpp2.model.CPPContainer;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFolder;
import com.ibm.xtools.cpp2.model.CPPNode;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPResource;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPWorkspace;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGeneratorRef;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.models.cpp.mapping.SourceElement;
import com.ibm.xtools.modelcompiler.models.cpp.util.ArtExportFileGenerationExtension;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppModelUtil;
import com.ibm.xtools.modelcompiler.models.cpp.util.CppTargetLocationExtention;
import com.ibm.xtools.modelcompiler.models.cpp.util.FileGenerationExtension;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;

public class NodeToFileMapping implements ICPPGeneratorRef {
	protected final ModelToNodeMapping nodeMapping;
	/**
	 * Filled lazily by getIncludePathFor(EObject) and never cleared, so later property changes do
	 * not affect an element already looked up.
	 */
	protected final Map<EObject, String> includePaths = new LinkedHashMap<EObject, String>();
	protected final MessageList messages;
	/**
	 * Comes from the node mapping; generate adds every project it creates to this workspace's
	 * resources.
	 */
	protected final CPPWorkspace workspace;
	/**
	 * Assigned by setGenerator; the generation methods use it without a null check.
	 */
	protected CPPGenerator generator;

	public NodeToFileMapping(MessageList messages, ModelToNodeMapping mapping) {
		nodeMapping = mapping;
		this.messages = messages;
		workspace = mapping.getWorkspace();
	}

	/**
	 * Roots are processed in index order from 0 to rootCount-1; with zero roots nothing is
	 * created.
	 */
	public void generate() {
		int rootCount = nodeMapping.getRootCount();

		for (int i = 0; i < rootCount; ++i) {
			generate(nodeMapping.getOrderedNodes(i));
		}
	}

	/**
	 * For platform URIs, segment 0 is "resource", so segment 1 is the project:
	 * platform:/resource/MyProj/src gives MyProj. For file URIs the last path element is taken:
	 * file:/tmp/out/MyProj gives MyProj. A null URI or any other scheme gives null, which generate
	 * reports as an error.
	 */
	public static String getProjectName(URI uri) {
		if (uri == null) {
			return null;
		}

		if (uri.isPlatformResource()) {
			String name = URI.decode(uri.segment(1));
			return name;
		}

		if (uri.isFile()) {
			Path path = Paths.get(uri.toFileString());
			return path.getFileName().toString(); // yes this somehow returns only the last segment...
		}

		return null;
	}

	/**
	 * Every qualifying node gets a newly created project; the name is not compared with projects
	 * already in the workspace.
	 */
	protected void generate(List<Node> orderedNodes) {
		EList<CPPResource> resources = workspace.getResources();

		orderedNodes.forEach(node -> {
			if (node.isRTComponent()) {
				return;
			}

			// This must run before the output URI is read, because with EXPORT_ART the URI depends
			// on the target location written here.
			if (generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false)) {
				node.task.setTargetLocation(generator.getOutputLocation().toString());
			}

			URI uri = node.task.getOutputURI();

			// A missing URI is only traced; the node is skipped and gets no project or files.
			if (uri == null) {
				generator.trace("Found empty output URI for task %s", node.task.getId());
				return;
			}

			String projectName = getProjectName(uri);

			if (projectName != null) {
				CPPProject project = CPPFactory.eINSTANCE.createCPPProject();
				project.setName(projectName);
				resources.add(project);

				// Keeps the node's output URI on the project so the real target location can be
				// recovered later.
				CppTargetLocationExtention.setValue(project, uri);
				generate(node, project);
			} else {
				messages.formatError("Cannot determine project name from %s", uri);
			}
		});
	}
	/**
	 * Starts at the project and at the node's target project path, so generate(node, project) must
	 * have set that path first. For platform URIs, each segment after the project name adds a
	 * folder and a path element: platform:/resource/P/gen/cpp gives folders gen/cpp and target
	 * container targetProject/gen/cpp. File URIs add no folders. The target container is stored
	 * before any unit subdirectory folders are added, so it excludes them.
	 */
	protected CPPContainer generateUnitContainer(Node node, CPPProject project) {
		URI uri = node.task.getOutputURI();
		CPPContainer curr = project;
		Path containerPath = node.getTargetProject();

		if (uri.isPlatformResource()) {
			// Skip /ProjectName, then create folders for the remaining segments
			for(int i = 2; i < uri.segmentCount(); ++i) {
				String name = URI.decode(uri.segment(i));

				containerPath = containerPath.resolve(name);
				CPPFolder folder =  CPPFactory.eINSTANCE.createCPPFolder();
				folder.setName(name);
				curr.getResources().add(folder);
				curr = folder;
			}
		}

		node.setTargetContainer(containerPath);

		String subDir = (String) node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitSubdirectory");

		// A null or empty property means no unit subdirectory is added.
		if (subDir != null && subDir.length() > 0) {
			subDir = node.platformVarReplacer.replace(subDir);

			// normalize drops "." and "x/.." parts, so "a/./b/../c" yields only the folders a and
			// c.
			Path subDirPath = Paths.get(subDir).normalize(); 

			node.setCachedProperty("com.ibm.xtools.umldt.rt.transform.c.UnitSubdirectory", subDirPath);

			for (Path segment : subDirPath) {
				String name = segment.toString();
				CPPFolder folder =  CPPFactory.eINSTANCE.createCPPFolder();
				folder.setName(name);
				curr.getResources().add(folder);
				curr = folder;
			}
		}

		return curr;
	}

	/**
	 * File URIs give the parent directory, so generate's resolve(projectName) rebuilds the
	 * original path: file:/tmp/out/MyProj gives /tmp/out, then /tmp/out/MyProj. Null, platform and
	 * other URIs fall back to the generator's output location.
	 */
	private Path getOutputLocation(URI locationURI) {
		Path outputLocation = generator.getOutputLocation();
		if(locationURI == null || locationURI.isPlatformResource()) {
			return outputLocation;
		} else if (locationURI.isFile()) {
			return Paths.get(locationURI.toFileString()).getParent();
		} else {
			return outputLocation;
		}	
	}

	/**
	 * Builds the same URI folders as generateUnitContainer, but it does no path tracking and no
	 * variable replacement on SourceSubdirectory. The returned folder is where element source
	 * files go by default.
	 */
	protected CPPContainer generateSourceContainer(Node node, CPPProject project) {
		URI uri = node.task.getOutputURI();
		CPPContainer curr = project;


		if (uri.isPlatformResource()) {
			// Skip /ProjectName, then create folders for the remaining segments
			for (int i = 2; i < uri.segmentCount(); ++i) {
				String name = URI.decode(uri.segment(i));
				CPPFolder folder = CPPFactory.eINSTANCE.createCPPFolder();
				folder.setName(name);
				curr.getResources().add(folder);
				curr = folder;
			}
		}

		String subDir = (String) node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory");

		if (subDir != null && subDir.length() > 0) {

			Path subDirPath = Paths.get(subDir).normalize();
			for (Path segment : subDirPath) {
				String name = segment.toString();
				CPPFolder folder = CPPFactory.eINSTANCE.createCPPFolder();
				folder.setName(name);
				curr.getResources().add(folder);
				curr = folder;
			}
		}

		return curr;
	}


	/**
	 * The target project path is stored first because generateUnitContainer reads it. External
	 * nodes that are not ArtTC stop here. A blank CONTEXT_TARGET_CONTAINER is reported as an error
	 * and creates no files, although the project stays in the workspace.
	 */
	protected void generate(Node node, CPPProject project) {
		URI uri = node.task.getOutputURI();
		Path projectPath = getOutputLocation(uri).resolve(project.getName());

		node.setTargetProject(projectPath);
		if (node.isExternal() && !node.isArtTC()) {
			return; // Project is not part of the workspace, no entry points
		}
		
		// Create source files
		String value = (String)node.task.getProperty("CONTEXT_TARGET_CONTAINER");

		if (value == null || value.trim().length() == 0) {
			messages.formatError(new FileContext(node.getNodeFile()),"Target project cannot be empty");
			return;
		}

		CPPContainer sourceContainer = generateSourceContainer(node, project);
		boolean exportArt = generator.getBooleanOption(ICPPGenerator.Option.EXPORT_ART, false);
		String subDir = (String) node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory");
		node.setSourceContainer(sourceContainer);

		// Filtered sources are dropped first. Each remaining element that is neither external nor
		// an Art model gets a file named after the element, with a header guard built from the
		// source subdirectory path.
		node.getSources().stream().filter(eObr -> {
			return !generator.isSourceFiltered(eObr);
		}).forEach(eobj -> {
			// External elements and Art models get no source file
			if (!generator.isExternal(eobj) &&
					(!ArtModelCompilerUtil.isArtModel(eobj))) {
				CPPSourceFile file = CPPFactory.eINSTANCE.createCPPSourceFile();
				file.setName(MCUtils.getName(eobj));
				file.setHeaderProtectionMacro(CppModelUtil.getHeaderProtectionMacro(getSourceDirPath(node), file));

				// Only with Art export and no source subdirectory can a file be placed under
				// package-path folders. It is marked with generation extension 1 when the export
				// environment asks for C++ subdirectories.
				if (exportArt && (subDir == null || subDir.trim().isEmpty())) {
					CPPContainer sourceContainerForArtExport = getSourceContainerForArtExport(node,
							sourceContainer, eobj);
					sourceContainerForArtExport.getResources().add(file);
					if (getGenerator().getAEEnv().isAECreateSubdirForCpp()) {
						ArtExportFileGenerationExtension.set(file, 1);
					}
				} else {
					sourceContainer.getResources().add(file);
				}
				// The mapping is recorded after placement, so the mapped file already has its
				// final container.
				node.addFileMapping(eobj, file);

				configureExtension(node, file);
				configureDocumentation(node, file);

				FileGenerationExtension.set(file, generator.getGenerateFileKind(eobj));
			}
		});

		// The unit file is created only for nodes that are not filtered and not ArtTC, and it is
		// named by getTransformUnitName.
		if (!generator.isNodeFiltered(node) && !node.isArtTC()) {
			// Create Unit Container folders (e.g. nested packages or c-sources)
			CPPContainer unitContainer = generateUnitContainer(node, project);   // Destination folder

	 		// Create Unit File
			CPPSourceFile file = CPPFactory.eINSTANCE.createCPPSourceFile();
			file.setName(getTransformUnitName(node));
			unitContainer.getResources().add(file);

			// Add an entry point to the source file 
			node.addFileMapping(file);
			node.setUnitContainer(unitContainer);
		}
	}

	/**
	 * The package path comes from ArtGenerator, with a flag that says whether the node has exactly
	 * one root package. Folders are created only when map-package-structure is enabled and the
	 * path is not blank; otherwise the plain source container is used.
	 */
	private CPPContainer getSourceContainerForArtExport(Node node, CPPContainer sourceContainer, EObject eobj) {
		String outputDestination = node.task.getOutputURI().toString();
		int size = node.rootPackages.size();
		String packagePath = ArtGenerator.getInstance().getPackagePath(eobj,
				outputDestination, size == 1);
		if (generator.getAEEnv().isAEMapPackageStructure()
				&& (packagePath != null && !packagePath.trim().isEmpty())) {
			return createSubFolderStructure(sourceContainer, packagePath);
		} else {
			return sourceContainer;
		}
	}

	/**
	 * Each normalized segment becomes a new nested folder, and the deepest folder is returned. A
	 * null or empty subDir returns the container unchanged.
	 */
	private static CPPContainer createSubFolderStructure(CPPContainer sourceContainer, String subDir) {
		CPPContainer sourceFolder = sourceContainer;
		if (subDir != null && subDir.length() > 0) {
			Path subDirPath = Paths.get(subDir).normalize();
			for (Path segment : subDirPath) {
				String name = segment.toString();
				CPPFolder folder = CPPFactory.eINSTANCE.createCPPFolder();
				folder.setName(name);
				sourceFolder.getResources().add(folder);
				sourceFolder = folder;
			}
		}
		return sourceFolder;
	}

	protected void configureExtension(Node node, CPPSourceFile file) {
		file.setHeaderExtension(node.getHeaderExtension());
		file.setBodyExtension(node.getBodyExtension());
	}

	protected void configureDocumentation(Node node, CPPSourceFile file) {
		file.setHeaderDocumentation(node.getHeaderDocumentation());
		file.setBodyDocumentation(node.getBodyDocumentation());
	}

	/**
	 * Lists every object under the workspace, at any depth, and only when tracing is enabled.
	 */
	public void trace() {
		if (!messages.isTraceEnabled()) {
			return;
		}

		messages.trace("Workspace content: ");
		workspace.eAllContents().forEachRemaining(eobj -> {
			messages.trace("   %s", eobj);
		});
	}

	@Override
	public void setGenerator(ICPPGenerator generator) {
		this.generator = (CPPGenerator) generator;
	}

	@Override
	public ICPPGenerator getGenerator() {
		return generator;
	}

	/**
	 * Builds the source subdirectory plus the element name plus "." and the header extension. With
	 * SourceSubdirectory "inc", element Foo and no header extension set, the result is "inc/Foo.h"
	 * (separator per platform). The result is cached per element.
	 */
	public String getIncludePathFor(EObject element) {
		if (includePaths.containsKey(element)) return includePaths.get(element); 

		Node node = nodeMapping.getOwningNode(element);
		boolean isArtifact = element instanceof Artifact;
		
		Path path = getSourcePath(node, element);

		StringBuilder sb = new StringBuilder(path.toString());

		String includePath = sb.append('.').append(getHeaderExtension(node)).toString();
		includePaths.put(element, includePath);

		return includePath;
	}

	/**
	 * The default is used only when the node is null or the property is absent; a value that is
	 * present is used as given.
	 */
	Path getFolderPath(Node node, String propertyId, String defaultValue) {
		String segment = (node != null) ? (String)node.task.getProperty(propertyId) : null;

		if(segment == null ) {
			segment = defaultValue;
		}

		return Paths.get(segment);
	}

	public Path getSourceDirPath(Node node) {
		return getFolderPath(node,  "com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory", "");
	}

	public Path getSourcePath(Node node, EObject element) {
		return getSourceDirPath(node).resolve(MCUtils.getName(element));
	}

	/**
	 * A null node or an empty property falls back to "h".
	 */
	public String getHeaderExtension(Node node) {
		String ext = (node != null) ? (String)node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.HeaderExtension") : null;

		if(ext == null || ext.length() == 0) {
			ext = "h";
		}

		return ext;
	}

	/**
	 * Environment variables are resolved and the result is trimmed; a blank result becomes null so
	 * callers can tell that no filename is configured.
	 */
	public String getIncludeFilename(Node node) {
		String filename = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.IncludeFilename", "");

		filename = VarReplacer.resolveString(node.task.getEnv(), filename).trim();

		if(filename.length() == 0) filename = null;

		return filename;
	}

	public boolean isShortUnitInclude(Node node) {
		return node.getBooleanProperty("com.ibm.xtools.umldt.rt.transform.cpp.ShortUnitInclude", false);
	}

	/**
	 * External nodes use the configured include filename, which may be null. Otherwise, with
	 * UnitSubdirectory "units", unit name "MyUnit" and extension "hpp", the result is
	 * "units/MyUnit.hpp", or "MyUnit.hpp" when short unit includes are on.
	 */
	public String getIncludePathFor(Node node) {
		if (node.isExternal) {
			return getIncludeFilename(node);
		}
		
		Path path;
		if (isShortUnitInclude(node)) {
			path = Paths.get(getTransformUnitName(node));
		} else {
			path = getTransformUnitPath(node);
		}

		return addHeaderExtension(path, node).toString();
	}

	/**
	 * The extension is appended as text, not as a path element, so "a/b" with "h" becomes "a/b.h".
	 */
	Path addHeaderExtension(Path path, Node node) {
		String ext = getHeaderExtension(node);

		StringBuilder sb = new StringBuilder(path.toString());
		sb.append('.').append(ext);

		return Paths.get(sb.toString());
	}

	/**
	 * The first call stores the result on the node and later calls return it unchanged. The
	 * property defaults to "UnitName". Slashes and backslashes are removed with a warning, so
	 * "gen/Top" becomes "genTop".
	 */
	public String getTransformUnitName(Node node) {
		String value = (String)node.getCachedProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitName");

		if(value != null) return value;

		// 'value' can contain (and usually does) variables like $(taskname)
		value = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitName", "UnitName");

		// These are build specific variables like $(taskname)
		String result = node.platformVarReplacer.replace(value);

		// Validate the file name
		if (result.indexOf('/') >= 0 || result.indexOf('\\') >= 0) {
			messages.formatWarning(new FileContext(node.getNodeFile()), "Invalid characters found in unit name '%s'", result);
			result = result.replaceAll("[/\\\\]", "");
		}

		node.setCachedProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitName", result);
		return result;
	}

	/**
	 * Unlike generateUnitContainer, this path is not normalized.
	 */
	public Path getTransformDirPath(Node node) {
		String value = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitSubdirectory", "");
		return Paths.get(node.platformVarReplacer.replace(value));
	}

	public Path getTransformUnitPath(Node node) {
		return getTransformDirPath(node).resolve(getTransformUnitName(node));
	}

	public Path getTransformUnitShortPath(Node node) {
		return Paths.get(getTransformUnitName(node));
	}

	/**
	 * For each ordered node, every file mapping is reported with its element. Then each nested
	 * CPPNode that has a source element is reported against the same file. Finally, the header and
	 * implementation files of each file artifact are reported against the artifact URI.
	 */
	public void collectMapping(FileMappingCollector collector) {
		nodeMapping.getOrderedNodes().forEach(node -> {
			node.getFileMapping().forEach(mapping -> {
				collector.add(node, mapping.sourceFile, mapping.eObject);

				// Map all source elements inside 
				mapping.sourceFile.eAllContents().forEachRemaining(it -> {
					if (it instanceof CPPNode) {
						EObject source = SourceElement.getSourceEObject((CPPNode) it);
						if (source != null) {
							collector.add(node, mapping.sourceFile, source);
						}
					}
				});
			});

			node.getFileArtifacts().forEach(artifact -> {
				collector.add(node, artifact.getHeaderFile(), artifact.getUri());
				collector.add(node, artifact.getImplFile(), artifact.getUri());
			});
		});
	}
}
