/*
 * Builds the in-memory C++ workspace model. For each root of the ModelToNodeMapping, nodes are
 * visited in order. Each non-RT node with a usable output URI gets a CPPProject, a source folder
 * chain, one CPPSourceFile per generated source element and, unless filtered, one transform unit
 * file. Folder chains come from the platform resource URI segments after the project, plus the
 * SourceSubdirectory or UnitSubdirectory task properties. The same properties drive the helpers
 * that compute include paths, header extensions and unit names. setGenerator must be called before
 * generate, because generation reads generator.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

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

/**
 * Maps the model nodes to the C++ projects, folders and files generated for them.
 */
public class NodeToFileMapping implements ICPPGeneratorRef {

	/**
	 * Supplies the ordered node lists per root, the workspace, and the owning node of a model
	 * element.
	 */
	protected final ModelToNodeMapping nodeMapping;

	/**
	 * Cache of header include paths keyed by model element, filled only by
	 * getIncludePathFor(EObject) and never cleared here.
	 */
	protected final Map<EObject, String> includePaths = new LinkedHashMap<>();
	protected final MessageList messages;
	protected final CPPWorkspace workspace;

	/**
	 * Stays null until setGenerator is called; generate, getOutputLocation and the source
	 * filtering all dereference it.
	 */
	protected CPPGenerator generator;

	public NodeToFileMapping(MessageList messages, ModelToNodeMapping nodeMapping) {
		this.nodeMapping = nodeMapping;
		this.messages = messages;
		// Projects created during generation are added to this workspace's resources.
		this.workspace = nodeMapping.getWorkspace();
	}

	/**
	 * Each root index from 0 to getRootCount() minus one is processed with its own ordered node
	 * list.
	 */
	public void generate() {
		for (int i = 0, n = nodeMapping.getRootCount(); i < n; i++) {
			List<Node> nodeList = nodeMapping.getOrderedNodes(i);
			generate(nodeList);
		}
	}

	/**
	 * Example: platform:/resource/MyProj/out has segments resource, MyProj, out, so segment 1
	 * gives the decoded name MyProj; file:/tmp/out/MyProj yields the last path element, MyProj.
	 * Null and any other scheme return null.
	 */
	public static String getProjectName(URI uri) {
		if (uri == null) {
			return null;
		}
		if (uri.isPlatformResource()) {
			String segment = URI.decode(uri.segment(1));
			return segment;
		}
		if (uri.isFile()) {
			Path p = Paths.get(uri.toFileString());
			return p.getFileName().toString();
		}
		return null;
	}

	/**
	 * Generate a list of nodes, with project inner dependencies.
	 */
	protected void generate(List<Node> nodeList) {
		final EList<CPPResource> resources = workspace.getResources();
		// Returning from the lambda skips only the current node: RT components and nodes without
		// an output URI create no project, and a URI without a derivable name is reported as an
		// error.
		nodeList.forEach(node -> {
			if (node.isRTComponent()) {
				return;
			}

			URI projectURI = node.task.getOutputURI();
			if (projectURI == null) {
				generator.trace("Found empty output URI for task %s", node.task.getId());
				return;
			}

			String projectName = getProjectName(projectURI);
			if (projectName != null) {

				CPPProject project = CPPFactory.eINSTANCE.createCPPProject();
				project.setName(projectName);
				resources.add(project);
				// The output URI is stored on the project as its target location.
				CppTargetLocationExtention.setValue(project, projectURI);

				generate(node, project);
			} else {
				messages.formatError("Cannot determine project name from %s", projectURI);
			}
		});
	}

	/**
	 * Generate the container path for the transform unit file.
	 */
	protected CPPContainer generateUnitContainer(Node node, CPPProject root) {
		// The output URI is not null-checked here; the only caller path runs after generate(List)
		// has rejected null URIs.
		URI fileLocation = node.task.getOutputURI();
		CPPContainer curr = root;
		Path containerLocation = node.getTargetProject();
		// Example: platform:/resource/P/gen/src creates folder gen, then src inside it, and
		// resolves containerLocation to the target project plus gen/src.
		if (fileLocation.isPlatformResource()) {
			// Parse the location and create the appropriate folders
			// beneath the project for the transform units.
			// Note: the first two segments are: /resource/project
			for (int i = 2; i < fileLocation.segmentCount(); i++) {
				String segment = URI.decode(fileLocation.segment(i));
				containerLocation = containerLocation.resolve(segment);

				CPPFolder folder = CPPFactory.eINSTANCE.createCPPFolder();
				folder.setName(segment);
				curr.getResources().add(folder);
				curr = folder;
			}
		}

		// Recorded before the unit subdirectory is applied, so the target container never includes
		// it.
		node.setTargetContainer(containerLocation);

		String subdir = (String) node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitSubdirectory");
		// The value gets platform variable replacement and normalization, e.g. a/./b/../c becomes
		// a/c and yields folders a, then c; the normalized path is cached under a key with the
		// transform.c prefix, not the key it was read from.
		if (subdir != null && subdir.length() > 0) {
			subdir = node.platformVarReplacer.replace(subdir);
			Path path = Paths.get(subdir).normalize();
			node.setCachedProperty("com.ibm.xtools.umldt.rt.transform.c.UnitSubdirectory", path);

			for (Path segment : path) {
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
	 * Null URIs, platform resource URIs and any non-file scheme fall back to the generator's
	 * output location; a file URI gives its parent, e.g. file:/tmp/out/MyProj gives /tmp/out.
	 */
	private Path getOutputLocation(URI fileLocation){
		Path containerLocation = generator.getOutputLocation();
		if(fileLocation == null || fileLocation.isPlatformResource()) {
			return containerLocation;
		}
		if(fileLocation.isFile()) {
			return Paths.get(fileLocation.toFileString()).getParent();
		}
		return containerLocation;		
	}
	
	/**
	 * Generate the container path for source files.
	 */
	protected CPPContainer generateSourceContainer(Node node, CPPProject root) {
		URI fileLocation = node.task.getOutputURI();
		CPPContainer curr = root;
		// Builds the same URI-derived folders as generateUnitContainer, but the SourceSubdirectory
		// value is only normalized, with no variable replacement, and nothing is recorded on the
		// node.
		if (fileLocation.isPlatformResource()) {
			// Parse the location and create the appropriate folders
			// beneath the project for the source files.
			// Note: the first two segments are: /resource/project
			for (int i = 2; i < fileLocation.segmentCount(); i++) {
				String segment = URI.decode(fileLocation.segment(i));
				CPPFolder folder = CPPFactory.eINSTANCE.createCPPFolder();
				folder.setName(segment);
				curr.getResources().add(folder);
				curr = folder;
			}
		}
		
		String subdir = (String) node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory");
		if (subdir != null && subdir.length() > 0) {
			Path path = Paths.get(subdir).normalize();
			for (Path segment : path) {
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
	 * Generate file objects for a single node task.
	 */
	protected void generate(Node node, CPPProject root) {
		// External nodes are still processed when isArtTC is true.
		if (node.isExternal() && !node.isArtTC()) {
			return; // No output project for external elements
		}

		// A missing or blank CONTEXT_TARGET_CONTAINER stops this node with an error against the
		// node file; the value itself is not used further here.
		String subdirname = (String) node.task.getProperty("CONTEXT_TARGET_CONTAINER");
		if (subdirname == null || subdirname.trim().length() == 0) {
			messages.formatError(new FileContext(node.getNodeFile()), "Target project cannot be empty");
			return;
		}

		URI fileLocation = node.task.getOutputURI();
		
		Path path = getOutputLocation(fileLocation);
		// Evaluate the output project (it may not exist in the workspace).

		Path projectPath = path.resolve(root.getName());
		// Example: output location /tmp/out and project MyProj give /tmp/out/MyProj.
		node.setTargetProject(projectPath);

		CPPContainer sourceContainer = generateSourceContainer(node, root);
		node.setSourceContainer(sourceContainer);

		// Add the file objects corresponding to the source objects.
		node.getSources().stream().filter(eObj -> !generator.isSourceFiltered(eObj)).forEach(eobj -> {
			// Filtered sources are dropped by the stream filter; external elements and elements
			// for which isArtModel holds are dropped here.
			if (generator.isExternal(eobj) || ArtModelCompilerUtil.isArtModel(eobj)) {
				return; // Don't generate files for elements to be imported.
			}
			CPPSourceFile file = CPPFactory.eINSTANCE.createCPPSourceFile();
			file.setName(MCUtils.getName(eobj));
			// The header guard macro is derived from the source directory path and the file.
			file.setHeaderProtectionMacro(CppModelUtil.getHeaderProtectionMacro(getSourceDirPath(node), file));

			sourceContainer.getResources().add(file);
			node.addFileMapping(eobj, file);
			configureExtension(node, file);
			configureDocumentation(node, file);
			
			// The file generation kind comes from the generator for each source element
			// separately.
			FileGenerationExtension.set(file, generator.getGenerateFileKind(eobj));
		});

		// Filtered nodes and isArtTC nodes get no unit file, and because generateUnitContainer is
		// only called here, those nodes also get no target container.
		if (!generator.isNodeFiltered(node) && !node.isArtTC()) {
			// Add the unit file mapping.
			CPPContainer unitContainer = generateUnitContainer(node, root);
			CPPSourceFile file = CPPFactory.eINSTANCE.createCPPSourceFile();
			file.setName(getTransformUnitName(node));
			unitContainer.getResources().add(file);
			node.addFileMapping(file);
			node.setUnitContainer(unitContainer);
		}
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
	 * Walks the whole workspace tree, so it returns early unless tracing is enabled.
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
	public void setGenerator(ICPPGenerator gen) {
		// The cast requires a CPPGenerator; any other ICPPGenerator implementation throws
		// ClassCastException.
		generator = (CPPGenerator) gen;
	}

	@Override
	public ICPPGenerator getGenerator() {
		return generator;
	}

	/**
	 * Example: owning node with SourceSubdirectory src, element Foo and no header extension set
	 * gives src/Foo.h; with no owning node both helpers fall back to defaults, giving Foo.h. Each
	 * element is computed once and then served from includePaths.
	 */
	public String getIncludePathFor(EObject element) {
		if (includePaths.containsKey(element)) {
			return includePaths.get(element);
		}

		Node node = nodeMapping.getOwningNode(element);
		boolean isArtifact = element instanceof Artifact;
		Path path = getSourcePath(node, element);
		StringBuilder sbPath = new StringBuilder(path.toString());
		String fullPath = sbPath.append('.').append(getHeaderExtension(node)).toString();
		includePaths.put(element, fullPath);
		return fullPath;
	}

	/**
	 * Returns the folder path given by the specified node property, or the default value.
	 */
	Path getFolderPath(Node node, String propertyId, String defaultValue) {
		// Only null falls back to defaultValue, so an empty property value is used as is; an empty
		// path resolves to the other path unchanged.
		String segment = node != null ? (String) node.task.getProperty(propertyId) : null;
		if (segment == null) {
			segment = defaultValue;
		}
		return Paths.get(segment);
	}

	public Path getSourceDirPath(Node node) {
		return getFolderPath(node, "com.ibm.xtools.umldt.rt.transform.cpp.SourceSubdirectory", "");
	}

	public Path getSourcePath(Node node, EObject element) {
		return getSourceDirPath(node).resolve(MCUtils.getName(element));
	}

	public String getHeaderExtension(Node node) {
		// Both null and empty values fall back to h, unlike getFolderPath, which accepts an empty
		// value.
		String hExt = node != null ? (String) node.task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.HeaderExtension") : null;
		if (hExt == null || hExt.length() == 0) {
			hExt = "h";
		}
		return hExt;
	}

	/**
	 * Variables are resolved against the task environment and the result is trimmed; an empty
	 * result becomes null.
	 */
	public String getIncludeFilename(Node node) {
		String filename = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.IncludeFilename", "");
		filename = VarReplacer.resolveString(node.task.getEnv(), filename);
		filename = filename.trim();
		if (filename.length() == 0) {
			filename = null;
		}
		return filename;
	}

	public boolean isShortUnitInclude(Node node) {
		return node.getBooleanProperty("com.ibm.xtools.umldt.rt.transform.cpp.ShortUnitInclude", false);
	}

	/**
	 * External nodes use the configured include filename, which may be null. Otherwise the path is
	 * the unit name alone under ShortUnitInclude, or the unit subdirectory plus the name, followed
	 * by the header extension. Example: gen, Unit and hpp give gen/Unit.hpp.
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

	Path addHeaderExtension(Path path, Node node) {
		String hExt = getHeaderExtension(node);
		StringBuilder sb = new StringBuilder(path.toString());
		sb.append('.').append(hExt);
		return Paths.get(sb.toString());
	}

	/**
	 * Returns the transform unit filename.
	 */
	public String getTransformUnitName(Node node) {

		// After the first call the result is stored as a cached property and returned directly on
		// later calls.
		String value = (String) node.getCachedProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitName");
		if (value != null) {
			return value;
		}

		// Defaults to UnitName; after variable replacement every forward and back slash is removed
		// with a warning, e.g. a/b becomes ab.
		value = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitName", "UnitName");
		String result = node.platformVarReplacer.replace(value);
		if (result.indexOf('/') >= 0 || result.indexOf('\\') >= 0) {
			messages.formatWarning(new FileContext(node.getNodeFile()), "Invalid characters found in unit name '%s'", result);
			result = result.replaceAll("[/\\\\]", "");
		}
		node.setCachedProperty("com.ibm.xtools.umldt.rt.transform.cpp.UnitName", result);
		return result;
	}

	/**
	 * Returns the transform unit directory path.
	 */
	public Path getTransformDirPath(Node node) {
		// Unlike generateUnitContainer, this path gets variable replacement but no normalization.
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
	 * Collect all the mappings in the specified collector.
	 */
	public void collectMapping(FileMappingCollector collector) {
		// Each file mapping adds its own element plus the source element of every contained
		// CPPNode that has one, so one file can be added several times. Each file artifact adds
		// its header and implementation file against the artifact URI.
		nodeMapping.getOrderedNodes().forEach(node -> {
			node.getFileMapping().forEach(mapping -> {
				collector.add(node, mapping.sourceFile, mapping.eObject);

				// Collect decl-to-file mappings
				mapping.sourceFile.eAllContents().forEachRemaining(it -> {
					if (it instanceof CPPNode) {
						EObject src = SourceElement.getSourceEObject((CPPNode) it);
						if (src != null) {
							collector.add(node, mapping.sourceFile, src);
						}
					}
				});
			});

			node.getFileArtifacts().forEach(artifacts -> {
				collector.add(node, artifacts.getHeaderFile(), artifacts.getUri());
				collector.add(node, artifacts.getImplFile(), artifacts.getUri());
			});
		});
	}

}
