/*
 * Models one build configuration whose sources, top elements, prerequisites and properties can
 * come from its parent tasks when it has none of its own. Lookups that find nothing locally walk
 * the parent graph, using a visited set so cycles end. getSources, getTopElements and getProperty
 * copy the first value found into this task, so later calls read it as local and do not see later
 * changes in the parents. getProperty falls back to TransformationDefaults. getOutputURI resolves
 * the target container property, with variables substituted, into a platform or file URI and
 * caches it.
 */
package com.ibm.xtools.modelcompiler.core.task.impl;

import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.tcjs.IPrerequisiteList;
import com.hcl.xtools.modelcompiler.common.tcjs.ISources;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.emf.common.util.URI;

public class ModelBuildTask implements IModelBuildTask {

	/**
	 * File URI of the path, or the URI given to the second constructor.
	 */
	protected final URI								id;
	/**
	 * Null when the task was built from a URI.
	 */
	protected final Path							path;
	protected String								modelProjectName;
	protected String								label;
	/**
	 * Null when the task was built from a URI, so TCONFIG_NAME then maps to null in
	 * resolveLocation.
	 */
	protected String								name;

	/**
	 * Ordered set of entity references whose isSet flag records whether the value was given
	 * explicitly, even if the set is now empty.
	 */
	static class Sources extends LinkedHashSet<EntityRef> implements ISources {
		private static final long serialVersionUID = -2016035768118791294L;
		volatile boolean isSet = false;

		@Override
		public boolean isSet() {
			return isSet;
		}

		@Override
		public void unset() {
			clear();
			isSet = false;
		}

		void markAsSet() {
			isSet = true;
		}

		@Override
		public boolean add(EntityRef e) {
			if (e != null) {
				isSet = true;
			}
			// A null element is still stored, but it does not mark the set.
			return super.add(e);
		}

		@Override
		public boolean addAll(Collection<? extends EntityRef> c) {
			if (c != null && !c.isEmpty()) {
				isSet = true;
			}
			return super.addAll(c);
		}
	}

	/**
	 * Prerequisite list with the same isSet flag as Sources, so an explicitly set empty list can
	 * be told apart from one that was never set.
	 */
	static class PrerequisiteList extends ArrayList<IModelBuildTask> implements IPrerequisiteList {
		private static final long serialVersionUID = -3441397289389346286L;
		volatile boolean isSet = false;

		@Override
		public boolean isSet() {
			return isSet;
		}

		void markAsSet() {
			isSet = true;
		}

		@Override
		public void unset() {
			clear();
			isSet = false;
		}

		@Override
		public boolean add(IModelBuildTask e) {
			if (e != null) {
				isSet = true;
			}
			return super.add(e);
		}

		@Override
		public void add(int index, IModelBuildTask element) {
			if (element != null) {
				isSet = true;
			}
			super.add(index, element);
		}

		@Override
		public boolean addAll(Collection<? extends IModelBuildTask> c) {
			if (c != null && !c.isEmpty()) {
				isSet = true;
			}
			return super.addAll(c);
		}

		@Override
		public boolean addAll(int index, Collection<? extends IModelBuildTask> c) {
			if (c != null && !c.isEmpty()) {
				isSet = true;
			}
			return super.addAll(index, c);
		}
	}

	protected final Sources							sources = new Sources();
	protected final Sources							topElements = new Sources();
	protected final PrerequisiteList				prerequisites = new PrerequisiteList();
	protected final List<IModelBuildTask>			parents = new ArrayList<IModelBuildTask>();
	protected final Map<String, Object>				properties = new LinkedHashMap<String, Object>();
	protected URI									outputLocation;
	/**
	 * Both sets are only exposed through getters here and are filled by callers.
	 */
	protected final Set<URI>						missingParents = new LinkedHashSet<URI>();
	protected final Set<URI>						missingPrerequsites = new LinkedHashSet<URI>();
	protected final Env								env;
	protected final MessageList						messages;
	protected boolean 								isArtTC = false;
	protected boolean								exportArt = false;
	
	public static final String						dot = "."; //$NON-NLS-1$

	public ModelBuildTask(Env env, Path path, MessageList messages) {
		this.env = env;
		this.id = URI.createFileURI(path.toString());
		this.path = path;
		this.label = path.toString();
		this.name = URI.decode(Env.fileNameNoExt(path));
		// The file name without its extension, URI-decoded.
		this.messages = messages;
	}

	public ModelBuildTask(Env env, URI uri, MessageList messages) {
		this.env = env;
		this.id = uri;
		this.path = null;
		this.label = uri.toString();
		this.messages = messages;
	}

	@Override
	public URI getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getName() {
		return name;
	}

	public ISources internalGetSources() {
		return sources;
	}

	@Override
	public ISources getSources() {
		if (!sources.isEmpty()) {
			return sources;
		}
		// Walks breadth-first from this task. The first task with non-empty sources supplies them.
		// Every parent must be a ModelBuildTask, or the cast fails. Copying them in also marks
		// this task's sources as set.
		Set<IModelBuildTask> visited = new HashSet<>();
		Deque<IModelBuildTask> deque = new ArrayDeque<>();
		deque.add(this);
		while (!deque.isEmpty()) {
			ModelBuildTask curr = (ModelBuildTask) deque.poll();
			if (!visited.add(curr)) {
				continue;
			}
			if (!curr.sources.isEmpty()) {
				sources.addAll(curr.sources);
				break;
			}
			deque.addAll(curr.getParents());
		}
		return sources;
	}

	protected String resolveLocation(String loc) {
		if (loc == null) {
			return null;
		}
		// TCONFIG_NAME is mapped to this task's name. Other variables are looked up through env.
		VarReplacer varReplacer = new VarReplacer((env)).map("TCONFIG_NAME", this.name); //$NON-NLS-1$
		String resolvedLoc = varReplacer.replace(loc).trim();
		if (messages != null) {
			// Each variable that is still undefined gives one warning, but the partly replaced
			// string is still returned.
			varReplacer.getUndefinedVars().stream().forEach(
					name -> messages.formatWarning("Cannot resolve variable '%s' in target project location property:'%s' ", name, loc)); //$NON-NLS-1$
		}
		return resolvedLoc;
	}

	@Override
	public URI getOutputURI() {
		// A cached result is returned as is. A null result is never cached, so it is computed
		// again on the next call.
		if (outputLocation != null) {
			return outputLocation;
		}
		// In ART export mode the model project name is used as given, without variable
		// substitution.
		String targetProject = exportArt ? modelProjectName : resolveLocation((String) getProperty("CONTEXT_TARGET_CONTAINER")); //$NON-NLS-1$
		if (targetProject == null) {
			return null;
		}
		// Resolved before the "." check, so undefined variables in it are warned about even when
		// it is not used.
		String targetLocation = resolveLocation((String) getProperty("com.ibm.xtools.umldt.rt.transform.TargetLocation")); //$NON-NLS-1$
		if (dot.equals(targetProject)) {
			// "." names the workspace root as a platform resource URI.
			outputLocation = URI.createPlatformResourceURI(dot, true);
			return outputLocation;
		}
		Path projectPath = null;
		try {
			projectPath = Paths.get(targetProject).normalize();
		}
		catch (InvalidPathException e) {
			if (messages == null) {
				return null;
			}
			if (this.path == null) {
				messages.formatError(new FileContext(this.path), String.format("Workspace output path is not valid : %s", e.getMessage())); //$NON-NLS-1$
			}
			else {
				messages.formatError(new FileContext(this.path), String.format("Workspace output path for '%s' is not valid : %s", label, e.getMessage())); //$NON-NLS-1$
			}
			return null;
		}
		String projectPathString = projectPath.toString();

		// On Windows the leading slash is always dropped. Elsewhere it is kept only when the path
		// has more than two segments and its first two exist on disk. For example, "/MyProj"
		// becomes "MyProj", while "/home/user/out" stays absolute if /home/user exists.
		if (projectPathString.startsWith("/")) { //$NON-NLS-1$
			if (Env.IS_WIN || (projectPath.getNameCount() <= 2 || !projectPath.getRoot().resolve(projectPath.subpath(0, 2)).toFile().exists())) {
				// drop the leading slash unless it denotes an existing absolute location
				projectPathString = projectPathString.substring(1);
				projectPath = Paths.get(projectPathString);
			}
		}

		if (projectPath.isAbsolute()) {
			return outputLocation = URI.createFileURI(projectPathString);
		}
		// A single relative segment with no target location is a workspace project. For example,
		// "MyProj" becomes platform:/resource/MyProj.
		if (targetLocation == null && projectPath.getNameCount() == 1) {
			return outputLocation = URI.createPlatformResourceURI(projectPathString, true);
		}
		// The base is the target location, then the workspace_loc variable, then the current
		// directory. For example, "proj/out" with workspace_loc "/ws" gives file:/ws/proj/out.
		if (targetLocation == null) {
			targetLocation = env.getenv("workspace_loc"); //$NON-NLS-1$
		}
		Path loc = targetLocation != null ? Paths.get(targetLocation, projectPathString) : env.getCWD().resolve(projectPath);
		return outputLocation = URI.createFileURI(loc.toString());
	}

	@Override
	public List<IModelBuildTask> getParents() {
		return parents;
	}

	@Override
	public IPrerequisiteList getPrerequisites() {
		return prerequisites;
	}

	@Override
	public IPrerequisiteList getInheritedPrerequisites() {
		// An explicitly set prerequisite list, even an empty one, stops inheritance and gives a
		// new empty list. The search is depth-first in declared parent order, because each task's
		// parents are pushed onto the front in reverse. The first non-empty list found is returned
		// as the parent's own list, not a copy.
		if (!prerequisites.isSet() && !parents.isEmpty()) {
			Set<IModelBuildTask> visited = new HashSet<>();
			Deque<IModelBuildTask> deque = new ArrayDeque<>();
			deque.addAll(parents);
			while (!deque.isEmpty()) {
				IModelBuildTask t = deque.poll();
				if (!visited.add(t)) {
					continue;
				}
				if (!t.getPrerequisites().isEmpty()) {
					return t.getPrerequisites();
				}
				for (int i = t.getParents().size() - 1; i >= 0; i--) {
					deque.addFirst(t.getParents().get(i));
				}
			}
		}
		return new PrerequisiteList();
	}

	Map<String, Object> getLocalProperties() {
		return properties;
	}

	public Set<EntityRef> internalGetTopElements() {
		return topElements;
	}

	@Override
	public ISources getTopElements() {
		if (!topElements.isEmpty()) {
			return topElements;
		}
		Set<IModelBuildTask> visited = new HashSet<>();
		Deque<IModelBuildTask> deque = new ArrayDeque<>();
		deque.add(this);
		while (!deque.isEmpty()) {
			ModelBuildTask curr = (ModelBuildTask) deque.poll();
			if (!visited.add(curr)) {
				continue;
			}
			if (!curr.topElements.isEmpty()) {
				topElements.addAll(curr.topElements);
				break;
			}
			deque.addAll(curr.getParents());
		}
		return topElements;
	}

	@Override
	public Object getProperty(String property) {
		// A local value of null counts as absent.
		Object value = properties.get(property);
		if (value != null) {
			return value;
		}
		Object defaultValue = TransformationDefaults.getDefaultValue(property);
		// Breadth-first over the ancestors. An inherited value equal to the default is skipped, so
		// a more distant ancestor's non-default value can still win.
		Queue<IModelBuildTask> tasks = new ArrayDeque<>();
		Set<IModelBuildTask> visited = new HashSet<>();
		tasks.addAll(parents);
		while (!tasks.isEmpty()) {
			IModelBuildTask curr = tasks.poll();
			if (!visited.add(curr)) {
				continue;
			}
			value = curr.getLocalProperty(property);
			if (value != null && !value.equals(defaultValue)) {
				// The inherited value is cached locally, so later changes in the parent are not
				// seen here.
				properties.put(property, value);
				return value;
			}
			tasks.addAll(curr.getParents());
		}
		// Null is returned when no ancestor and no default has the property. Nothing is cached in
		// that case.
		if (defaultValue != null) {
			this.properties.put(property, defaultValue);
		}
		return defaultValue;
	}

	@Override
	public void setProperty(String property, Object value) {
		properties.put(property, value);
	}

	@Override
	public Object getLocalProperty(String property) {
		return properties.get(property);
	}

	@Override
	public Map<String, Object> localProperties() {
		// Read-only view. Changes still go through setProperty.
		return Collections.unmodifiableMap(properties);
	}

	@Override
	public Set<URI> getMissingParents() {
		return missingParents;
	}

	@Override
	public Set<URI> getMissingPrerequisites() {
		return missingPrerequsites;
	}

	@Override
	public Env getEnv() {
		return env;
	}

	@Override
	public void markAsSet(String property) {
		// Only these two keys are recognised. Any other property name is ignored.
		if ("com.ibm.xtools.umldt.rt.transform.Prerequisites".equals(property)) { //$NON-NLS-1$
			prerequisites.markAsSet();
		}
		else if ("CONTEXT_SOURCE".equals(property)) { //$NON-NLS-1$
			sources.markAsSet();
		}
	}

	@Override
	public void unset(String property) {
		// Only prerequisites can be unset. This clears them and re-enables inheritance.
		if ("com.ibm.xtools.umldt.rt.transform.Prerequisites".equals(property)) { //$NON-NLS-1$
			prerequisites.unset();
		}
	}

	@Override
	public void setArtTC(boolean b) {
		isArtTC = b;
	}
	
	@Override
	public boolean isArtTC() {
		return isArtTC;
	}

	@Override
	public Path getTCJSPath() {
		return path;
	}
	
	public void setExportArt(boolean b) {
		this.exportArt = b;
	}
	
	public void setModelProjectName(String modelProjectName) {
		this.modelProjectName = modelProjectName;
	}
	
	public String getModelProjectName() {
		return this.modelProjectName;
	}
}
