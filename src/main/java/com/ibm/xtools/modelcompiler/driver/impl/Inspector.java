/*
 * Loads a JavaScript file into the Nashorn engine with the model loader exposed to it as the
 * global `loader`, then walks every resource in the loader's resource set. For each resource it
 * calls the script's beforeInspect, then inspect once for each object contained in it, then
 * afterInspect. The constructor evaluates the script once so that its functions exist before
 * inspect() calls them. A failure in one object's inspect is logged and the walk goes on, while a
 * failure in beforeInspect or afterInspect skips the rest of that resource.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.eclipse.emf.ecore.resource.Resource;

/*
 *  Runs a script's beforeInspect, inspect and afterInspect functions over all loaded resources
 */
public class Inspector {
	
	/**
	 * The engine is kept as an Invocable so that top-level functions defined by the evaluated
	 * script can be called by name.
	 */
	final Invocable script;
	final IRTModelLoader loader;
	
	
	public Inspector(IRTModelLoader loader, Path inspectorPath) {
		try  
	    (
			InputStreamReader reader = new InputStreamReader(Files.newInputStream(inspectorPath))
		) {
		  // If no Nashorn engine is available, getEngineByName returns null and the next call
		  // throws, which ends up as the IllegalArgumentException below.
		  ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
	      Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
	      bindings.put("loader", loader);
	      engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
	      engine.getContext().setWriter(new PrintWriter(System.out));
	      engine.getContext().setErrorWriter(new PrintWriter(System.err));
	      // Evaluating the whole file defines beforeInspect, inspect and afterInspect in engine
	      // scope, where invokeFunction later finds them.
	      engine.eval(reader);
	      script = (Invocable)engine;
	      this.loader = loader;
		} catch ( Exception ex ) {
			throw new IllegalArgumentException(ex);
		}
	}

	public void inspect() {
		// The resource list is copied, so resources the script loads through `loader` during the
		// walk are not visited and do not disturb the iteration.
		final List<Resource> resources = new ArrayList<>(
			loader.getResourceSet().getResources()
		);
		resources.forEach(res -> {
			try {
				script.invokeFunction("beforeInspect", res);
				// getAllContents iterates over every nested object in the resource, not just the
				// top-level ones.
				res.getAllContents().forEachRemaining(eobj -> {
					try {
			            script.invokeFunction("inspect", eobj);
			        } catch ( Exception ex ) {
			            System.err.println("Failed to inspect: " + eobj);
			            ex.printStackTrace(System.err);
			        }
				});
				script.invokeFunction("afterInspect", res);
			} catch ( Exception ex ) {
				System.err.println("Failed to inspect : " + res);
				ex.printStackTrace(System.err);
			}
		});
	}

}
