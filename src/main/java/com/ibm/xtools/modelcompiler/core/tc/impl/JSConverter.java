/*
 * Loads a JavaScript transformation configuration file with a TCJS loader and copies the loader's
 * evaluation messages into the MessageList. It then turns the loaded configurations into a graph
 * of ModelBuildTask objects and returns the task for the requested file. setPlatformURIResolver
 * and setMessageList must run before convert, because they build the path resolver and progress
 * monitor that convert hands to the loader. The inner Converter visits every configuration once
 * and creates tasks lazily through map, so parents and prerequisites share task instances.
 * TCConverter lets the loader pull in XML configurations by converting them into in-memory
 * JavaScript.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.transform.tcjs.TCJS;
import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSLoader;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.api.IPathResolver;
import com.hcl.xtools.transform.tcjs.api.IProgressMonitor;
import com.hcl.xtools.transform.tcjs.api.ITCConverter;
import com.hcl.xtools.transform.tcjs.api.ITCDescriptor;
import com.hcl.xtools.transform.tcjs.impl.DefaultProgressMonitor;
import com.hcl.xtools.transform.tcjs.impl.EvalError;
import com.hcl.xtools.transform.tcjs.impl.JSTC;
import com.hcl.xtools.transform.tcjs.impl.cpp.CPPDescriptor;
import com.hcl.xtools.transform.tcjs.impl.cpp.ICPPEnums;
import com.hcl.xtools.transform.tcjs.threads.ThreadsConverter;
import com.ibm.xtools.modelcompiler.core.task.impl.ModelBuildTask;
import com.ibm.xtools.modelcompiler.core.task.impl.TransformationDefaults;
import com.ibm.xtools.modelcompiler.core.tc.CppDocCommentStyle;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.ScriptException;

import org.eclipse.emf.common.util.URI;

public class JSConverter implements ITransformConfigConverter {

	/**
	 * Prefix that marks file URIs in references and configuration ids before they are turned into
	 * plain paths or platform strings.
	 */
	public static final String FILE_SCHEME = "file:"; //$NON-NLS-1$

	/**
	 * Shared message sink, also handed to every ModelBuildTask created in map.
	 */
	MessageList messages;
	IPathResolver jsPathResolver;
	IPlatformURIResolver platformResolver;
	IProgressMonitor monitor;
	IBuildVariants buildVariants;
	private Path outputLocation;

	/**
	 * Field initializers run before this body, so enumMapping and cppDescriptor already exist
	 * here; the four property ids registered below are the only ones whose string values go
	 * through selectIndex.
	 */
	public JSConverter() {
		enumMapping.put("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType", ICPPEnums.MakeType); //$NON-NLS-1$
		enumMapping.put("com.ibm.xtools.umldt.rt.transform.Environment", ICPPEnums.CppEnvironment); //$NON-NLS-1$
		enumMapping.put("com.ibm.xtools.umldt.rt.transform.DocCommentStyle", ICPPEnums.CppDocCommentStyle); //$NON-NLS-1$
		enumMapping.put("com.ibm.xtools.umldt.rt.transform.Type", ICPPEnums.CppTransformType); //$NON-NLS-1$

		CPPDescriptor.registerDefaultValues(new TransformationDefaults());
	}

	/**
	 * The arrays stored here are the ICPPEnums constants themselves, because selectIndex picks the
	 * literal table by comparing references with ==, not by comparing contents.
	 */
	final Map<String, String[]> enumMapping = new HashMap<>();

	final ITCDescriptor cppDescriptor = TCJSFacade.getDescriptor("com.ibm.xtools.umldt.rt.transform.cpp.UML2CppTransform"); //$NON-NLS-1$

	/**
	 * Property ids that convert(Path) looks at for every configuration; a configuration key
	 * outside this set is never copied to a task.
	 */
	final Set<String> allProperties = cppDescriptor.getAllProperties();

	/**
	 * Single-use helper created for one convert call; it owns the configuration-to-task mapping,
	 * so tasks are never shared between calls.
	 */
	class Converter {

		final List<IJSTransformConfiguration> resultList;
		final Map<String, Set<IJSTransformConfiguration>> resultMap;
		/**
		 * Guarantees one task per configuration object, even when a configuration is first reached
		 * as someone's parent or prerequisite; insertion order follows first use.
		 */
		final Map<IJSTransformConfiguration, ModelBuildTask> mapping = new LinkedHashMap<>();
		/**
		 * Every task created by map is appended here in creation order.
		 */
		final List<IModelBuildTask> tasks = new ArrayList<>();
		final boolean ignoreUnresolvedRefs;
		final boolean exportArt;

		Converter(List<IJSTransformConfiguration> resultList, Map<String, Set<IJSTransformConfiguration>> resultMap,
				boolean ignoreUnresolvedRefs, boolean exportArt) {
			this.resultList = resultList;
			this.resultMap = resultMap;
			this.ignoreUnresolvedRefs = ignoreUnresolvedRefs;
			this.exportArt = exportArt;

			// Runs before any prerequisite is mapped, since mapPrerequisites compares references
			// against XMLConverter.RTComponent.
			XMLConverter.initRTComponent();
		}

		/**
		 * The creating lambda never calls map, so computeIfAbsent is not re-entered even though
		 * mapParents and mapPrerequisites call map while the main loop is running.
		 */
		ModelBuildTask map(IJSTransformConfiguration tc) {
			final IJSTransformConfiguration fTc = tc;
			return mapping.computeIfAbsent(tc, (t) -> {
				// prefer a file path as build input, fall back to the URI
				Path path = mapToPath(fTc.getId());
				ModelBuildTask result; 
				if (path != null) {
					result = new ModelBuildTask(platformResolver.getEnv(), path, messages);
				} else {
					// Reached for platform:/plugin and pathmap: ids, and whenever the platform
					// resolver yields no path.
					result = new ModelBuildTask(platformResolver.getEnv(), URI.createURI(fTc.getId()), messages);
				}
				tasks.add(result);
				// The export flag comes from the convert flags and is applied to every task,
				// including parents and prerequisites.
				result.setExportArt(exportArt);
				return result;
			});
		}

		String fileRefToPathString(String ref) {
			return URI.createURI(ref).toFileString();
		}

		/**
		 * Turns a configuration id into a filesystem path, or returns null for plugin and pathmap
		 * ids that have no workspace file.
		 */
		Path mapToPath(String ref) {
			Path path = null;
			if (ref.startsWith("platform:/resource")) { //$NON-NLS-1$
				// Decoding first turns escapes such as %20 into spaces before the workspace URI is
				// handed to the resolver.
				URI uri = URI.createURI(URI.decode(ref));
				path = platformResolver.resolveAsPath(uri);
			} else if (ref.startsWith(FILE_SCHEME)) {
				path = Paths.get(fileRefToPathString(ref));
			} else if (ref.startsWith("platform:/plugin") || ref.startsWith("pathmap:")) {
				return null;
			} else {
				// Any other id is taken as a plain filesystem path, relative or absolute.
				path = Paths.get(ref);
			}

			return path;
		}

		/**
		 * Resolves the reference against the configuration's own URI. For example, "../m.emx"
		 * against "platform:/resource/P/tc/a.tcjs" gives "platform:/resource/P/m.emx". A reference
		 * that cannot be parsed or resolved is reported and skipped, and the other sources are
		 * still added.
		 */
		void addSourceRef(String sourceString, Set<EntityRef> result, ModelBuildTask task, URI currUri) {
			try {
				String noSegmentUri = resolve(sourceString, currUri);
				result.add(new EntityRef(noSegmentUri));
			} catch (IllegalArgumentException e) {
				messages.formatError("Cannot convert source reference '%s' of '%s'", sourceString, task.getId());
			}
		}

		/**
		 * Converts every loaded configuration, not only the requested one, because the requested
		 * one may point at the others. It then chooses which task to return.
		 */
		IModelBuildTask convert(Path path) {
			//matching path
			AtomicReference<ModelBuildTask> result = new AtomicReference<>(null);
			// Platform-form key, used both for the id match in the loop and for the resultMap
			// lookup below.
			String pathStr = normalizeRef(path.normalize().toString());

			resultList.forEach(tc -> {
				ModelBuildTask task = map(tc);
				Path tcjsPath = TCJS.getTCJSPath(tc);
				// currUri is the base for every relative reference in this configuration; it falls
				// back to the requested file when the configuration has no TCJS path of its own.
				URI currUri = platformResolver.deresolve(tcjsPath == null ? path : tcjsPath);
				// For "platform:/resource/My%20Proj/a.tcjs" the segments are "resource",
				// "My%20Proj", "a.tcjs", so the project name becomes "My Proj".
				task.setModelProjectName(URI.decode(currUri.segment(1)));

				task.setArtTC("com.ibm.xtools.umldt.rt.transform.cpp.ArtToCppTransform".equals(tc.getDescriptorId())); //$NON-NLS-1$

				// Only the first configuration whose id matches the path is kept; an
				// AtomicReference is used because the lambda cannot assign a local variable.
				if (result.get() == null && matchTCWithPath(pathStr, tc)) {
					result.compareAndSet(null, task);
				}

				// References are linked before properties are copied, so task.getParents() already
				// reflects the parents found when defaults are decided below.
				mapSources(tc.get("sources"), task, currUri); //$NON-NLS-1$
				mapParents(tc.get("parents"), task, currUri); //$NON-NLS-1$
				mapPrerequisites(tc.get("prerequisites"), task, currUri); //$NON-NLS-1$

				allProperties.forEach(prop -> {
					// These two ids are never copied raw; the source and prerequisite sets are
					// filled by mapSources and mapPrerequisites instead.
					if (prop.equals("com.ibm.xtools.umldt.rt.transform.Prerequisites") //$NON-NLS-1$
							|| prop.equals("sources")) { //$NON-NLS-1$
						return;
					}
					// Properties absent from the configuration stay unset on the task.
					if (!tc.containsKey(prop)) {
						return;
					}
					if (prop.equals("com.ibm.xtools.umldt.rt.transform.TargetLocation")) { //$NON-NLS-1$
						task.setProperty(prop, tc.get(prop));
						return;
					}
					if (prop.equals("CONTEXT_TARGET_CONTAINER")) { //$NON-NLS-1$
						task.setProperty(prop, tc.get(prop));
						return;
					}
					if (prop.equals("com.ibm.xtools.umldt.rt.transform.cpp.TopCapsule")) { //$NON-NLS-1$
						// The top capsule is resolved like a source reference and goes into the
						// top elements instead of a property.
						addSourceRef((String) tc.get(prop), task.internalGetTopElements(), task, currUri);
						return;
					}
					if (prop.equals("com.ibm.xtools.umldt.rt.transform.cpp.Threads")) { //$NON-NLS-1$
						convertThreads(task, tc.get(prop));
						return;
					}
					Object value = tc.get(prop);

					// For example, a MakeType value "GNU_make" is stored as 2. An unknown literal
					// yields null and leaves the property unset. A non-string value for an enum
					// property falls through to the list, set or plain branches.
					String[] emapping = enumMapping.get(prop);
					if (emapping != null && value instanceof String) {
						Integer index = selectIndex((String) value, emapping);
						if (index != null) {
							task.setProperty(prop, index);
						}
					} else if (XML2JS.isListProp(prop)) {
						task.setProperty(prop, toList(value));
					} else if (XML2JS.isSetProp(prop)) {
						task.setProperty(prop, toSet(value));
					} else {
						task.setProperty(prop, value);
					}
				});

				// Art tasks also get target and build paths computed from the configuration; the
				// target path depends on outputLocation, which is set through setOutputLocation.
				if (task.isArtTC()) {
					task.setProperty("targetProjectPath", TCJS.getTargetPath(tc, outputLocation)); //$NON-NLS-1$
					task.setProperty("projectBuildPath", TCJS.getTargetBuildPath(tc)); //$NON-NLS-1$
					task.setProperty("libraryName", TCJS.getLibrary(tc)); //$NON-NLS-1$
				}

				// Defaults go only to tasks with no resolved parents; unresolved parents, kept in
				// getMissingParents, do not count.
				if (task.getParents().isEmpty()) {
					TransformationDefaults.apply(task);
				}
			});

			// Copied so that removals do not change the loader's resultMap.
			Set<IJSTransformConfiguration> configs =
					new LinkedHashSet<>(resultMap.getOrDefault(pathStr, Collections.emptySet()));
			//remove configurations without tasks, and the templates they are defined from
			for (IJSTransformConfiguration config : configs.toArray(new IJSTransformConfiguration[0])) {
				IModelBuildTask task = mapping.get(config);
				if (task == null) {
					configs.remove(config);
				} else {
					IJSTransformConfiguration template = (IJSTransformConfiguration) config.get("$definedFrom"); //$NON-NLS-1$
					if (template != null) {
						configs.remove(template);
					}
				}
			}
			// A single surviving configuration wins; otherwise the first id match from the loop is
			// returned, which may be null.
			if (configs.size() == 1) {
				IJSTransformConfiguration config = configs.iterator().next();
				return mapping.get(config);
			}
			return result.get();
		}

		/**
		 * Strips the file scheme from both sides and compares without case, so
		 * "platform:/resource/P/A.tcjs" matches the id "platform:/resource/p/a.tcjs".
		 */
		boolean matchTCWithPath(String pathStr, IJSTransformConfiguration tc) {
			String k1 = pathStr;
			String k2 = tc.getId();
			if (k1.startsWith(FILE_SCHEME)) {
				k1 = fileRefToPathString(k1);
			}
			if (k2.startsWith(FILE_SCHEME)) {
				k2 = fileRefToPathString(k2);
			}
			return k1.equalsIgnoreCase(k2);
		}

		/**
		 * Only map values are converted; any other value leaves the threads property unset. The
		 * whole object goes to ThreadsConverter.
		 */
		void convertThreads(ModelBuildTask task, Object object) {
			Map<?, ?> m = safeCast(object);
			if (m == null) {
				return;
			}
			task.setProperty("com.ibm.xtools.umldt.rt.transform.cpp.Threads", ThreadsConverter.convertThreads(object)); //$NON-NLS-1$
		}

		/**
		 * Produces the key form used by resultMap: file URIs and plain paths are normalized and
		 * deresolved to platform strings, while platform: and pathmap: references are returned
		 * unchanged.
		 */
		String normalizeRef(String ref) {
			if (ref.startsWith(FILE_SCHEME)) {
				Path path = Paths.get(java.net.URI.create(ref)).normalize();
				return jsPathResolver.convertToPlatform(path);
			}
			if (ref.startsWith("platform:") || ref.startsWith("pathmap:")) {
				return ref;
			}
			return jsPathResolver.convertToPlatform(
				Paths.get(ref).normalize());
		}

		/**
		 * Looks up the normalized key first. If that key still starts with file:, the plain path
		 * string is used as a fallback, but only when the first key is absent from resultMap. When
		 * several configurations share a key, the first in the set's iteration order is returned.
		 */
		IJSTransformConfiguration find(String ref) {
			String normalized = normalizeRef(ref);
			String secondKey = null;
			if (normalized.startsWith(FILE_SCHEME)) {
				secondKey = fileRefToPathString(normalized);
			}
			Set<IJSTransformConfiguration> configs =
					resultMap.getOrDefault(normalized, secondKey != null ? resultMap.get(secondKey) : Collections.emptySet());
			if (configs == null || configs.isEmpty()) {
				return null;
			}
			return configs.iterator().next();
		}

		/**
		 * Only the map values are used; keys are ignored. Each string is resolved against currUri
		 * before lookup, and any other type is reported as an error.
		 */
		void mapParents(Object object, ModelBuildTask task, URI currUri) {
			Map<?, ?> m = safeCast(object);
			if (m == null) {
				return;
			}

			m.values().forEach(it -> {
				if (it instanceof String) {
					IJSTransformConfiguration tc = find(resolve((String) it, currUri));
					if (tc == null) {
						// The flag only lowers the severity; the missing parent is recorded either
						// way.
						if (ignoreUnresolvedRefs) {
							messages.formatWarning("Cannot find parent TC '%s'", it);
						} else {
							messages.formatError("Cannot find parent TC '%s'", it);
						}
						//keep reference in the missingParents set for information
						task.getMissingParents().add(URI.createURI((String) it));
					} else {
						ModelBuildTask parent = map(tc);
						task.getParents().add(parent);
					}
				} else {
					messages.formatError("Cannot convert parent reference %s of type %s", it, it.getClass());
				}
			});
		}

		void mapPrerequisites(Object object, ModelBuildTask task, URI currUri) {
			Map<?, ?> m = safeCast(object);
			if (m == null) {
				return;
			}

			//mark as set even when no elements
			task.markAsSet("com.ibm.xtools.umldt.rt.transform.Prerequisites"); //$NON-NLS-1$

			// Mutable flag that the lambda can change, so RTComponent is added at most once
			// however often it is listed.
			final AtomicBoolean addRTComponent = new AtomicBoolean(true);
			m.values().forEach(it -> {
				if (it instanceof String) {
					// JSTC.getRef builds the reference used both for the RTComponent comparison
					// and for lookup.
					String ref = JSTC.getRef((String) it, currUri, jsPathResolver);
					if (ref.equals(XMLConverter.RTComponent.getId().toString())) {
						// special case for RTComponent
						if (addRTComponent.compareAndSet(true, false)) {
							// add only once
							task.getPrerequisites().add(XMLConverter.RTComponent);
							addRTComponent.set(false);
						}
						return;
					}
					IJSTransformConfiguration tc = find(ref);
					if (tc == null) {
						if (ignoreUnresolvedRefs) {
							messages.formatWarning("Cannot find prerequisite TC '%s'", it);
						} else {
							messages.formatError("Cannot find prerequisite TC '%s'", it);
						}
						//keep reference in the missingPrerequisites set for information
						task.getMissingPrerequisites().add(URI.createURI(ref));
					} else {
						ModelBuildTask prereq = map(tc);
						task.getPrerequisites().add(prereq);
					}
				} else {
					messages.formatError("Cannot convert prerequisite reference %s of type %s", it, it.getClass());
				}
			});
		}

		/**
		 * Adds every string value as a source resolved against currUri; any other value type is
		 * reported and skipped.
		 */
		void mapSources(Object object, ModelBuildTask task, URI currUri) {
			Map<?, ?> m = safeCast(object);
			if (m == null) {
				return;
			}

			m.values().forEach(v -> {
				if (v instanceof String) {
					String segmentRef = (String) v;
					addSourceRef(segmentRef, task.internalGetSources(), task, currUri);
				} else {
					messages.formatError("Cannot convert source reference %s of type %s", v, v.getClass());
				}
			});
		}
	}

	/**
	 * Returns null for null or any non-map value, so callers treat both the same way.
	 */
	static Map<?, ?> safeCast(Object object) {
		return object instanceof Map ? (Map<?, ?>) object
				: null;
	}

	/**
	 * Copies the map values in iteration order, and returns null for a non-map value.
	 */
	static List<?> toList(Object object) {
		Map<?, ?> map = safeCast(object);
		if (map != null) {
			return new ArrayList<>(map.values());
		}
		return null;
	}

	/**
	 * A non-map value gives an empty immutable set. Map values lose their order and duplicates
	 * collapse.
	 */
	static Set<?> toSet(Object object) {
		Map<?, ?> map = safeCast(object);
		if (map != null) {
			return new HashSet<>(map.values());
		}
		return Collections.EMPTY_SET;
	}

	/**
	 * Installed on TCJSFacade by convert so the loader can handle referenced XML configurations.
	 * Each one is converted to JavaScript kept in store, then loaded by a nested loader.
	 */
	static class TCConverter implements ITCConverter {

		final XML2JS xml2js;
		final MessageList messages;
		final IPlatformURIResolver resolver;
		/**
		 * Filled by xml2js; the in-memory resolver and stream accessor read it back through this
		 * converter.
		 */
		final Map<String, String> store = new LinkedHashMap<>();
		final Env env;

		TCConverter(MessageList messages, IPlatformURIResolver platformResolver) throws IOException {
			this.messages = messages;
			this.resolver = platformResolver;
			xml2js = new XML2JS(messages, platformResolver).setInMemoryStoare(store);
			env = platformResolver.getEnv();
		}

		@Override
		public List<IJSTransformConfiguration> convert(String ref) {

			Path path = null;
			if (ref.startsWith("platform:/resource")) { //$NON-NLS-1$
				path = resolver.resolveAsPath(URI.createURI(URI.decode(ref)));
			} else {
				path = Paths.get(ref);
			}

			// Only the workspace branch can produce null, when the resolver has no path for the
			// URI.
			if (path == null) {
				messages.formatError("Failed to resolve ref: %s", ref);
				return null;
			}

			// Relative references are taken against the environment's working directory, not the
			// process default.
			if (!path.isAbsolute()) {
				path = env.getCWD().resolve(path).normalize();
			}
			xml2js.convert(path);

			IJSLoader loader = TCJSFacade.createLoader();
			IPathResolver pathResolver;
			loader.setPathResolver(pathResolver = new InMemoryTCPathResolver(this));

			// The first entry xml2js produced is the script the stream accessor serves for the
			// converted file.
			String key = (String) xml2js.getFirstMapping();
			Path tcPath = path;
			loader.addStreamAccessor(new InMemoryTCStreamAccessor(this, key, pathResolver, tcPath));

			// The nested loader's evaluation messages are not copied into messages here; only its
			// result list is returned.
			loader.execute();
			return loader.getResultList();
		}
	}

	/**
	 * Must run before convert, which uses jsPathResolver for loading and for building resultMap
	 * keys.
	 */
	@Override
	public void setPlatformURIResolver(IPlatformURIResolver presolver) {
		this.platformResolver = presolver;

		this.jsPathResolver = new IPathResolver() {

			@Override
			public InputStream openInputStream(String ref) throws IOException {
				// Decoding first lets escaped file and workspace URIs map to real filesystem
				// names.
				URI uri = URI.createURI(URI.decode(ref));
				if (uri.isFile()) {
					Path path = Paths.get(uri.toFileString());
					return Files.newInputStream(path);
				}
				if (uri.isPlatformResource()) {
					Path path = presolver.resolveAsPath(uri);
					return Files.newInputStream(path);
				}
				// Pathmap and plugin URIs are opened through the environment using the original,
				// undecoded reference.
				if (("pathmap".equals(uri.scheme())) || (uri.isPlatformPlugin())) { //$NON-NLS-1$
					return platformResolver.getEnv().openPathmap(ref);
				}
				throw new IOException("Cannot resolve ref: " + ref);
			}

			@Override
			public String convertToPlatform(Path path) {
				// Used by normalizeRef, so the platform strings returned here are the keys matched
				// against resultMap.
				return presolver.deresolve(path).toString();
			}

			// File and platform URIs, including plugin URIs, become paths; any other scheme yields
			// null.
			@Override
			public Path resolvePlatformURI(String ref) {
				ref = URI.decode(ref);
				URI uri = URI.createURI(ref);
				if (uri.isFile()) {
					return Paths.get(uri.toFileString());
				}
				if (uri.isPlatform()) {
					Path path = presolver.resolveAsPath(uri);
					return path;
				}
				return null;
			}
		};
	}

	/**
	 * Also routes loader trace output into the same message list, so both must be in place before
	 * convert.
	 */
	@Override
	public void setMessageList(MessageList messages) {
		this.messages = messages;
		this.monitor = new DefaultProgressMonitor() {

			@Override
			public void trace(String msg, Object... args) {
				messages.trace(msg, args);
			}
		};
	}

	/**
	 * Flags are a bit mask; for example IGNORE_UNRESOLVED_REFS | EXPORT_ART turns both options on.
	 * Any exception ends in an error tied to the file and a null result.
	 */
	@Override
	public IModelBuildTask convert(int flags, Path tcfile) {
		boolean ignoreUnresolvedRefs = (flags & IGNORE_UNRESOLVED_REFS) != 0;
		boolean exportArt = (flags & EXPORT_ART) != 0;

		IJSLoader loader = TCJSFacade.createLoader();
		loader.setBuildVariants(buildVariants);

		try {
			loader.setPathResolver(jsPathResolver);
			loader.setProgressMonitor(monitor);
			messages.formatInfo("Loading transformation configuration from JavaScript code", tcfile);
			// The converter is set on the facade, not on this loader, before loading starts, so
			// nested XML references can be converted.
			TCJSFacade.setTCConverter(new TCConverter(messages, platformResolver));
			loader.addPath(tcfile);

			loader.execute(ignoreUnresolvedRefs, true);

			// This local hides the field, so the code below reaches the message sink through
			// this.messages.
			List<EvalError> messages = loader.getMessages();

			// Script exceptions with text are reported as plain errors, other exceptions are
			// wrapped whole, and text-only entries keep their kind. Any kind other than ERROR or
			// WARNING is reported as info, and entries with neither exception nor text are
			// dropped.
			messages.forEach(mess -> {
				if (mess.exception != null) {
					if ((mess.exception instanceof ScriptException) && mess.message != null) {
						this.messages.formatError(mess.message);
					} else {
						this.messages.add(new Message(mess.exception));
					}
				} else if (mess.message != null) {
					if (mess.kind == EvalError.Kind.ERROR) {
						this.messages.formatError(mess.message);
					} else if (mess.kind == EvalError.Kind.WARNING) {
						this.messages.formatWarning(mess.message);
					} else {
						this.messages.formatInfo(mess.message);
					}
				}
			});
			// All loader messages are reported before the failure, so the cause appears ahead of
			// this summary error.
			if (!loader.isOk()) {
				String txt = "Failed to load TC from file: " + tcfile;
				this.messages.add(new Message(MessageKind.ERROR, txt, new FileContext(tcfile.toFile())));
				return null;
			}
			return convert(tcfile, loader.getResultList(), loader.getResultMap(), ignoreUnresolvedRefs, exportArt);
		} catch (Exception e) {
			String txt = Message.convertToText("Failed to load TC from file", e);
			this.messages.add(new Message(MessageKind.ERROR, txt, new FileContext(tcfile.toFile())));
		}
		return null;
	}

	/**
	 * An empty result returns null without creating a Converter, so XMLConverter.initRTComponent
	 * is not run.
	 */
	protected IModelBuildTask convert(Path path, List<IJSTransformConfiguration> resultList,
			Map<String, Set<IJSTransformConfiguration>> resultMap, boolean ignoreUnresolvedRefs, boolean exportArt) {
		if (resultList.isEmpty()) {
			return null;
		}
		return new Converter(resultList, resultMap, ignoreUnresolvedRefs, exportArt).convert(path);
	}

	@SuppressWarnings("nls")
	static Integer selectIndex(String literal, Object type) {
		if (type == ICPPEnums.MakeType) {
			switch (literal) {
			case "MS_nmake":
				return 0;
			case "Unix_make":
				return 1;
			case "GNU_make":
				return 2;
			case "ClearCase_clearmake":
				return 3;
			case "ClearCase_omake":
				return 4;
			}
		} else if (type == ICPPEnums.CppEnvironment) {
			switch (literal) {
			case "Standalone":
				return CppEnvironment.Standalone.ordinal();
			case "TargetRTS":
				return CppEnvironment.TargetRTS.ordinal();
			}
		} else if (type == ICPPEnums.CppTransformType) {
			switch (literal) {
			case "Library":
				return CppTransformType.Library.ordinal();
			case "ExternalLibrary":
				return CppTransformType.ExternalLibrary.ordinal();
			case "Executable":
				return CppTransformType.Executable.ordinal();
			case "TestExecutable":
				return CppTransformType.TestExecutable.ordinal();
			}
		} else if (type == ICPPEnums.CppDocCommentStyle) {
			switch (literal) {
			case "Doxygen_QT":
				return CppDocCommentStyle.Doxygen_QT.ordinal();
			case "Doxygen_JavaDoc":
				return CppDocCommentStyle.Doxygen_JavaDoc.ordinal();
			case "Default":
				return CppDocCommentStyle.Default.ordinal();
			}
		}
		return null;
	}

	@Override
	public void setBuildVariants(IBuildVariants variants) {
		this.buildVariants = variants;
	}

	@Override
	public IBuildVariants getBuildVariants() {
		return buildVariants;
	}

	/**
	 * EMF resolution of a relative reference against base; a reference that is already absolute
	 * keeps its own scheme.
	 */
	private String resolve(String uri, URI base) {
		URI srcUri = URI.createURI(uri);
		URI absoluteUri = srcUri.resolve(base);
		return absoluteUri.toString();
	}

	@Override
	public void setOutputLocation(Path outputPath) {
		this.outputLocation = outputPath;
		
	}

	@Override
	public Path getOutputLocation() {
		return outputLocation;
	}
}
