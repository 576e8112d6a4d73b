package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IBuildVariant.BuildVariantScript;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.api.IStreamAccessor;
import com.hcl.xtools.transform.tcjs.api.ITCConverter;
import com.hcl.xtools.transform.tcjs.impl.cpp.ArtCPPDescriptor;
import com.hcl.xtools.transform.tcjs.impl.cpp.CPPDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.eclipse.emf.common.util.URI;
import org.openjdk.nashorn.api.scripting.NashornException;

/**
 * Transformation configuration factory: the object TC scripts see as {@code TCF}.
 * It defines the configurations of the scripts a {@link JSLoader} evaluates, loads the
 * parents and prerequisites they reference and runs the build variant scripts around them.
 */
public class TCF {

	/**
	 * In POST_PROCESS, writes to unmodifiable properties are reported, and changing prerequisites
	 * reloads the closure.
	 */
	enum State {
		EVALUATE, POST_PROCESS
	}

	/**
	 * Properties build variant scripts must not change in postProcess.
	 */
	static final Set<String> unmodifiableProperties = Set.of(IJSTransformConfiguration.PARENTS, "eval",
			IJSTransformConfiguration.TCJS_FILE_PATH);

	/**
	 * Descriptor ids, used by scripts as {@code TCF.define(TCF.CPP_TRANSFORM)}.
	 */
	public final String CPP_TRANSFORM = CPPDescriptor.CPP_TRANSFORM_ID;
	public final String ART_TO_CPP = ArtCPPDescriptor.ART_TO_CPP_TRANSFORM_ID;

	final JSLoader loader;
	final List<JSTC> allTCs = new ArrayList<>();
	final Map<String, Set<IJSTransformConfiguration>> stream2tc = new LinkedHashMap<>();
	State state = State.EVALUATE;

	/**
	 * Stream being evaluated; owner of the configurations defined.
	 */
	IStreamAccessor current;

	TCF(JSLoader loader) {
		this.loader = loader;
	}

	/**
	 * Script API: define a new configuration in the script being evaluated.
	 *
	 * @param descriptorId descriptor id, e.g. TCF.CPP_TRANSFORM
	 * @return new configuration
	 */
	public JSTC define(String descriptorId) {
		if (TCJSFacade.getDescriptor(descriptorId) == null) {
			throw new IllegalArgumentException("Unknown transformation configuration kind: " + descriptorId);
		}
		if (current == null) {
			throw new IllegalStateException("TCF.define() can only be called from a transformation configuration");
		}
		String streamId = current.getId();
		Set<IJSTransformConfiguration> defined = stream2tc.computeIfAbsent(streamId, k -> new LinkedHashSet<>());
		// The first configuration keeps the stream id and later ones get a counter. Example:
		// a.tcjs defining three gives a.tcjs, a.tcjs#1 and a.tcjs#2.
		String tcId = defined.isEmpty() ? streamId : streamId + '#' + defined.size();
		JSTC tc = new JSTC(this, descriptorId, tcId).setRoot(loader.isTop(streamId));
		// In-memory streams have no path, so TCJS_FILE_PATH is left unset.
		Path path = pathOf(current);
		if (path != null) {
			tc.put(IJSTransformConfiguration.TCJS_FILE_PATH, path);
		}
		defined.add(tc);
		return tc;
	}

	/**
	 * Script API: add predefined build configurations to the build variants of the loader.
	 *
	 * @param configs objects with name, config and description
	 */
	@SafeVarargs
	public final void addPredefConfigs(Map<String, Object>... configs) {
		IBuildVariants variants = loader.getBuildVariants();
		if (variants == null) {
			loader.formatError("TCF.addPredefConfigs() is called, but no build variants are loaded");
			return;
		}
		variants.addPredefConfigs(configs);
	}

	/**
	 * @param id stream id
	 * @return first configuration defined by the stream, null if none
	 */
	public IJSTransformConfiguration get(String id) {
		Set<IJSTransformConfiguration> tcs = stream2tc.get(id);
		return tcs == null || tcs.isEmpty() ? null : tcs.iterator().next();
	}

	/**
	 * @param ref resolved reference to a TC
	 * @return stream id of the reference, as the loader makes it from a path
	 */
	public String makeId(String ref) {
		try {
			Path path = loader.resolver.resolvePlatformURI(ref);
			if (path != null && path.isAbsolute()) {
				return loader.makeId(path.normalize());
			}
		} catch (RuntimeException e) {
			// in-memory resolvers have no paths: the reference is the id
		}
		return ref;
	}

	/**
	 * Load (once) the configuration a reference names: .tcjs/.js scripts through the loader's resolver,
	 * legacy TCs in the workspace through the TC converter.
	 *
	 * @param ref resolved reference
	 * @return configuration, null if it cannot be loaded
	 */
	public IJSTransformConfiguration load(String ref) {
		String id = makeId(ref);
		IJSTransformConfiguration tc = get(id);
		// A stream that was loaded but defined nothing under id returns null without being loaded
		// again.
		if (tc != null || loader.loadedStreams.contains(id)) {
			return tc;
		}
		String lower = id.toLowerCase();
		if (lower.endsWith(".tcjs") || lower.endsWith(".js")) {
			new JSLoader(loader).addStreamAccessor(new URIStreamAccessor(loader.resolver, id))
					.execute(loader.ignoreUnresolvedRefs, false, false);
		} else {
			convert(id);
		}
		return get(id);
	}

	/**
	 * Legacy TC: take over the configurations the converter evaluates; the first one is the TC itself.
	 */
	void convert(String id) {
		ITCConverter converter = TCJSFacade.getTCConverter();
		URI uri = URI.createURI(id);
		// Only scheme-less, file and platform:/resource URIs are handed to the converter.
		if (converter == null || !(uri.scheme() == null || uri.isFile() || uri.isPlatformResource())) {
			loader.trace("Transformation configuration %s is not loaded", id);
			return;
		}
		// Marked loaded before converting, so a failed or empty conversion is not retried.
		loader.loadedStreams.add(id);
		List<IJSTransformConfiguration> tcs = converter.convert(uri.isFile() ? uri.toFileString() : id);
		if (tcs == null || tcs.isEmpty()) {
			unresolved("Cannot convert transformation configuration %s", id);
			return;
		}
		for (IJSTransformConfiguration tc : tcs) {
			// The first result takes the requested id, and the others keep their own. Ids already
			// defined are not replaced.
			String tcId = tc == tcs.get(0) ? id : tc.getId();
			if (tc instanceof JSTC template && get(tcId) == null) {
				stream2tc.computeIfAbsent(tcId, k -> new LinkedHashSet<>()).add(new JSTC(tcId, template, this));
			}
		}
	}

	/**
	 * Load parents and prerequisites of all configurations, transitively.
	 */
	void loadClosure() {
		// An index loop, because load() appends to allTCs while iterating. This reaches the newly
		// added configurations as well, which makes the loading transitive, where an iterator
		// would throw ConcurrentModificationException.
		for (int i = 0; i < allTCs.size(); i++) {
			loadRefs(allTCs.get(i));
		}
	}

	/**
	 * Load parents and prerequisites of a configuration, transitively.
	 */
	void loadClosure(JSTC tc) {
		// Only configurations added by this reload are visited afterwards, not all of allTCs.
		int loaded = allTCs.size();
		loadRefs(tc);
		for (int i = loaded; i < allTCs.size(); i++) {
			loadRefs(allTCs.get(i));
		}
	}

	void loadRefs(JSTC tc) {
		Set<String> refs = new LinkedHashSet<>();
		tc.getRefs(tc.get(IJSTransformConfiguration.PARENTS), refs);
		tc.getRefs(tc.get(IJSTransformConfiguration.PREREQUISITES), refs);
		refs.forEach(this::load);
	}

	/**
	 * Evaluate a TC script in its own engine; the configurations it defines belong to the stream.
	 */
	void eval(IStreamAccessor accessor) {
		// Restored in finally, so a nested or failing evaluation leaves the outer stream as owner.
		IStreamAccessor outer = current;
		current = accessor;
		String name = displayName(accessor);
		try (InputStream in = accessor.openStream()) {
			String script = TCJSFacade.preprocess(in);
			ScriptEngine engine = createEngine(name);
			if (engine != null) {
				engine.eval(script);
			}
		} catch (IOException e) {
			unresolved("Cannot read transformation configuration %s: %s", name, e);
		} catch (ScriptException | RuntimeException e) {
			addError(e, name);
		} finally {
			current = outer;
		}
	}

	/**
	 * Evaluate the enabled build variant scripts (after the common utils) and call their preProcess(args).
	 */
	void preProcess() {
		IBuildVariants variants = loader.getBuildVariants();
		if (variants == null) {
			return;
		}
		for (BuildVariantScript bvs : variants.getEnabledScripts()) {
			// Cleared first, so a script that fails to evaluate keeps no engine, and invoke()
			// skips it.
			bvs.engine = null;
			if (bvs.script == null) {
				continue;
			}
			ScriptEngine engine = createEngine(displayName(bvs.script));
			if (engine == null) {
				continue;
			}
			// Utility scripts run first in the same engine. allMatch stops at the first failure,
			// and preProcess runs only when every script evaluated.
			List<Path> scripts = new ArrayList<>(variants.getUtilityScripts());
			scripts.add(bvs.script);
			if (scripts.stream().allMatch(script -> evalFile(engine, script))) {
				bvs.engine = engine;
				invoke(bvs, IBuildVariants.preProcess, bvs.args);
			}
		}
	}

	/**
	 * Call postProcess(tc, args) of the enabled build variant scripts for each root configuration.
	 */
	void postProcess() {
		IBuildVariants variants = loader.getBuildVariants();
		if (variants == null) {
			return;
		}
		// The roots are fixed before the scripts run. Configurations a script loads by changing
		// prerequisites are not post-processed.
		List<JSTC> roots = allTCs.stream().filter(JSTC::isRoot).toList();
		state = State.POST_PROCESS;
		try {
			for (BuildVariantScript bvs : variants.getEnabledScripts()) {
				roots.forEach(tc -> invoke(bvs, IBuildVariants.postProcess, tc, bvs.args));
			}
		} finally {
			// Restored even if a script throws something invoke() does not catch.
			state = State.EVALUATE;
		}
	}

	boolean evalFile(ScriptEngine engine, Path script) {
		String name = displayName(script);
		try {
			engine.put(ScriptEngine.FILENAME, name);
			engine.eval(TCJSFacade.preprocess(script));
			return true;
		} catch (IOException e) {
			loader.formatError("Cannot read build variant script %s: %s", name, e);
		} catch (ScriptException | RuntimeException e) {
			addError(e, name);
		}
		return false;
	}

	void invoke(BuildVariantScript bvs, String function, Object... args) {
		// Functions a script does not define are skipped without a message.
		if (bvs.engine == null || bvs.engine.get(function) == null) {
			return;
		}
		String name = displayName(bvs.script);
		try {
			((Invocable) bvs.engine).invokeFunction(function, args);
		} catch (ScriptException | NoSuchMethodException | RuntimeException e) {
			addError(e, name);
		}
	}

	ScriptEngine createEngine(String name) {
		ScriptEngine engine = JSEngineFactory.getInstance().createJSEngine();
		if (engine == null) {
			loader.formatError("Failed to get the JavaScript engine to evaluate %s", name);
			return null;
		}
		engine.put(ScriptEngine.FILENAME, name);
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		bindings.put("TCF", this);
		TCJSFacade.getDescriptors().forEach(d -> d.contributeBindings(bindings));
		TCJSFacade.getBindingsContributors().forEach(c -> c.contribute(bindings));
		return engine;
	}

	/**
	 * Script errors name the file and line; so do Java exceptions thrown to a script.
	 */
	void addError(Exception e, String name) {
		if (e instanceof ScriptException se) {
			loader.addMessage(se.getFileName() != null ? new EvalError(se, name) : new EvalError(se));
			return;
		}
		String text = e.getMessage() != null ? e.getMessage() : e.toString();
		// A Java exception thrown through a script is reported at the first script frame. Example:
		// "bad value in a.tcjs at line number 12".
		StackTraceElement[] frames = NashornException.getScriptFrames(e);
		if (frames.length > 0) {
			loader.addMessage(new EvalError(name, String.format("%s in %s at line number %d", text, name,
					frames[0].getLineNumber())));
		} else {
			loader.addMessage(new EvalError(name, e, text));
		}
	}

	void unresolved(String format, Object... args) {
		// With ignoreUnresolvedRefs set, unresolved references become warnings instead of errors.
		if (loader.ignoreUnresolvedRefs) {
			loader.formatWarning(format, args);
		} else {
			loader.formatError(format, args);
		}
	}

	static Path pathOf(IStreamAccessor accessor) {
		try {
			return accessor.getPath();
		} catch (RuntimeException e) {
			return null; // in-memory stream
		}
	}

	static String displayName(IStreamAccessor accessor) {
		Path path = pathOf(accessor);
		return path != null ? displayName(path) : accessor.getId();
	}

	static String displayName(Path path) {
		// Example: C:\ws\a.tcjs is shown as C:/ws/a.tcjs.
		return path.toString().replace('\\', '/');
	}
}
