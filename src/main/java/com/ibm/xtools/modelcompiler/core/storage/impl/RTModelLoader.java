package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.AEEnv;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.ibm.xtools.modelcompiler.common.profiles.RTEProfilesLocator;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore.TCFormat;
import com.ibm.xtools.modelcompiler.core.cache.IPropertiesCache;
import com.ibm.xtools.modelcompiler.core.cache.impl.PropertiesCache;
import com.ibm.xtools.modelcompiler.core.cache.impl.RelationshipCache;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoaderFilter;
import com.ibm.xtools.modelcompiler.core.tc.ITransformConfigConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLParserPoolImpl;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Loads transformation configurations and the models they name into an {@link RTResourceSet}.
 * <p>
 * Input files are TCs (converted to build tasks by the {@link ITransformConfigConverter} of
 * {@link ModelCompilerCore#createTCConverter}) or models (.emx, .efx). The sources and top elements
 * of all build tasks, their parents and prerequisites are loaded with their fragments, unless the
 * load option {@link #LOAD_ONLY_TCS} is set. Unresolved sources are errors, or warnings with
 * {@link #IGNORE_UNRESOLVED_REFS}.
 * </p>
 */
public class RTModelLoader implements IRTModelLoader {

	/**
	 * Namespaces of older UML2 versions, read as the current UML metamodel.
	 */
	static final String[] UML_NS_URIS = { "http://www.eclipse.org/uml2/2.1.0/UML", "http://www.eclipse.org/uml2/3.0.0/UML", "http://www.eclipse.org/uml2/4.0.0/UML" };

	Env env;
	AEEnv aeEnv;
	MessageList messages;
	IPlatformURIResolver resolver;
	String[] roots;
	String rootMap;
	IBuildVariants buildVariants;
	Path outputLocation;
	RTResourceSet resourceSet;
	PathmapStoreLoader storeLoader;
	Map<String, List<EObject>> nameCache;
	boolean loaded;
	boolean trackResources;
	Resource.IOWrappedException loadError;

	final Map<String, Object> loadOptions = new HashMap<>();
	final Map<Object, Object> umlLoadOptions = new HashMap<>();
	final List<IModelBuildTask> buildTasks = new ArrayList<>();
	/**
	 * Synchronized so files can be recorded from more than one thread. Iterate only while holding
	 * its lock, as getAllLoadedFiles does.
	 */
	final Set<Path> loadedFiles = Collections.synchronizedSet(new LinkedHashSet<>());
	final RTModelLoaderFilter filter = new RTModelLoaderFilter();
	final FragmentHelper fragmentHelper = new FragmentHelper();
	final RelationshipCache relationshipCache = new RelationshipCache(this);
	final PropertiesCache propertiesCache = new PropertiesCache(this);

	public RTModelLoader() {
		// Shared by every UML load, so the parser pool and the name-to-feature map keep their
		// entries between resources.
		umlLoadOptions.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
		umlLoadOptions.put(XMLResource.OPTION_USE_PARSER_POOL, new XMLParserPoolImpl());
		umlLoadOptions.put(XMLResource.OPTION_USE_XML_NAME_TO_FEATURE_MAP, new HashMap<>());
	}

	@Override
	public void setEnv(Env env) {
		this.env = env;
	}

	@Override
	public Env getEnv() {
		return env;
	}

	@Override
	public void setAEEnv(AEEnv aeEnv) {
		this.aeEnv = aeEnv;
	}

	@Override
	public AEEnv getAEEnv() {
		return aeEnv;
	}

	@Override
	public void setPlatformURIResolver(IPlatformURIResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Returns the resolver given, or one built from the root map or the root patterns.
	 */
	@Override
	public IPlatformURIResolver getPlatformURIResolver() {
		// Built once, on first request; a root map takes precedence over root patterns. Stays null
		// while none was set and env is null.
		if (resolver == null && env != null) {
			PlatformURIResolver platformResolver = new PlatformURIResolver(env);
			resolver = rootMap != null ? platformResolver.readMap(rootMap)
					: platformResolver.readPatterns(roots != null ? roots : new String[0]);
		}
		return resolver;
	}

	@Override
	public void setMessageList(MessageList msgs) {
		this.messages = msgs;
	}

	@Override
	public MessageList getMessageList() {
		return messages;
	}

	@Override
	public void setRoots(String... roots) {
		this.roots = roots;
	}

	@Override
	public String[] getRoots() {
		return roots;
	}

	@Override
	public void setRootMap(String rootMap) {
		this.rootMap = rootMap;
	}

	@Override
	public String getRootMap() {
		return rootMap;
	}

	@Override
	public Map<String, Object> getLoadOptions() {
		return loadOptions;
	}

	/**
	 * @return the EMF options used to load UML resources
	 */
	public Map<Object, Object> getUMLLoadOptions() {
		return umlLoadOptions;
	}

	public IRTModelLoaderFilter getFilter() {
		return filter;
	}

	@Override
	public void setBuildVariants(IBuildVariants buildVariants) {
		this.buildVariants = buildVariants;
	}

	@Override
	public IBuildVariants getBuildVariants() {
		return buildVariants;
	}

	@Override
	public void setOutputLocation(Path out) {
		this.outputLocation = out;
	}

	@Override
	public Path getOutputLocation() {
		return outputLocation;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public List<IModelBuildTask> getBuildTasks() {
		return buildTasks;
	}

	@Override
	public IPropertiesCache getPropertiesCache() {
		return propertiesCache;
	}

	@Override
	public RelationshipCache getRelationshipCache() {
		return relationshipCache;
	}

	/**
	 * Creates the resource set on first use: UML resources for all extensions (.emx, .efx, .epx ...),
	 * older UML namespaces, the pathmaps of the shipped libraries and profiles, and the pathmap
	 * resolver of the environment.
	 */
	@Override
	public RTResourceSet getResourceSet() {
		// env must be set before the first call, since the pathmap resolver is installed on it.
		if (resourceSet == null) {
			resourceSet = new RTResourceSet(this);
			resourceSet.setURIConverter(new RTURIConverter(this));
			Resource.Factory factory = uri -> new RTResource(uri, this);
			Map<String, Object> factories = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
			// The default extension sends every other extension to RTResource too.
			factories.put(Resource.Factory.Registry.DEFAULT_EXTENSION, factory);
			factories.put("emx", factory);
			factories.put("efx", factory);
			factories.put("epx", factory);
			factories.put("ecore", new EcoreResourceFactoryImpl());
			resourceSet.getPackageRegistry().put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
			// Older UML namespaces map to the current metamodel, so models saved with them still
			// load.
			for (String nsURI : UML_NS_URIS) {
				resourceSet.getPackageRegistry().put(nsURI, UMLPackage.eINSTANCE);
			}
			resourceSet.getURIConverter().getURIMap().putAll(RTEProfilesLocator.getURIMappings());
			env.setPathmapResolver(this::openPathmap);
		}
		return resourceSet;
	}

	/**
	 * Returns null when the reference cannot be opened; the failure is only traced.
	 */
	InputStream openPathmap(String ref) {
		try {
			return getResourceSet().getURIConverter().createInputStream(URI.createURI(ref));
		}
		catch (IOException e) {
			trace("Cannot open %s: %s", ref, e.getMessage());
			return null;
		}
	}

	/**
	 * Converts the TCs and loads the models among the given files, then the sources of all build tasks.
	 * @throws Resource.IOWrappedException when a model holds content unknown to the metamodel;
	 * all files are loaded all the same
	 */
	@Override
	public void load(Path... paths) throws IOException {
		// Only the first unrecognized-content error of this load is kept. It is thrown after
		// everything is loaded.
		loadError = null;
		getResourceSet();
		// FragmentHelper needs the resolver for platform:/resource references.
		fragmentHelper.setPaltformURIResolver(getPlatformURIResolver());
		boolean loadModels = !isSet(LOAD_ONLY_TCS);
		boolean ignoreUnresolvedRefs = isSet(IGNORE_UNRESOLVED_REFS);
		ITransformConfigConverter converter = null;

		for (Path path : paths) {
			path = path.toAbsolutePath().normalize();
			// .art files are checked first, because the root-model test also accepts them.
			if (FragmentHelper.isARTModel(path)) {
				trace("Art model %s is converted separately", path);
			}
			else if (FragmentHelper.isRootModel(path) || FragmentHelper.isFragment(path)) {
				if (loadModels) {
					loadModel(URI.createFileURI(path.toString()));
				}
			}
			else {
				// The converter is created once, on the first TC.
				if (converter == null) {
					converter = createTCConverter();
				}
				trace("Loading transformation configuration %s", path);
				IModelBuildTask task = converter.convert(getConvertFlags(ignoreUnresolvedRefs), path);
				if (task != null) {
					buildTasks.add(task);
				}
			}
		}

		// Shared by all tasks, so a parent or prerequisite common to several tasks loads once.
		Set<IModelBuildTask> visited = new HashSet<>();
		for (IModelBuildTask task : buildTasks) {
			loadTask(task, visited, loadModels, ignoreUnresolvedRefs);
		}
		// Pending relationship actions run only after all models are in. The name cache is dropped
		// because the resources changed.
		relationshipCache.processPendingActions();
		clearNameCache();
		loaded = true;

		if (loadError != null) {
			throw loadError;
		}
	}

	boolean isSet(String option) {
		return Boolean.TRUE.equals(loadOptions.get(option));
	}

	int getConvertFlags(boolean ignoreUnresolvedRefs) {
		Object convert = loadOptions.get(ITransformConfigConverter.CONVERT_OPTION);
		// Example: with no convert option and IGNORE_UNRESOLVED_REFS set, the flags are
		// CONVERT_ALL | IGNORE_UNRESOLVED_REFS.
		int flags = convert instanceof Integer ? (Integer) convert : ITransformConfigConverter.CONVERT_ALL;
		if (ignoreUnresolvedRefs) {
			flags |= ITransformConfigConverter.IGNORE_UNRESOLVED_REFS;
		}
		if (isSet(EXPORT_ART)) {
			flags |= ITransformConfigConverter.EXPORT_ART;
		}
		return flags;
	}

	ITransformConfigConverter createTCConverter() {
		Object format = loadOptions.get("TCFormat");
		ITransformConfigConverter converter = ModelCompilerCore.createTCConverter(format instanceof TCFormat ? (TCFormat) format : TCFormat.AUTO);
		converter.setPlatformURIResolver(getPlatformURIResolver());
		converter.setMessageList(messages);
		converter.setBuildVariants(buildVariants);
		converter.setOutputLocation(outputLocation);
		return converter;
	}

	/**
	 * Tracks the TC files of the task and its parents and prerequisites, and loads their sources and top elements.
	 */
	void loadTask(IModelBuildTask task, Set<IModelBuildTask> visited, boolean loadModels, boolean ignoreUnresolvedRefs) {
		// The visited set also stops cycles among parents and prerequisites.
		if (!visited.add(task) || task == ModelCompilerCore.getRTComponent()) {
			return;
		}
		if (trackResources && task.getTCJSPath() != null) {
			loadedFiles.add(task.getTCJSPath());
		}
		if (loadModels && !task.isArtTC()) {
			for (EntityRef ref : task.getSources()) {
				loadSource(task, ref, "source", ignoreUnresolvedRefs);
			}
			for (EntityRef ref : task.getTopElements()) {
				loadSource(task, ref, "top element", ignoreUnresolvedRefs);
			}
		}
		for (IModelBuildTask parent : task.getParents()) {
			loadTask(parent, visited, loadModels, ignoreUnresolvedRefs);
		}
		for (IModelBuildTask prerequisite : task.getPrerequisites()) {
			loadTask(prerequisite, visited, loadModels, ignoreUnresolvedRefs);
		}
	}

	void loadSource(IModelBuildTask task, EntityRef ref, String kind, boolean ignoreUnresolvedRefs) {
		URI uri = ref.getURI();
		// Already resolved references, references without a URI and .art elements need no loading.
		if (ref.getEObject() != null || uri == null || FragmentHelper.isARTElement(uri)) {
			return;
		}
		// A platform:/resource URI is mapped to a file URI first; it becomes null when the
		// resolver cannot map it.
		URI fileURI = uri.isPlatformResource() ? getPlatformURIResolver().resolveAsURI(uri) : uri;
		EObject eObject = null;

		if (fileURI != null) {
			// The resource is loaded without fragment and query; the full URI then picks the
			// element inside it.
			Resource resource = loadModel(fileURI.trimFragment().trimQuery());
			if (resource != null) {
				eObject = resourceSet.getEObject(fileURI, true);
			}
		}
		if (eObject == null) {
			String text = String.format("Cannot resolve %s '%s' of '%s'", kind, ref.getRef(), task.getId());
			if (ignoreUnresolvedRefs) {
				// With IGNORE_UNRESOLVED_REFS an unresolved reference is only a warning. Otherwise
				// the resolver's error is reported before the error.
				messages.formatWarning(text);
			}
			else {
				getPlatformURIResolver().reportResolverError(uri, messages, null);
				messages.formatError(text);
			}
		}
	}

	/**
	 * Loads a model or fragment: a fragment after its root model, a model that has fragments with all of them.
	 * @return the loaded resource, or null if it cannot be read
	 */
	Resource loadModel(URI uri) {
		Path path = uri.isFile() ? Paths.get(uri.toFileString()) : null;
		// When the root has fragments, loading it also loads this fragment, and loadResource below
		// then finds it already loaded.
		if (path != null && FragmentHelper.isFragment(path)) {
			Path root = fragmentHelper.findRootModel(messages, path);
			if (root != null) {
				loadModel(URI.createFileURI(root.toString()));
			}
		}
		Resource resource = loadResource(uri);

		// Only file URIs are scanned for fragments.
		if (path != null && resource instanceof RTResource && ((RTResource) resource).hasFragments()) {
			Path[] fragments = fragmentHelper.findAllFragments(messages, path);
			if (fragments != null) {
				for (Path fragment : fragments) {
					loadResource(URI.createFileURI(fragment.toString()));
				}
			}
			// resolving the containment proxies gives the fragment roots their owners
			EcoreUtil.getAllContents(resource, true).forEachRemaining(eObject -> {});
		}
		return resource;
	}

	Resource loadResource(URI uri) {
		// A resource already loaded is returned as is, so each file is read at most once per
		// resource set.
		Resource resource = resourceSet.getResource(uri, false);
		if (resource == null) {
			resource = resourceSet.createResource(uri);
		}
		if (resource.isLoaded()) {
			return resource;
		}
		trace("Loading %s", uri);
		try {
			resource.load(resourceSet.getLoadOptions());
			return resource;
		}
		catch (Resource.IOWrappedException e) {
			// A partly loaded resource is kept, and only the first such error is remembered for
			// load() to throw.
			if (!resource.getContents().isEmpty()) {
				// content unknown to the metamodel is skipped
				trace("Unrecognized content in %s: %s", uri, e.getMessage());
				if (loadError == null) {
					loadError = e;
				}
				return resource;
			}
			messages.add(new Message(MessageKind.ERROR, Message.convertToText("Failed to load " + uri, e)));
		}
		catch (IOException e) {
			trace("Failed to load %s: %s", uri, e.getMessage());
		}
		// A failed resource is unloaded and removed from the set. A later request then creates it
		// anew instead of finding an empty one.
		resource.unload();
		resourceSet.getResources().remove(resource);
		return null;
	}

	/**
	 * Finds elements by their full qualified name in all loaded resources.
	 */
	@Override
	public List<EObject> findByQName(String[] names) {
		List<EObject> result = new ArrayList<>();
		if (names.length == 0) {
			return result;
		}
		// Candidates come from the name cache by the last segment. The cast holds because the
		// cache only holds NamedElements.
		for (EObject candidate : findByName(names[names.length - 1])) {
			if (matches((NamedElement) candidate, names)) {
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * Finds elements by qualified name in the given resource, or below the element the URI fragment names.
	 * @param ignoreFragments when true, elements in fragments not yet loaded are not searched
	 */
	@Override
	public List<EObject> findByQName(URI parentURI, boolean ignoreFragments, String[] names) {
		Resource resource;
		try {
			// Load failures from getResource come as runtime exceptions and give an empty result.
			resource = getResourceSet().getResource(parentURI.trimFragment(), true);
		}
		catch (RuntimeException e) {
			trace("Cannot load %s: %s", parentURI, e.getMessage());
			return new ArrayList<>();
		}
		if (resource == null || names.length == 0) {
			return new ArrayList<>();
		}
		List<EObject> level = resource.getContents();
		// With a URI fragment the search starts below that element; an unknown fragment gives no
		// match.
		if (parentURI.fragment() != null) {
			EObject parent = resource.getEObject(parentURI.fragment());
			level = parent != null ? children(Collections.singletonList(parent), ignoreFragments) : Collections.emptyList();
		}
		for (int i = 0; i < names.length && !level.isEmpty(); i++) {
			List<EObject> matching = new ArrayList<>();
			for (EObject eObject : level) {
				if (eObject instanceof NamedElement && names[i].equals(((NamedElement) eObject).getName())) {
					matching.add(eObject);
				}
			}
			// Descends one level per segment; the matches of the last segment are the result.
			level = i < names.length - 1 ? children(matching, ignoreFragments) : matching;
		}
		return new ArrayList<>(level);
	}

	static List<EObject> children(List<EObject> parents, boolean ignoreFragments) {
		List<EObject> children = new ArrayList<>();
		for (EObject parent : parents) {
			if (ignoreFragments) {
				// basicIterator does not resolve proxies, so fragments not loaded yet stay
				// unloaded and their proxies are skipped.
				Iterator<EObject> it = ((InternalEList<EObject>) parent.eContents()).basicIterator();
				while (it.hasNext()) {
					EObject child = it.next();
					if (!child.eIsProxy()) {
						children.add(child);
					}
				}
			}
			else {
				children.addAll(parent.eContents());
			}
		}
		return children;
	}

	/**
	 * @param qualifiedName a qualified name
	 * @param separator the separator of its segments (e.g. "::")
	 */
	@Override
	public List<EObject> findByQName(String qualifiedName, String separator) {
		// Pattern.quote makes the separator literal, e.g. "A::B" with "::" gives {"A","B"}. split
		// drops trailing empty segments.
		return findByQName(qualifiedName.split(Pattern.quote(separator)));
	}

	/**
	 * The name must be complete, e.g. {"Model","Pkg","C"} matches C in Pkg in Model only if Model
	 * has no namespace.
	 */
	static boolean matches(NamedElement element, String[] names) {
		NamedElement current = element;
		for (int i = names.length - 1; i >= 0; i--) {
			if (current == null || !names[i].equals(current.getName())) {
				return false;
			}
			current = current.getNamespace();
		}
		return current == null;
	}

	/**
	 * Finds the named elements with the given name in all loaded resources.
	 */
	@Override
	public synchronized List<EObject> findByName(String name) {
		if (nameCache == null) {
			nameCache = new HashMap<>();
			// Built from the resources loaded at that moment and dropped by load() and
			// clearNameCache(). Proper contents stay inside each resource and proxies are not
			// resolved.
			for (Resource resource : new ArrayList<>(getResourceSet().getResources())) {
				TreeIterator<EObject> it = EcoreUtil.getAllProperContents(resource, false);
				while (it.hasNext()) {
					EObject eObject = it.next();
					if (eObject instanceof NamedElement && ((NamedElement) eObject).getName() != null) {
						nameCache.computeIfAbsent(((NamedElement) eObject).getName(), key -> new ArrayList<>()).add(eObject);
					}
				}
			}
		}
		return Collections.unmodifiableList(nameCache.getOrDefault(name, Collections.emptyList()));
	}

	@Override
	public synchronized void clearNameCache() {
		nameCache = null;
	}

	/**
	 * Loads pathmaps: TEXT (see {@link PathmapFileLoader}), BINARY (EMF binary stream: a compressed count,
	 * then pairs of source and target URIs). A STORE is a jar file, see {@link #loadPathmap(Path)}.
	 */
	@Override
	public void loadPathmap(InputStream input, PathmapFileFormat format) {
		try {
			switch (format) {
			case TEXT:
				// While storeLoader is set, jars listed in the text file are collected through
				// addPathmapStore and loaded together afterwards.
				storeLoader = new PathmapStoreLoader(this);
				try (PathmapFileLoader fileLoader = new PathmapFileLoader(this, input)) {
					fileLoader.load();
				}
				storeLoader.load(getResourceSet().getURIConverter().getURIMap());
				storeLoader = null;
				break;

			case BINARY:
				BinaryResourceImpl.EObjectInputStream in = new BinaryResourceImpl.EObjectInputStream(input, null);
				// The count comes first, then each source URI is read before its target.
				for (int count = in.readCompressedInt(); count > 0; count--) {
					URI src = in.readURI();
					addPathmapVariable(src, in.readURI());
				}
				break;

			case STORE:
				error("Pathmap store must be read from a jar file");
				break;
			}
		}
		catch (IOException e) {
			error("Failed to load pathmap variables: %s", e.getMessage());
		}
	}

	/**
	 * Loads pathmaps from a jar store (.jar) or from a text file.
	 */
	@Override
	public void loadPathmap(Path path) {
		if (!Files.isRegularFile(path)) {
			error("Failed to find pathmap file %s", path);
		}
		else if (path.toString().endsWith(".jar")) {
			storeLoader = new PathmapStoreLoader(this);
			storeLoader.addFile(path);
			storeLoader.load(getResourceSet().getURIConverter().getURIMap());
			storeLoader = null;
		}
		else {
			try (InputStream in = Files.newInputStream(path)) {
				loadPathmap(in, PathmapFileFormat.TEXT);
			}
			catch (IOException e) {
				error("Failed to read pathmap file %s: %s", path, e.getMessage());
			}
		}
	}

	/**
	 * Adds a jar store listed in a pathmap file.
	 */
	public void addPathmapStore(Path jar) {
		// Outside loadPathmap, storeLoader is null and the jar is ignored.
		if (storeLoader != null) {
			storeLoader.addFile(jar);
		}
	}

	/**
	 * @param key a variable name, or a pathmap or platform URI
	 * @param value a file path, or a file, jar or platform URI
	 */
	@Override
	public void addPathmapVariable(String key, String value) {
		URI src = URI.createURI(key.indexOf(':') > 0 ? key : "pathmap://" + key + "/");
		// Plain paths are made absolute against the working directory.
		URI trg = value.startsWith("file:") || value.startsWith("jar:") || value.startsWith("platform:") ? URI.createURI(value)
				: URI.createFileURI(Paths.get(value).toAbsolutePath().toString());
		if (src.toString().endsWith("/") && !trg.toString().endsWith("/")) {
			trg = trg.appendSegment("");
		}
		addPathmapVariable(src, trg);
	}

	public void addPathmapVariable(URI src, URI trg) {
		trace("Adding pathmap variable %s = %s", src, trg);
		getResourceSet().getURIConverter().getURIMap().put(src, trg);
	}

	@Override
	public void setTrackResouces(boolean enabled) {
		this.trackResources = enabled;
	}

	@Override
	public boolean isTrackingResourcesEnabled() {
		return trackResources;
	}

	/**
	 * Records a model file read, if tracking is on.
	 */
	public void trackLoadedFile(URI uri) {
		if (trackResources && uri.isFile()) {
			Path path = Paths.get(uri.toFileString());
			// Only existing regular files are recorded.
			if (Files.isRegularFile(path)) {
				loadedFiles.add(path);
			}
		}
	}

	@Override
	public Set<Path> getAllLoadedFiles() {
		// Copying under the set's lock avoids a ConcurrentModificationException from a concurrent
		// add.
		synchronized (loadedFiles) {
			return Collections.unmodifiableSet(new LinkedHashSet<>(loadedFiles));
		}
	}

	public void trace(String msg, Object... args) {
		if (messages != null) {
			messages.trace(msg, args);
		}
	}

	public void error(String msg, Object... args) {
		// Unlike trace, this needs a message list to be set.
		messages.formatError(msg, args);
	}

	@Override
	public void dispose() {
		// Load options and the resolver are kept; the next getResourceSet() creates a new resource
		// set.
		if (resourceSet != null) {
			resourceSet.dispose();
			resourceSet = null;
		}
		buildTasks.clear();
		loadedFiles.clear();
		clearNameCache();
		loaded = false;
	}
}
