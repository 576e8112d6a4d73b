/*
 * Builds a graph of Node objects from a root IModelBuildTask and its prerequisite tasks, records
 * which model elements each node takes as sources, and returns the result inside a new
 * CPPWorkspace. build runs its steps in a fixed order, once. doBuild walks prerequisites
 * depth-first, so each graph list holds prerequisites before their dependents. organizeSources
 * then settles elements claimed by several nodes, analyzeDependencies optionally extends sources,
 * constants are initialized per graph, and checkCycles reports prerequisite cycles. inverseMap and
 * task2NodeMap are shared by these steps and by getOwningNode, which adds lookup results to
 * inverseMap. Several steps call the generator, so setGenerator is needed before build.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.tcjs.IPrerequisiteList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPWorkspace;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.task.DefaultSourceExpander;
import com.ibm.xtools.modelcompiler.core.task.ISourceExpander;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
import com.ibm.xtools.modelcompiler.core.tc.impl.XMLConverter;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGeneratorRef;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.ISourceDepCollector;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.SourcesClosure;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser.SourcesDeps;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.ConstantExtractor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.util.UMLUtil;

public class ModelToNodeMapping implements ICPPGeneratorRef {

	protected final MessageList messages;
	protected final IRTModelLoader loader;
	protected ISourceExpander expander = new DefaultSourceExpander();

	/**
	 * Maps each model element to the nodes that take it as a source. Linked collections keep build
	 * order, so warnings list nodes in a stable order. getOwningNode also adds entries for
	 * contained elements it has resolved.
	 */
	protected Map<EObject, Set<Node>> inverseMap = new LinkedHashMap<EObject, Set<Node>>();
	/**
	 * Elements that a second node claimed in createNode; organizeSources warns about each one and
	 * prunes it.
	 */
	protected Set<EObject> multipleNodes = new LinkedHashSet<EObject>();
	/**
	 * One list per root graph, holding nodes in the order doBuild finished them, with
	 * prerequisites first. Index i matches rootNodes.get(i).
	 */
	protected List<List<Node>> orderedNodes = new ArrayList<List<Node>>();
	protected List<Node> rootNodes = new ArrayList<Node>();
	protected ICPPGenerator generator;
	
	/**
	 * Gives each task exactly one node, even when it is reached through several prerequisite
	 * paths.
	 */
	protected final Map<IModelBuildTask, Node> task2NodeMap = new HashMap<IModelBuildTask, Node>();
	/**
	 * Once set, build returns the same workspace without running the steps again.
	 */
	boolean built = false;
	boolean analyzeDependencies = true;
	CPPWorkspace workspace;
	
	private static final String UNDERSCORE = "_";

	final Env env;

	public ModelToNodeMapping(MessageList messages, IRTModelLoader loader) {
		this.messages = messages;
		this.loader = loader;
		this.env = loader.getEnv();
	}

	public void setAnalyzeDependencies(boolean v) {
		this.analyzeDependencies = v;
	}

	public void setSourceExpander(ISourceExpander expander) {
		// A null argument keeps the current expander instead of clearing it.
		this.expander = expander != null ? expander : this.expander;
	}

	public final CPPWorkspace build(IModelBuildTask rootTask) {
		if (built)
			return workspace;
		workspace = CPPFactory.eINSTANCE.createCPPWorkspace();
		workspace.setName("");
		doBuild(rootTask);
		// doBuild adds to both lists together or to neither, so unequal sizes mean the pairing is
		// broken.
		if (rootNodes.size() != orderedNodes.size()) { throw new IllegalStateException("rootNodes.size() != orderedNodes.size()"); }
		organizeSources();
		analyzeDependencies();
		initExternalConstants();
		checkCycles();
		built = true;
		return workspace;
	}

	/**
	 * Each root gets a fresh color map, so a node shared by two roots is searched again under each
	 * root.
	 */
	protected void checkCycles() {
		rootNodes.forEach(root -> checkCycles(root, root, new HashMap<Node, Integer>()));
	}

	// color: 0 = node is on the current path, 1 = node fully visited
	protected boolean checkCycles(Node prev, Node node, Map<Node, Integer> color) {
		// Depth-first search that returns false at the first back edge, which unwinds the search
		// for that root. So at most one cycle is reported per root. Example: A requires B and B
		// requires A. A is colored 0, then B is colored 0, then B's prerequisite A is found with
		// state 0. That reports "from B to A".
		final Integer state = color.get(node);
		if (state == null) {
			color.put(node, 0);
			for (Node prereq : node.prerequisites) {
				if (checkCycles(node, prereq, color) == false)
					return false;
			}
			color.put(node, 1);
			return true;
		} else if (state == 0) {
			final String message = String.format("Prerequisite dependency from %s to %s forms part of a cycle",
					prev.getNameForLog(generator), node.getNameForLog(generator));
			// The cycle is reported as info or as error only. build ignores the return value and
			// finishes either way.
			if (env.allowCyclicDependencies())
				messages.formatInfo(message);
			else
				messages.formatError(message);
			return false;
		} else
			return true;
	}

	protected void initExternalConstants() {
		// One ConstantExtractor per root graph, given only that graph's ordered nodes.
		orderedNodes.forEach(lst -> new ConstantExtractor(messages, lst, loader).initialize());
	}

	public CPPWorkspace getWorkspace() {
		return workspace;
	}

	public List<Node> getRoots() {
		return Collections.unmodifiableList(rootNodes);
	}

	public int getRootCount() {
		return rootNodes.size();
	}

	public List<Node> getOrderedNodes(int index) {
		return orderedNodes.get(index);
	}

	public void forEach(Consumer<? super Node> consumer) {
		orderedNodes.forEach(lst -> lst.forEach(consumer));
	}

	/**
	 * Climbs the containment chain until it finds an element with an inverseMap entry. It returns
	 * null if no ancestor is mapped, or if the nearest mapped one belongs to more than one node.
	 * Example: an operation inside class C, where C maps only to node N, yields N.
	 */
	public Node getOwningNode(EObject eObject) {
		if (eObject == null)
			return null;
		Node result = null;
		EObject curr = eObject;
		while (curr != null) {
			final Set<Node> nodes = inverseMap.get(curr);
			if (nodes == null) {
				curr = curr.eContainer();
				continue;
			}
			if (nodes.size() != 1)
				return null;
			result = nodes.stream().findFirst().get();
			break;
		}
		// Only lookups resolved through an ancestor are stored, so the next query for this element
		// is found directly.
		if (result != null && curr != eObject) {
			final Set<Node> set = inverseMap.computeIfAbsent(eObject, key -> new LinkedHashSet<Node>());
			set.add(result);
		}
		return result;
	}

	protected void analyzeDependencies() {
		if (analyzeDependencies) {
			SourcesClosure closure = new SourcesClosure(generator, expander);
			// Collection is enabled whenever MC_AUTO_DEPS is defined, whatever its value.
			boolean autoDeps = env.getenv("MC_AUTO_DEPS") != null;
			if (autoDeps) {
				messages.formatInfo("Collecting source dependencies automatically...");
				// This cast requires the generator to be a CPPGenerator whenever MC_AUTO_DEPS is
				// set.
				ISourceDepCollector depCollector = ((CPPGenerator) generator).getSourceDepCollector();
				if (depCollector == null)
					depCollector = SourcesDeps.collect(generator);
				closure.setSourceDepCollector(depCollector);
				messages.formatInfo("Collecting source dependencies automatically... Done");
			}
			// The closure must be built before updateSources can write its result back into the
			// nodes.
			closure.build();
			closure.updateSources();
		}
	}

	protected void doBuild(IModelBuildTask rootTask) {
		List<Node> ordered = new ArrayList<Node>();
		// Passing a null root makes the top node the root of every node created under it.
		Node node = doBuild(null, rootTask, ordered);
		if (node != null) {
			orderedNodes.add(ordered);
			rootNodes.add(node);
		}
	}

	public void updateNode(Node node, EObject eObject) {
		// addSource reports whether the element is new, so a repeated call leaves inverseMap
		// unchanged. Unlike createNode, this path never adds to multipleNodes.
		if (node.addSource(eObject)) {
			final Set<Node> nodes = inverseMap.computeIfAbsent(eObject, k -> new LinkedHashSet<Node>());
			nodes.add(node);
		}
	}

	public void updateNode(Node node, Set<NamedElement> elements) {
		elements.forEach(elem -> updateNode(node, (EObject) elem));
	}

	protected void validateParents(IModelBuildTask root, Set<IModelBuildTask> visited, Deque<IModelBuildTask> path) {
		// visited only holds tasks on the current path, since each is removed on the way back. A
		// diamond of parents is therefore not reported. Example: if A has parent B and B has
		// parent A, the path is [B, A] when A comes again, and the log prints B, A, then B to
		// close the loop.
		if (visited.add(root) == false) {
			IPlatformURIResolver resolver = loader.getPlatformURIResolver();
			messages.formatError("Cyclic inheritance detected:");
			path.forEach(t -> messages.formatInfo("    %s", resolver.deresolve(t.getId()).toString()));
			messages.formatInfo("    %s", resolver.deresolve(path.peekFirst().getId()).toString());
			return;
		}
		path.push(root);
		for (IModelBuildTask it : root.getParents()) {
			validateParents(it, visited, path);
		}
		path.pop();
		visited.remove(root);
	}

	protected Node createNode(IModelBuildTask task) {
		Node node = new Node(task);
		node.setArtTC(task.isArtTC());
		// A parent cycle is only logged, and the node is still created.
		validateParents(task, new HashSet<IModelBuildTask>(), new ArrayDeque<IModelBuildTask>());
		// The node is registered before its prerequisites are built. A prerequisite cycle then
		// reaches this node in doBuild instead of recursing forever, which leaves the cycle for
		// checkCycles to report.
		task2NodeMap.put(task, node);
		ISourceExpander.IExpandRule result = expander.expand(messages, loader, task);
		final Set<EObject> sources = result.getSources();

		Set<EObject> tops = expander.expandTopElements(messages, loader, task);
		// Only non-ART TargetRTS executables need a top capsule, and they need exactly one. Each
		// other count gets its own error.
		if (node.isArtTC() == false && node.isType(CppTransformType.Executable) && node.isEnvironment(CppEnvironment.TargetRTS)) {
			if (tops.size() == 1)
				node.setTopCapsule(tops.stream().findFirst().get());
			else if (tops.size() > 1)
				messages.formatError("Multiple top capsules are not supported");
			else if (task.getTopElements().isEmpty())
				messages.formatError(
						"Top capsule must be specified for this transformation (set property \"Code Generation\" -> \"Top capsule\")");
			else
				messages.formatError("Top capsule must be included directly or indirectly in the sources of this transformation");
		}
		node.setSources(sources).setSourcesAndPackages(result.getSourcesWithPackages());
		// The second node to claim an element marks it in multipleNodes for organizeSources.
		sources.forEach(eobj -> {
			final Set<Node> nodes = inverseMap.computeIfAbsent(eobj, k -> new LinkedHashSet<Node>());
			nodes.add(node);
			if (nodes.size() > 1)
				multipleNodes.add(eobj);
		});
		// For external nodes, the ExternalContainer property decides the target folder and, when
		// makefiles are wanted, the CDT project and configuration.
		if (node.isExternal) {
			String externalContainer = node.platformVarReplacer
					.replace(node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ExternalContainer", "")).trim();
			//check for undefined platform vars that are in the container
			//specified by user. Log warning for each of them
			node.platformVarReplacer.getUndefinedVars().stream().forEach(undefinedVar -> {
				String formattedUndefinedVar = node.platformVarReplacer.getFormattedPatternString(undefinedVar);
				if (externalContainer.contains(formattedUndefinedVar)) {
					messages.formatWarning("Cannot resolve variable '%s' in 'Build folder' property:'%s'",
							formattedUndefinedVar, externalContainer);
				}
			});
			boolean genMakefiles = node.getBooleanProperty("com.ibm.xtools.umldt.rt.transform.cpp.GenerateMakefileForExternalProject", false);
			String cdtConfigName = node.platformVarReplacer
					.replace(node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ExternalConfigurationName", "")).trim();
			String wsPathString = null;
			Path outputLoc = (Path) generator.getOption(ICPPGenerator.Option.OUTPUT_LOCATION);
			Path path = null;
			if (externalContainer.length() != 0) {
				String uriString;
				final String platformResource = "platform:/resource/";
				final String file = "file:";
				// Examples: "file:/tmp/out" becomes a filesystem path with no workspace path.
				// "/proj" gives "platform:/resource/proj" and wsPathString "proj". "proj/Debug"
				// gives "platform:/resource/proj/Debug" and wsPathString "proj/Debug".
				if (externalContainer.startsWith(platformResource)) {
					uriString = externalContainer;
					wsPathString = externalContainer.substring(platformResource.length());
				} else if (externalContainer.startsWith(file)) {
					uriString = externalContainer;
					path = Paths.get(externalContainer.substring(file.length()));
				} else if (externalContainer.startsWith("/")) {
					uriString = "platform:/resource" + externalContainer;
					wsPathString = externalContainer.substring(1);
				} else {
					uriString = platformResource + externalContainer;
					wsPathString = externalContainer;
				}
				boolean inWorkspace = false;
				// Workspace resolution is only tried for the platform forms. inWorkspace records
				// whether the resolver mapped the container.
				if (path == null) {
					URI uri = URI.createURI(uriString);
					path = loader.getPlatformURIResolver().resolveAsPath(uri);
					inWorkspace = path != null;
				}
				// If resolution fails, the text is used as a literal path. A relative path is
				// resolved against the output location when one is set, and otherwise stays
				// relative. An absolute path clears isRelativeTarget.
				if (path == null) {
					path = Paths.get(externalContainer);
					if (!path.isAbsolute()) {
						if (outputLoc != null)
							path = outputLoc.resolve(externalContainer).normalize();
					} else
						node.isRelativeTarget = false;
				}
				if (genMakefiles) {
					// A folder outside the workspace may still map back to a platform URI, which
					// supplies the project name.
					if (!inWorkspace) {
						URI deresolved = loader.getPlatformURIResolver().deresolve(path);
						if (deresolved != null && deresolved.isPlatform())
							wsPathString = deresolved.toString().substring("platform:/resource/".length());
					}
					if (wsPathString != null) {
						ArrayList<String> segments = new ArrayList<String>();
						// Empty pieces from leading or doubled slashes are dropped.
						for (String elem : wsPathString.split("/"))
							if (!elem.isEmpty())
								segments.add(elem);
						if (segments.size() > 0) {
							node.CDTProject = segments.get(0);

							// With "proj/Debug", the project is proj and the configuration is
							// Debug, and the folder wins over a conflicting property. With just
							// "proj", the property is used, or Release if it is empty, and that
							// name is appended to the target path. With three or more segments,
							// the property is used and the path stays as is.
							if (segments.size() == 2) {
								node.CDTConfiguration = segments.get(1);
								if (cdtConfigName.length() != 0 && !cdtConfigName.equals(node.CDTConfiguration))
									messages.formatWarning(
											"%s : CDT configuration name '%s' differs from '%s' used in Build folder property",
											node.getNameForLog(generator), cdtConfigName, node.CDTConfiguration);
							} else {
								if (cdtConfigName.length() == 0) {
									node.CDTConfiguration = "Release";
									messages.formatInfo("%s : CDT configuration name is not specified, assuming Release",
											node.getNameForLog(generator));
								} else
									node.CDTConfiguration = cdtConfigName;
								if (segments.size() == 1 && path != null)
									path = path.resolve(node.CDTConfiguration);
							}
						}
					}
					if (node.CDTProject == null)
						messages.formatWarning(
								"%s : Cannot extract CDT project for makefile generation from Build folder property %s",
								node.getNameForLog(generator), externalContainer);
				}
			} else {
				if (genMakefiles) {
					messages.formatWarning("%s : CDT project for makefile generation is not specified in Build folder property",
							node.getNameForLog(generator));
				}
				// With no container, the node targets the generator's output location, if one is
				// set.
				if (outputLoc != null) {
					path = outputLoc;
				}
			}
			// ART nodes take their target from the task's "targetProjectPath" property. Their
			// sources are replaced by converted UML elements, while inverseMap keeps the
			// expander's sources.
			if (node.isArtTC()) {
				Path targetPath = (Path) task.getProperty("targetProjectPath");
				node.setTargetProject(targetPath);
				node.setSources(ArtModelCompilerUtil.getConvertedUMLElements(node.getTask().getTCJSPath()));
			} else
				node.setTargetProject(path);
		}
		// Example: a node file in folder "app" with configuration "debug" defines variables
		// App_Debug with the suffixes _TARGET (target project) and _LOC (node file's folder).
		if (task.isArtTC()) {
			Path targetProject = node.getTargetProject();
			env.initArtPathVariables();
			env.updateArtPathVariables(capitalizeFirstLetter(node.getNodeFile().getParent().getFileName().toString()) + UNDERSCORE
					+ capitalizeFirstLetter(node.getTransformConfigName()), targetProject.toString(), "_TARGET");
			env.updateArtPathVariables(capitalizeFirstLetter(node.getNodeFile().getParent().getFileName().toString()) + UNDERSCORE
					+ capitalizeFirstLetter(node.getTransformConfigName()), node.getNodeFile().getParent().toString(), "_LOC");
		}
		return node;
	}

	/**
	 * Null and empty strings are returned unchanged. "abc" becomes "Abc" and "x" becomes "X".
	 */
	private String capitalizeFirstLetter(String str) {
		if (str == null || str.isEmpty()) {
			return str;
		}

		String upperCase = str.substring(0, 1).toUpperCase();
		if (str.length() == 1) {
			return upperCase;
		}

		return upperCase + str.substring(1);
	}

	protected Node doBuild(Node root, IModelBuildTask task, List<Node> ordered) {
		// Returning the existing node keeps shared prerequisites from appearing twice in ordered.
		final Node existing = task2NodeMap.get(task);
		if (existing != null)
			return existing;
		Node node = createNode(task).setRoot(root);
		IPrerequisiteList prereqs = task.getPrerequisites();
		if (prereqs.isSet() == false && task.getParents().isEmpty() == false) // If this transform configuration inherits from one or more parent
			// transform configurations and doesn't declare prerequisites itself, we consider directly inherited prereqs a part of this TC
			// prerequisites
			prereqs = task.getInheritedPrerequisites();
		final IPlatformURIResolver resolver = loader.getPlatformURIResolver();
		for (IModelBuildTask prereq : prereqs) {
			Node prereqNode = doBuild(root != null ? root : node, prereq, ordered);
			// The executable prerequisite is still linked after the error, so the build goes on.
			if (prereqNode.isExecutable())
				messages.formatError("Cannot add Executable transformation configuration %s as prerequisite for %s",
						resolver.deresolve(prereqNode.task.getId()), resolver.deresolve(node.task.getId()));
			node.addPrerequisite(prereqNode);
		}
		// Every TargetRTS configuration except RTComponent itself gets RTComponent as an implicit
		// prerequisite, unless it already lists it. Because of the task2NodeMap lookup, that node
		// is still built only once.
		if (task != XMLConverter.RTComponent && CppEnvironment.get(task) == CppEnvironment.TargetRTS && !prereqs.contains(XMLConverter.RTComponent)) {
			Node prereqNode = doBuild(root != null ? root : node, XMLConverter.RTComponent, ordered);
			node.addPrerequisite(prereqNode);
		}
		// Adding the node after all of its prerequisites gives post-order, so dependencies come
		// first in the list.
		ordered.add(node);
		return node;
	}

	protected void addTopCapsule() {
		// This is skipped when automatic dependencies or the ORGANIZE_SOURCES option are active.
		if (env.isAutoDepsEnabled() || generator.getOption(ICPPGenerator.Option.ORGANIZE_SOURCES) != null)
			return;
		orderedNodes.forEach(lst -> lst.forEach(node -> {
			final EObject topCapsule = node.getTopCapsule();
			// A null owner means no containing element has exactly one node. The capsule then
			// becomes a direct source of this node.
			if (topCapsule != null && getOwningNode(topCapsule) == null) {
				String qName = MCUtils.getQualifiedName(topCapsule);
				messages.formatWarning(
						"Top capsule %s is not included directly or indirectly in the sources of this transformation", qName);
				updateNode(node, topCapsule);
				messages.formatInfo("Implicitly added top capsule '%s' to the list of sources for '%s'", qName,
						node.getNameForLog(generator));
			}
		}));

	}

	protected void organizeSources() {
		addTopCapsule();
		// Each element claimed by several nodes is reported. Artifacts stay in every node, and
		// other elements are pruned below.
		for (EObject eObject : multipleNodes) {
			final Set<Node> nodes = inverseMap.get(eObject);
			StringJoiner joiner = new StringJoiner(", ");
			nodes.forEach(n -> joiner.add(n.getNameForLog(generator)));
			messages.formatWarning(new EObjectContext(eObject), "Element is included as source into several TCs : %s", joiner.toString());
			if (eObject instanceof Artifact)
				continue;
			Node[] arr = nodes.toArray(new Node[nodes.size()]);
			// The array follows Node's natural order, so pruning always runs in the same order. A
			// node whose prerequisite also owns the element gives it up. Example: if App and Lib
			// both list element E and App requires Lib, then App drops E and Lib keeps it.
			Arrays.sort(arr);
			for (Node it1 : arr) {
				for (Node it2 : arr) {
					if (it1 == it2)
						continue;
					if (it1.hasPrerequisite(it2)) {
						nodes.remove(it1);
						it1.sources.remove(eObject);
					}
				}
			}
		}
		// After pruning, every remaining source registers its root package with the node that
		// keeps it.
		orderedNodes.forEach(lst -> lst.forEach(node -> node.sources.forEach(eobj -> node.addRootPackage(eobj))));
	}

	public void trace() {
		if (messages.isTraceEnabled() == false)
			return;
		messages.trace("ModelToFileMapping:");
		rootNodes.forEach(n -> messages.trace("Root node %s", n.task.getId()));
		messages.trace("Ordered nodes:");
		// Each header shows the 1-based graph number and that graph's node count.
		AtomicInteger counter = new AtomicInteger(1);
		orderedNodes.forEach(lst -> {
			messages.trace("Graph [%d/%d]", counter.getAndIncrement(), lst.size());
			lst.forEach(n -> {
				messages.trace("Node %s", n.task.getId());
				messages.trace("Sources: ");
				n.getSources().forEach(eobj -> messages.trace("    %s : %s", eobj.eClass().getName(), UMLUtil.getQualifiedText(eobj)));
			});
		});
	}


	@Override
	public void setGenerator(ICPPGenerator generator) {
		this.generator = generator;
	}

	@Override
	public ICPPGenerator getGenerator() {
		return generator;
	}

	public Stream<Node> getOrderedNodes() {
		// Joins the graph lists in root order. With no graphs it returns an empty stream instead
		// of null.
		Stream<Node> nodes = null; 
		for (List<Node> lst : orderedNodes) {
			nodes = nodes == null ? lst.stream() : Stream.concat(nodes, lst.stream());
		}
		return nodes == null ? Collections.<Node>emptyList().stream() : nodes;
	}

	public Node getNode(IModelBuildTask task) {
		// Returns null for tasks not reached from the built root.
		return task2NodeMap.get(task);
	}

	public ISourceExpander getExpander() {
		return expander;
	}

}
