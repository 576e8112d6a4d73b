/*
 * Runs the model loader on the MyProj test workspace and checks what it builds. The checks cover a
 * TC's build task and the elements it names, stereotypes and the RT implementation classes of
 * ports and properties, dependency lookups, the list of loaded files, a model split into
 * fragments, and pathmap variables read from a file. Each test loads afresh through
 * McTestSupport.load into a MessageList subclass whose error text becomes the assertion message.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.NamedElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The loader created and configured as ModelCompiler.loadModels/configureLoader do (behind the licence gate),
 * on the project MyProj (loader/ws/MyProj: Model.emx with package Logic, classes Data and Helper, capsule Top;
 * Lib.emx whose package Sub, holding class C, is stored in the fragment LibSub.efx).
 */
public class RTModelLoaderTest {

	/**
	 * Joins the text of every error-kind message, one per line, so a failed no-errors check shows
	 * what went wrong.
	 */
	static class Messages extends MessageList {
		String errors() {
			return messages.stream().filter(m -> m.kind == MessageKind.ERROR).map(m -> m.message).collect(Collectors.joining("\n"));
		}
	}

	/**
	 * The workspace is read in place from the test resources; only output goes to the temporary
	 * directory.
	 */
	static Path workspace() throws Exception {
		return Paths.get(RTModelLoaderTest.class.getResource("/loader/ws").toURI());
	}

	@Test
	public void loadsTCAndTheModelItNames(@TempDir Path out) throws Exception {
		Path root = workspace();
		Messages messages = new Messages();
		IRTModelLoader loader = McTestSupport.load(messages, root, out, root.resolve("MyProj/app.tcjs"));

		assertFalse(messages.wereErrors(), messages.errors());
		assertTrue(loader.isLoaded());
		assertEquals(1, loader.getBuildTasks().size());
		IModelBuildTask task = loader.getBuildTasks().get(0);
		EntityRef source = task.getSources().iterator().next();
		// The source entity's URI resolves, with loading on demand, to the package Logic that the
		// TC names.
		EObject logic = loader.getResourceSet().getEObject(source.getURI(), true);
		assertEquals("Model::Logic", ((NamedElement) logic).getQualifiedName());

		List<EObject> tops = loader.findByQName("Model::Logic::Top", "::");
		assertEquals(1, tops.size());
		Class top = (Class) tops.get(0);
		assertNotNull(top.getAppliedStereotype("UMLRealTime::Capsule"));
		// Ports and properties of the loaded model are instances of RT-specific implementation
		// classes, checked by their runtime type.
		assertInstanceOf(RTPortImpl.class, top.getOwnedPort("p", null));
		assertInstanceOf(RTPropertyImpl.class, top.getOwnedAttribute("data", null));
		assertEquals(1, loader.getRelationshipCache().getDependencies(top).size());
		assertTrue(loader.getAllLoadedFiles().contains(root.resolve("MyProj/Model.emx")));
		// dispose releases the loader once the checks are done.
		loader.dispose();
	}

	@Test
	public void sourceInFragmentLoadsRootModelAndAllFragments(@TempDir Path out) throws Exception {
		Path root = workspace();
		Messages messages = new Messages();
		IRTModelLoader loader = McTestSupport.load(messages, root, out, root.resolve("MyProj/lib.tcjs"));

		assertFalse(messages.wereErrors(), messages.errors());
		// The TC names only the package stored in the fragment, yet C is found by its full
		// qualified name and the root Lib.emx counts as loaded.
		assertEquals(1, loader.findByQName("Lib::Sub::C", "::").size());
		assertTrue(loader.getAllLoadedFiles().contains(root.resolve("MyProj/Lib.emx")));
	}

	@Test
	public void pathmapFileMapsVariablesForQualifiedNameQueries(@TempDir Path dir) throws Exception {
		Path root = workspace();
		Messages messages = new Messages();
		IRTModelLoader loader = McTestSupport.load(messages, root, dir, root.resolve("MyProj/app.tcjs"));
		Path pathmap = dir.resolve("pathmap.txt");
		// The pathmap file holds a comment line, a variable MYLIB mapped to the project folder's
		// URI, and, under a [store] section, a jar path that was never created.
		Files.writeString(pathmap, "# models\nMYLIB=" + root.resolve("MyProj").toUri() + "\n[store]\n" + dir.resolve("none.jar") + "\n");
		loader.loadPathmap(pathmap);

		// The jar that does not exist is reported as an error that names it, while the variable
		// mapping still takes effect.
		assertTrue(messages.errors().contains("none.jar"), messages.errors());
		// After loadPathmap, a pathmap URI using MYLIB resolves, and its query part carries a
		// qualified name instead of an element id.
		EObject top = loader.getResourceSet().getEObject(URI.createURI("pathmap://MYLIB/Model.emx?Model::Logic::Top"), true);
		assertEquals("Top", ((NamedElement) top).getName());
	}
}
