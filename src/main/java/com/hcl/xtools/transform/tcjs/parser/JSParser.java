/*
 * Loads a set of JavaScript sources into one script engine: sources are registered by id in
 * insertion order, then the first parse call reads each as UTF-8, joins them with line separators,
 * compiles the result and evaluates it once, and the engine is then handed to a callback.
 */
package com.hcl.xtools.transform.tcjs.parser;

import com.hcl.xtools.transform.tcjs.TCJSFacade;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;

public class JSParser {

	ScriptEngine engine;


	/**
	 * Set by the first parse; after that, add stops registering sources and parse skips loading.
	 */
	final AtomicBoolean parseExecuted = new AtomicBoolean(false);
	final Map<String, Supplier<InputStream>> scripts = new LinkedHashMap<>();

	{
		// Runs before the constructor body, so esprima.js is the first entry and loads before
		// anything added later.
		scripts.putIfAbsent("esprima.js", () -> JSParser.class.getResourceAsStream("esprima.js"));
	};

	public JSParser() {

	}

	/**
	 * Returns this for chaining; re-adding an existing id keeps its place in the order but swaps
	 * in the new supplier.
	 */
	public JSParser add(String id, Supplier<InputStream> s) {
		if (!parseExecuted.get()) {
			scripts.put(id, s);
		}
		return this;
	}

	public synchronized final void parse(Consumer<ScriptEngine> onComplete) throws IOException {
		try {
			// compareAndSet lets only the first call build the engine; later calls go straight to
			// the callback with the same engine.
			if (parseExecuted.compareAndSet(false, true)) {
				StringBuilder sb = new StringBuilder(512 * 1024);// capacity .5M chars
				char[] buff = new char[1024];

				engine = TCJSFacade.createJSEngineFactory().createJSEngine();

				for (Map.Entry<String, Supplier<InputStream>> entry : scripts.entrySet()) {
					// Reads go through the shared cache, so a supplier is only used the first time
					// its id is seen in the process.
					try (InputStreamReader reader = new InputStreamReader(
							ShareableScripts.getShareableScript(entry.getKey(), entry.getValue()),
							Charset.forName("utf-8"))) {
						for (int len = -1; (len = reader.read(buff)) >= 0;) {
							sb.append(buff, 0, len);
						}
						// keep the scripts separated
						sb.append(System.lineSeparator());
					}
				}

				// use the compilable option
				Compilable compiliable = (Compilable) engine;
				CompiledScript compiled = compiliable.compile(sb.toString());
				// and execute the script
				compiled.eval();
			}
			onComplete.accept(engine);
		} catch (Exception e) {
			// Any failure, including a compile error, surfaces as an IOException while
			// parseExecuted stays true, so a retry skips loading.
			throw new IOException(e);
		}
	}
}
