/*
 * Generates C++ from a fresh copy of the gen/ws workspace in each test and checks how generator
 * options change the output. The options covered are generating for export, filters by source and
 * by unit, map files, validation switches and build-variant makefiles. generate loads
 * MyProj/app.tcjs, lets a lambda set options or a filter on the generator before running it, and
 * returns the collected messages. generated and find then walk MyProj_target to inspect the
 * result. Tests that compare runs generate several times into the same copy, so each run sees the
 * files left by the one before.
 */
package com.ibm.xtools.modelcompiler.driver;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.driver.impl.CPPGenFilter;
import com.ibm.xtools.modelcompiler.driver.impl.DriverMessageList;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator.Option;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generation options of ModelCompiler.configureGenerator (and configureBuildVariants) on the
 * passive-class library TC of gen/ws, run behind the licence gate as ModelCompiler.run() does.
 */
public class GenerationOptionsTest {

	/**
	 * Keeps every message in a thread-safe list before the base handling runs, so tests can read
	 * errors, warnings and infos by kind afterwards.
	 */
	static class Messages extends DriverMessageList {
		final List<Message> all = new CopyOnWriteArrayList<>();

		@Override
		protected void onMessageAdded(Message m) {
			all.add(m);
			// Calling super keeps the base list's own behaviour for each message.
			super.onMessageAdded(m);
		}

		String text(MessageKind kind) {
			return all.stream().filter(m -> m.kind == kind).map(m -> m.message).collect(Collectors.joining("\n"));
		}
	}

	/**
	 * root serves as both workspace and output folder, so MyProj_target is created inside the
	 * copied workspace.
	 */
	static Messages generate(Path root, boolean makefiles, Consumer<ICPPGenerator> options) throws Exception {
		Messages messages = new Messages();
		IRTModelLoader loader = McTestSupport.load(messages, root, root, root.resolve("MyProj/app.tcjs"));
		// Loading errors stop the test here, before any option is applied.
		assertFalse(messages.wereErrors(), "errors while loading");
		ICPPGenerator generator = McTestSupport.createGenerator(messages, loader, root, makefiles);
		options.accept(generator);
		generator.generate();
		return messages;
	}

	static List<String> generated(Path root) throws Exception {
		try (Stream<Path> walk = Files.walk(root.resolve("MyProj_target"))) {
			// Returns bare file names, sorted, from all subfolders; Path.endsWith compares whole
			// name elements, so only files named exactly .project are left out.
			return walk.filter(Files::isRegularFile).filter(p -> !p.endsWith(".project")).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	static Path find(Path root, String name) throws Exception {
		try (Stream<Path> walk = Files.walk(root.resolve("MyProj_target"))) {
			// Returns the first file of that name met by the walk; orElseThrow fails the test when
			// there is none.
			return walk.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElseThrow();
		}
	}

	@Test
	public void generateForExportKeepsOtherFilesAndBacksUpChangedOnes(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		assertFalse(generate(root, false, g -> {}).wereErrors());
		Path circle = find(root, "Circle.h");
		// The edited header and the extra file set up the export run: the header must be backed up
		// and regenerated, and the extra file kept.
		Files.writeString(circle, "// edited\n");
		Path stale = Files.writeString(circle.resolveSibling("Stale.h"), "// not generated\n");

		Messages messages = generate(root, false, g -> g.setOption(Option.GENERATE_FOR_EXPORT, Boolean.TRUE));
		assertFalse(messages.wereErrors(), messages.text(MessageKind.ERROR));
		assertTrue(Files.exists(stale), "no clean-up of the target project when generating for export");
		// The previous contents of the header survive in a sibling file with a tilde suffix.
		assertEquals("// edited\n", Files.readString(circle.resolveSibling("Circle.h~")));
		assertTrue(Files.readString(circle).contains("class Circle"));

		// A final plain run on the same copy deletes the file that generation did not produce.
		generate(root, false, g -> {});
		assertFalse(Files.exists(stale), "a plain generation removes obsolete files");
	}

	@Test
	public void genSourceAndGenUnitGenerateOnlyTheMatchingSources(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		// The source list is comma-separated and mixes three forms: an id fragment, a qualified
		// name after @, and a full platform URI; only their files are generated.
		Messages messages = generate(root, true, g -> g.setFilter(new CPPGenFilter(g.getModelLoader().getEnv(),
				g.getMessageList(), "#_Circle,@Model::Shapes::Color,platform:/resource/MyProj/Model.emx#_Size", null)));
		assertFalse(messages.wereErrors(), messages.text(MessageKind.ERROR));
		assertEquals(List.of("Circle.cpp", "Circle.h", "Color.cpp", "Color.h", "Size.cpp", "Size.h"),
				generated(root));

		Path unitRoot = McTestSupport.copyResources("gen/ws", dir.resolve("unit"));
		// With a TC path in place of sources, only the TC's unit is generated, and no makefiles
		// appear even though they were requested.
		messages = generate(unitRoot, true, g -> g.setFilter(new CPPGenFilter(g.getModelLoader().getEnv(),
				g.getMessageList(), null, unitRoot.resolve("MyProj/app.tcjs").toString())));
		assertFalse(messages.wereErrors(), messages.text(MessageKind.ERROR));
		assertEquals(List.of("UnitName.cpp", "UnitName.h"), generated(unitRoot), "the TC's unit only, no makefiles");
	}

	@Test
	public void exportModelMappingAndSyncMapListTheGeneratedFiles(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		Path mapping = root.resolve("maps/model.map");
		Path sync = root.resolve("sync.map");
		// setOption returns the generator, so both map options chain on one expression.
		Messages messages = generate(root, false, g -> g.setOption(Option.WRITE_MAP_INFO, mapping.toString())
				.setOption(Option.GENERATE_SYNC_MAP, sync.toString()));
		assertFalse(messages.wereErrors(), messages.text(MessageKind.ERROR));

		String map;
		// The map file is a zip whose first entry, _mapping, holds pairs of an int and a UTF
		// string until the stream ends; the EOFException is the normal exit from the loop.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(mapping))) {
			assertEquals("_mapping", zip.getNextEntry().getName());
			DataInputStream in = new DataInputStream(zip);
			StringBuilder sb = new StringBuilder();
			try {
				while (true) {
					sb.append(in.readInt()).append(' ').append(in.readUTF()).append('\n');
				}
			} catch (EOFException end) {
			}
			map = sb.toString();
		}
		// One pair ties an int to Circle's element URI; another string joins the TC name and
		// Circle.h's path with a bar.
		assertTrue(map.contains("85 platform:/resource/MyProj/Model.emx#_Circle"), map);
		assertTrue(map.contains("app.tcjs|" + find(root, "Circle.h")), map);

		String syncMap = Files.readString(sync);
		assertTrue(syncMap.startsWith("[projects]") && syncMap.contains("MyProj"), syncMap);
		assertTrue(syncMap.contains("[sources]") && syncMap.contains(find(root, "Circle.cpp").toString()), syncMap);
	}

	@Test
	public void validateSwitchesSourceValidation(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		Path tc = root.resolve("MyProj/app.tcjs");
		// Narrowing the TC's sources to Circle alone leaves out Shape, which Circle needs, so
		// default validation reports an error.
		Files.writeString(tc, Files.readString(tc).replace("'Model.emx#_pkg'", "'Model.emx#_Circle'"));

		Messages messages = generate(root, false, g -> {});
		assertTrue(messages.text(MessageKind.ERROR).contains("not included as source"), "Circle needs Shape, not in the TC");

		// --validate=+tc,-sources
		messages = generate(root, false, g -> g.setOption(Option.DISABLE_VALIDATION, false)
				.setOption(Option.DISABLE_TC_VALIDATION, false).setOption(Option.DISABLE_SOURCE_VALIDATION, true));
		assertFalse(messages.wereErrors(), messages.text(MessageKind.ERROR));
		assertFalse(messages.text(MessageKind.WARNING).contains("not included as source"));
		assertTrue(messages.text(MessageKind.INFO).contains("Validating transformation configurations"));

		// --validate=off
		messages = generate(root, false, g -> {
			((DriverMessageList) g.getMessageList()).setIgnoreErrors(true);
			g.setOption(Option.DISABLE_VALIDATION, true).setOption(Option.DISABLE_TC_VALIDATION, true)
					.setOption(Option.DISABLE_SOURCE_VALIDATION, true);
		});
		assertTrue(messages.text(MessageKind.INFO).contains("Validation has been disabled"));
		assertFalse(messages.text(MessageKind.INFO).contains("Validating transformation configurations"));
		assertFalse(messages.wereErrors());
	}

	@Test
	public void buildVariantsGiveVariantSpecificMakefiles(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		// The build-variant scripts come from the test resources and sit at the workspace root
		// beside env.txt.
		Files.copy(Paths.get(getClass().getResource("/tcjs/variants.js").toURI()), root.resolve("variants.js"));
		Files.copy(Paths.get(getClass().getResource("/tcjs/debug.js").toURI()), root.resolve("debug.js"));
		// RSA_RT_HOME points at stubs/TargetRTS, resolved against the current directory.
		Files.writeString(root.resolve("env.txt"), "RSA_RT_HOME=" + Paths.get("stubs/TargetRTS").toAbsolutePath());
		// A Debug configuration must produce a _CCFLAGS line that is exactly -g, and Release must
		// not contain that setting at all.
		assertTrue(makefiles(root, "Optimize = Debug").contains("_CCFLAGS = -g\n"));
		assertFalse(makefiles(root, "Optimize = Release").contains("_CCFLAGS = -g"));
	}

	/**
	 * Loads with the variant script and configuration, generates makefiles with the same two
	 * settings, and returns the contents of every .mk file in MyProj_target joined together.
	 */
	static String makefiles(Path root, String config) throws Exception {
		Messages messages = new Messages();
		Path script = root.resolve("variants.js");
		IRTModelLoader loader = McTestSupport.loadWithBuildVariants(messages, root, root, root.resolve("env.txt"), script,
				config, root.resolve("MyProj/app.tcjs"));
		assertFalse(messages.wereErrors(), messages.text(MessageKind.ERROR));
		McTestSupport.createGenerator(messages, loader, root, true)
				.setOption(Option.BUILD_VARIANT_SCRIPT, script.toString())
				.setOption(Option.BUILD_CONFIG, config).generate();
		assertFalse(messages.wereErrors(), messages.text(MessageKind.ERROR));
		StringBuilder sb = new StringBuilder();
		for (String name : generated(root)) {
			if (name.endsWith(".mk")) {
				sb.append(Files.readString(find(root, name)));
			}
		}
		return sb.toString();
	}
}
