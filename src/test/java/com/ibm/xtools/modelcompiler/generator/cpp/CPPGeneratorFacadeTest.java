/*
 * Runs C++ generation on gen/ws and checks the generated headers and sources by their text. It
 * then compiles each file with g++ -fsyntax-only, so the output is checked as valid C++17 without
 * linking. A second test gives the TC a diamond of parents over a TargetRTS variant of app.tcjs,
 * and expects an enum literal table in Color.cpp.
 */
package com.ibm.xtools.modelcompiler.generator.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The class-wide limit runs each test in a separate thread, so a test stuck waiting on g++ still
 * fails after 120 seconds.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class CPPGeneratorFacadeTest {

	@Test
	public void generatesSourcesOfALibraryThatCompile(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		MessageList messages = new LoggingMessageList();
		IRTModelLoader loader = McTestSupport.load(messages, root, root, root.resolve("MyProj/app.tcjs"));
		assertFalse(messages.wereErrors(), "errors while loading");

		McTestSupport.createGenerator(messages, loader, root, false).generate();
		assertFalse(messages.wereErrors(), "errors while generating");

		List<Path> files;
		try (Stream<Path> walk = Files.walk(root.resolve("MyProj_target"))) {
			// Only .h and .cpp files are kept, and they are collected before the stream is closed.
			files = walk.filter(p -> p.toString().endsWith(".h") || p.toString().endsWith(".cpp")).collect(Collectors.toList());
		}
		String circle = read(files, "Circle.h");
		assertTrue(circle.contains("public IDrawable") && circle.contains("Shape"), circle);
		assertTrue(read(files, "Circle.cpp").contains("scale"));
		assertTrue(read(files, "Size.h").contains("using Size"));
		assertTrue(Files.readString(root.resolve("MyProj_target/.project")).contains("<name>MyProj_target</name>"));
		// The result is unused: read fails with an AssertionError if the file was not generated.
		read(files, "Color.h");
		read(files, "IDrawable.h");

		List<String> command = new ArrayList<>(List.of("g++", "-std=c++17", "-fsyntax-only", "-x", "c++"));
		// One -I option is added for each distinct folder that holds generated files, so includes
		// between them resolve.
		files.stream().map(p -> "-I" + p.getParent()).distinct().forEach(command::add);
		// Each file is compiled on its own. It is appended to the shared prefix and removed again
		// after its run, so the next file reuses the same options.
		for (Path file : files) {
			command.add(file.toString());
			Process gcc = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Output is read to the end before waitFor, so a full pipe cannot block the compiler.
			// Stderr is merged into this output by redirectErrorStream.
			String output = new String(gcc.getInputStream().readAllBytes());
			assertEquals(0, gcc.waitFor(), file + ":\n" + output);
			command.remove(command.size() - 1);
		}
	}

	@Test
	public void inheritsATCThroughTwoParentsAndDescribesEnumLiteralsForTargetRTS(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		Path project = root.resolve("MyProj");
		// base.tcjs is app.tcjs with the environment switched to TargetRTS, which the enum literal
		// check depends on.
		Files.writeString(project.resolve("base.tcjs"), Files.readString(project.resolve("app.tcjs"))
				.replace("CppEnvironment.Standalone", "CppEnvironment.TargetRTS"));
		for (String parent : new String[] { "left", "right" }) {
			// left and right both inherit base, and diamond inherits both of them, so base is
			// reached through two parents.
			Files.writeString(project.resolve(parent + ".tcjs"), "let tc = TCF.define(TCF.CPP_TRANSFORM);\ntc.parents = ['base.tcjs'];\n");
		}
		Path tc = Files.writeString(project.resolve("diamond.tcjs"),
				"let tc = TCF.define(TCF.CPP_TRANSFORM);\ntc.parents = ['left.tcjs', 'right.tcjs'];\n");
		MessageList messages = new LoggingMessageList();
		IRTModelLoader loader = McTestSupport.load(messages, root, root, tc);
		McTestSupport.createGenerator(messages, loader, root, false).generate();
		assertFalse(messages.wereErrors(), "errors while generating");

		String color = Files.readString(root.resolve("MyProj_target/Color.cpp"));
		assertTrue(color.contains("rtg_Color_literals[]") && color.contains("\"Red\"") && color.contains("\"Green\""), color);
	}

	/**
	 * Looks up a generated file by its file name alone. The first match is used, and the failure
	 * message lists every collected file.
	 */
	static String read(List<Path> files, String name) throws Exception {
		Path file = files.stream().filter(p -> p.getFileName().toString().equals(name)).findFirst()
				.orElseThrow(() -> new AssertionError(name + " not generated among " + files));
		return Files.readString(file);
	}
}
