/*
 * Evaluates TC files from the test resources, using both the TCJS facade and a loader set up by
 * hand, and checks the evaluated properties, the prerequisite chain and the reported errors and
 * warnings.
 */
package com.hcl.xtools.transform.tcjs;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSLoader;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.impl.EvalError;
import com.hcl.xtools.transform.tcjs.impl.PathResolver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class TCJSTest {

	static Path tc(String name) throws Exception {
		// Resolves a TC name under the /tcjs test resources to a file path.
		return Paths.get(TCJSTest.class.getResource("/tcjs/" + name).toURI());
	}

	/**
	 * Builds a loader with a path resolver and the given build variants, adds one TC file and
	 * executes it at once. With ignoreUnresolvedRefs true, an unresolved reference becomes a
	 * warning instead of an error.
	 */
	static IJSLoader load(Path path, boolean ignoreUnresolvedRefs, IBuildVariants variants) {
		IJSLoader loader = TCJSFacade.createLoader();
		loader.setPathResolver(new PathResolver());
		loader.setBuildVariants(variants);
		loader.addPath(path);
		loader.execute(ignoreUnresolvedRefs, true);
		return loader;
	}

	@Test
	public void evaluatesPropertiesAndLoadsPrerequisite() throws Exception {
		Path app = tc("app.tcjs");
		List<EvalError> messages = new ArrayList<>();
		// evaluate reports problems through the callback and returns null when evaluation fails,
		// as scriptErrorNamesFileAndLine shows.
		List<IJSTransformConfiguration> tcs = TCJS.evaluate(app, null, null, messages::add);
		assertNotNull(tcs, messages.toString());

		// The first configuration returned is the root, the one that was asked for.
		IJSTransformConfiguration tc = tcs.get(0);
		assertTrue(tc.isRoot());
		assertEquals(app, TCJS.getTCJSPath(tc));
		// sources is a map, and only its values, the model element references, are compared.
		assertEquals(List.of("Model.emx#_root"), List.copyOf(((Map<?, ?>) tc.get("sources")).values()));
		assertEquals("MyProj_target", tc.get("targetProject"));
		// CONTEXT_TARGET_CONTAINER holds the same value as targetProject.
		assertEquals("MyProj_target", tc.get("CONTEXT_TARGET_CONTAINER"));
		assertEquals("LinuxT.x64-gcc-12.x", TCJS.getTargetConfiguration(tc));
		assertEquals("Standalone", tc.get("com.ibm.xtools.umldt.rt.transform.Environment"));
		assertEquals("Executable", tc.get("type"));

		List<IJSTransformConfiguration> prereqs = TCJS.getPrerequisites(tc);
		assertEquals(1, prereqs.size());
		// The single prerequisite is lib.tcjs, loaded as a configuration that is not the root.
		IJSTransformConfiguration lib = prereqs.get(0);
		assertFalse(lib.isRoot());
		assertEquals(tc("lib.tcjs"), TCJS.getTCJSPath(lib));
		assertEquals("Library", lib.get("type"));
		// The compile arguments come back as one string, separated by a newline.
		assertEquals("-O2\n-Wall", lib.get("compileArguments"));
	}

	@Test
	public void scriptErrorNamesFileAndLine() throws Exception {
		List<EvalError> messages = new ArrayList<>();
		assertNull(TCJS.evaluate(tc("broken.tcjs"), null, null, messages::add));
		// Warnings may also be reported, so the first message of kind ERROR is picked.
		EvalError error = messages.stream().filter(m -> m.kind == EvalError.Kind.ERROR).findFirst().orElseThrow();
		assertTrue(error.message.contains("broken.tcjs"), error.message);
		assertTrue(error.message.contains("line number 3"), error.message);
	}

	@Test
	public void missingPrerequisiteIsErrorUnlessIgnored() throws Exception {
		IJSLoader strict = load(tc("missing.tcjs"), false, null);
		// Strict loading fails, and its first message names the prerequisite file that does not
		// exist.
		assertFalse(strict.isOk());
		assertTrue(strict.getMessages().get(0).message.contains("nothere.tcjs"));

		IJSLoader lenient = load(tc("missing.tcjs"), true, null);
		assertTrue(lenient.isOk());
		// Lenient loading succeeds, but the same problem is still reported, as a warning.
		assertEquals(EvalError.Kind.WARNING, lenient.getMessages().get(0).kind);
	}
}
