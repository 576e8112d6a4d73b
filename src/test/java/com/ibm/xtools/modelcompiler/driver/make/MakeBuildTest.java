/*
 * Generates C++ code and makefiles from the gen/ws workspace and builds it, checking the exit
 * status, the build log and the produced archive. Each test copies the resources into its own
 * temporary directory. generate loads the model with an env file that sets RSA_RT_HOME and runs
 * the generator, and it fails on any generation error. generateAndBuild then opens an export and a
 * build log, runs Builder on the first build-info root and reads the .build.log back. Other tests
 * check the batch makefile rules, the CDT project info and include extraction from a non-UTF-8
 * source.
 */
package com.ibm.xtools.modelcompiler.driver.make;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.driver.impl.DriverMessageList;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator.Option;
import com.ibm.xtools.modelcompiler.generator.make.DepExtractor;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generates the passive-class library TC of gen/ws with makefiles for the stand-in TargetRTS
 * (stubs/TargetRTS, named by RSA_RT_HOME in an env file) and builds it as --build does.
 */
public class MakeBuildTest {

	/**
	 * Passed to startExport and startBuildLog as the command-line arguments would be.
	 */
	static final String[] ARGS = { "app.tcjs" };

	/**
	 * Holds the built root's folder, the Builder exit status (0 on success) and the build log
	 * text, which every assertion uses as its failure message.
	 */
	record Build(Path folder, int status, String log) {
	}

	/** Loads and generates gen/ws (copied to root) with makefiles and the given generator options. */
	static ICPPGenerator generate(Path root, DriverMessageList messages, Map<Option, Object> options) throws Exception {
		// The path is made absolute against the test run's working directory, because the
		// workspace itself lives in a temporary directory.
		Path envFile = Files.writeString(root.resolve("env.txt"), "RSA_RT_HOME=" + Paths.get("stubs/TargetRTS").toAbsolutePath());
		IRTModelLoader loader = McTestSupport.loadWithEnv(messages, root, root, envFile, root.resolve("MyProj/app.tcjs"));
		// BUILD is set to "all" before the caller's options are applied, so a BUILD entry in
		// options replaces it.
		ICPPGenerator generator = McTestSupport.createGenerator(messages, loader, root, true).setOption(Option.BUILD, "all");
		options.forEach(generator::setOption);
		generator.generate();
		assertFalse(messages.wereErrors(), "errors while generating");
		return generator;
	}

	/**
	 * createDirectory throws if logs already exists, so this can run only once per root.
	 */
	static Build generateAndBuild(Path root, Map<Option, Object> options) throws Exception {
		Path logs = Files.createDirectory(root.resolve("logs"));
		try (DriverMessageList messages = new DriverMessageList()) {
			ICPPGenerator generator = generate(root, messages, options);
			messages.startExport(ARGS, logs.toString());
			messages.startBuildLog(ARGS);
			// Only the first root is built; the assertions expect it to produce library.a.
			IBuildInfo.Entry entry = generator.getBuildInfo().getRoots().iterator().next();
			int status = new Builder(generator.getModelLoader().getEnv(), messages, entry).build();
			messages.endExport();
			try (Stream<Path> files = Files.list(logs)) {
				// The log is looked up only after endExport, and get() throws if no .build.log
				// file was written.
				Path log = files.filter(p -> p.toString().endsWith(".build.log")).findFirst().get();
				return new Build(entry.getLocation(), status, Files.readString(log));
			}
		}
	}

	@Test
	public void buildsTheLibrary(@TempDir Path dir) throws Exception {
		Build build = generateAndBuild(McTestSupport.copyResources("gen/ws", dir), Map.of());
		assertEquals(0, build.status(), build.log());
		assertTrue(Files.exists(build.folder().resolve("library.a")), build.log());
	}

	@Test
	public void buildsTheLibraryFromOneInclusiveBatchMakefile(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		// With the "js" build-info rules, the build writes app_build_info.js, whose archiver entry
		// is checked below.
		Build build = generateAndBuild(root, Map.of(Option.INCLUSIVE_MAKEFILE, true, Option.MAKEFILE_BUILD_INFO_RULES, "js"));
		assertEquals(0, build.status(), build.log());
		assertTrue(Files.exists(build.folder().resolve("library.a")), build.log());
		assertTrue(Files.readString(build.folder().resolve("app_build_info.js")).contains("app.archiver = 'ar "));

		// --genModelRules (full): the batch makefile regenerates the sources first (not run: it calls the model compiler)
		try (DriverMessageList messages = new DriverMessageList()) {
			// Generation runs again into the same root, so batch.mk is overwritten in the folder
			// of the earlier build before it is read.
			generate(root, messages, Map.of(Option.INCLUSIVE_MAKEFILE, true, Option.GENERATE_MODEL_RULES, "full"));
		}
		String batch = Files.readString(build.folder().resolve("batch.mk"));
		assertTrue(batch.contains("all : .generated.tmp ") && batch.contains(".generated.tmp : $(MODEL_DEPS)")
				&& batch.contains("--generate=source") && batch.contains("clean_sources"), batch);
	}

	@Test
	public void aSyntaxErrorInACodeSnippetFailsTheBuild(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		Path model = root.resolve("MyProj/Model.emx");
		// The broken expression is in a code snippet, so generation still passes its error check
		// and the failure appears only when Circle.cpp is compiled.
		Files.writeString(model, Files.readString(model).replace("return radius * factor * times;", "return radius * ;"));
		Build build = generateAndBuild(root, Map.of());
		assertNotEquals(0, build.status(), build.log());
		assertTrue(build.log().contains("Circle.cpp") && build.log().contains("error"), build.log());
	}

	@Test
	public void writesCDTProjectInfoWithTheEvaluatedCompileCommand(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		Path info = root.resolve("cdt/projects.xml");
		try (DriverMessageList messages = new DriverMessageList()) {
			generate(root, messages, Map.of(Option.GENERATE_CDT_PROJECT_INFO, info.toString(), Option.GENERATE_STD_INCLUDE_PATHS, true));
		}
		String xml = Files.readString(info);
		assertTrue(xml.contains("<cdtProject name=\"MyProj_target\"") && xml.contains("$(RSA_RT_HOME)/C++/TargetRTS/include"), xml);
		assertTrue(xml.contains("<compileCommandWithArgs value=\"g++ "), xml);
	}

	@Test
	public void findsTheIncludesOfASourceThatIsNotUTF8(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("Shape.h"), "");
		// The é is written as one ISO-8859-1 byte, which is not valid UTF-8, so a strict UTF-8
		// reader would fail on this file.
		Path source = Files.write(dir.resolve("Shape.cpp"), "// caf\u00e9\n#include \"Shape.h\"\n".getBytes(StandardCharsets.ISO_8859_1));
		// Clears the shared cache so that an earlier result for a path cannot be returned; the
		// include is expected back as the relative path Shape.h.
		DepExtractor.clearCache();
		assertEquals(Set.of(Paths.get("Shape.h")), new DepExtractor(dir, dir, Set.of(dir)).getAllDependencies(source));
	}
}
