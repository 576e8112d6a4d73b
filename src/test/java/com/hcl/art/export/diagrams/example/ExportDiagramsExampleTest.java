/*
 * Runs the diagram layout export on the test workspace's DiagramsDemo project and checks the JSON
 * layout files it writes under DiagramsDemo/layouts in a temporary destination. The export helper
 * captures standard output, so each test can assert on the console report as well as on the files.
 * The layouts helper reads one file and checks its single setting, layout finds an entry by name,
 * and assertBounds compares coordinates. The cases are a model with structure and state diagrams,
 * a model with none, and sources supplied as missing.
 */
package com.hcl.art.export.diagrams.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the diagram layout export as the IDE does (it needs a display: run under Xvfb).
 */
class ExportDiagramsExampleTest {

	/**
	 * JUnit creates a fresh empty directory for each test, so a file seeded by one test can never
	 * leak into another.
	 */
	@TempDir
	Path destination;

	private Path workspace() throws Exception {
		// The resource folder is turned into a Path, so the workspace must be on the file system
		// as a directory rather than packed in a jar.
		return Paths.get(getClass().getResource("/diagrams/ws").toURI());
	}

	/**
	 * Returns everything the export printed. Each string in missingSources is passed on as one
	 * entry of the list of extra sources.
	 */
	private String export(String tc, String... missingSources) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, so the output is complete when it
		// is read after the call.
		System.setOut(new PrintStream(out, true));
		try {
			ExportDiagramsExample.exportDiagrams(workspace(), workspace().resolve("DiagramsDemo").resolve(tc),
					destination, List.of(missingSources));
		} finally {
			// Restoring in finally means a failing export does not leave System.out redirected for
			// the tests that follow.
			System.setOut(console);
		}
		return out.toString();
	}

	private JsonArray layouts(String file, String diagram) throws Exception {
		// Fails with a parse or IO error if the export did not write the file. It then asserts
		// exactly one setting, for element Top and the given diagram kind, and returns that
		// setting's layout list.
		JsonArray settings = JsonParser.parseString(Files.readString(destination.resolve("DiagramsDemo/layouts/" + file)))
				.getAsJsonArray();
		assertEquals(1, settings.size());
		JsonObject setting = settings.get(0).getAsJsonObject();
		assertEquals("Top", setting.get("element").getAsString());
		assertEquals(diagram, setting.get("diagram").getAsString());
		return setting.getAsJsonArray("layouts");
	}

	private static JsonObject layout(JsonArray layouts, String name) {
		for (JsonElement layout : layouts) {
			// Entries without a name, such as the transition entry in the state diagram, are
			// skipped rather than failing on the missing key.
			if (layout.getAsJsonObject().has("name") && name.equals(layout.getAsJsonObject().get("name").getAsString())) {
				return layout.getAsJsonObject();
			}
		}
		// An AssertionError fails the test with the whole array in the message when no entry has
		// the name.
		throw new AssertionError("no layout of " + name + " in " + layouts);
	}

	private static void assertBounds(JsonObject layout, double x, double y, Double w, Double h) {
		assertEquals(x, layout.get("x").getAsDouble());
		assertEquals(y, layout.get("y").getAsDouble());
		// A null width or height means the key must be absent, as it is for ports and for the
		// part's port child.cp.
		assertEquals(w, layout.has("w") ? layout.get("w").getAsDouble() : null);
		assertEquals(h, layout.has("h") ? layout.get("h").getAsDouble() : null);
	}

	/** The model stores HiMetric units: 2540 per inch, shown at 96 pixels per inch. */
	@Test
	void writesTheStructureAndStateDiagramLayoutsStoredInTheModel() throws Exception {
		// A stale layout file is seeded first, so the test can show that the export deletes files
		// it no longer produces.
		Path obsolete = destination.resolve("DiagramsDemo/layouts/Gone-Gone-state.json");
		Files.createDirectories(obsolete.getParent());
		Files.writeString(obsolete, "[]");

		String console = export("app.tcjs");

		assertTrue(console.contains("Diagram layout export completed successfully"), console);
		JsonArray structure = layouts("Top-Top-structure.json", "structure");
		// The four entries are the Top frame, the part child, the port child.cp on that part, and
		// the border port p.
		assertEquals(4, structure.size());
		assertBounds(layout(structure, "Top"), 48, 48, 720d, 480d);
		assertBounds(layout(structure, "child"), 144, 192, 288d, 144d);
		assertBounds(layout(structure, "child.cp"), 420, 264, null, null);
		JsonObject port = layout(structure, "p");
		assertBounds(port, 36, 144, null, null);
		// The frame runs from y 48 to 528, and p's y of 144 lies 96 of those 480 units down, that
		// is 20 percent. The west side and the 20 match the border position W20.
		assertEquals("W20", port.get("borderPosition").getAsString());

		JsonArray state = layouts("Top-Top-state.json", "state");
		assertEquals(3, state.size());
		assertBounds(layout(state, "S1"), 96, 96, 144d, 96d);
		assertBounds(layout(state, "S2"), 480, 96, 144d, 96d);
		// The transition has no name, so it is taken by its index, third after S1 and S2.
		JsonObject transition = state.get(2).getAsJsonObject();
		assertEquals("S1", transition.getAsJsonObject("connection").get("source").getAsString());
		assertEquals("S2", transition.getAsJsonObject("connection").get("target").getAsString());
		assertEquals("E13", transition.get("sourcePosition").getAsString());
		assertEquals("W13", transition.get("targetPosition").getAsString());
		JsonArray bendpoints = transition.getAsJsonArray("bendpoints");
		assertEquals(1, bendpoints.size());
		assertEquals(360, bendpoints.get(0).getAsJsonObject().get("x").getAsDouble());
		assertEquals(48, bendpoints.get(0).getAsJsonObject().get("y").getAsDouble());

		assertFalse(Files.exists(obsolete), "obsolete layout files are removed");
	}

	@Test
	void reportsThatAModelWithoutDiagramsHasNoLayouts() throws Exception {
		// No layouts directory may appear at all, not even an empty one.
		String console = export("plain.tcjs");

		assertTrue(console.contains("No diagram layouts found to export."), console);
		assertFalse(Files.exists(destination.resolve("DiagramsDemo/layouts")));
	}

	@Test
	void exportsTheSourcesThatOrganizeSourcesReportsMissing() throws Exception {
		// the TC names only the protocol package; the capsule comes from the organize-sources result
		export("protocol.tcjs", "platform:/resource/DiagramsDemo/Model.emx#_0.Top");

		// The capsule Top is laid out even though the TC names only the protocol package, because
		// it was passed as a missing source.
		assertBounds(layout(layouts("Top-Top-state.json", "state"), "S1"), 96, 96, 144d, 96d);
		// A border port carries only a position, so its layout has no width.
		assertNull(layout(layouts("Top-Top-structure.json", "structure"), "p").get("w"));
	}
}
