/*
 * Checks the command-line jobs other than plain generation, each on copied test models. It
 * converts a legacy XML TC to tcjs and loads the result, and it expands a wildcard input against
 * the current directory. It runs an inspect script and prints TC graphs in the EVAL, TARGETS and
 * DOTFILE modes. It lists TCs and sources and organizes sources through generator options without
 * writing a target folder. It also reports a source that cannot be loaded. The helpers stdout,
 * resource, tcGraph and generate hold the capture and setup that several tests share.
 */
package com.ibm.xtools.modelcompiler.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.options.Option;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.DefaultFileSystem;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.tc.impl.XML2JS;
import com.ibm.xtools.modelcompiler.driver.impl.DriverMessageList;
import com.ibm.xtools.modelcompiler.driver.impl.Inspector;
import com.ibm.xtools.modelcompiler.driver.impl.PathConverter;
import com.ibm.xtools.modelcompiler.driver.impl.TCWriter;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs ModelCompiler.run() offers besides generation, joined behind the licence gate as run() joins them, on the
 * test models (gen/ws: library TC app.tcjs on package Shapes; tcjs/: app.tcjs with prerequisite lib.tcjs).
 */
public class RunJobsTest {

	/**
	 * Unlike Runnable, run may throw checked exceptions, so the lambdas passed to stdout can call
	 * methods that throw them.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** Runs {@code job} and returns what it printed on System.out, where the jobs print on the command line. */
	static String stdout(Job job) throws Exception {
		// The old stream is restored in the finally block, so a job that throws does not leave
		// System.out redirected for later tests.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush is on, and the bytes are decoded with the same UTF-8 charset when they are
		// returned.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		// Read only after System.out is restored; the result holds exactly what the job printed
		// while it was redirected.
		return bytes.toString(StandardCharsets.UTF_8);
	}

	static Path resource(String name) throws Exception {
		// The leading slash makes the name absolute from the class path root. Paths.get on the URI
		// yields a file path, so the resource must be a plain file in a class path folder, not an
		// entry inside a jar.
		return Paths.get(RunJobsTest.class.getResource("/" + name).toURI());
	}

	@Test
	public void xml2jsConvertsLegacyTCBesideItThenItLoads(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		// The legacy TC is placed inside MyProj so the converter writes legacy.tcjs next to it,
		// where the test reads it.
		Path tc = Files.copy(resource("jobs/legacy.tc"), root.resolve("MyProj/legacy.tc"));
		MessageList messages = new LoggingMessageList();
		Env env = new Env().setFileSystem(new DefaultFileSystem(null)).setMessageList(messages);
		env.setCWD(root);
		// The resolver is given the copied root as its only location, so platform:/resource/MyProj
		// URIs in the TC map into the temporary copy.
		new XML2JS(messages, ModelCompilerCore.createPlatformURIResolver(env, new String[] { root.toString() })).convert(tc);

		String js = Files.readString(root.resolve("MyProj/legacy.tcjs"));
		assertTrue(js.contains("let tc = TCF.define(TCF.CPP_TRANSFORM);"), js);
		assertTrue(js.contains("'platform:/resource/MyProj/Model.emx#_pkg'"), js);
		assertTrue(js.contains("tc.type = CppTransformType.Library;"), js);
		assertTrue(js.contains("name: 'Worker'") && js.contains("implClass: 'RTPeerController'") && js.contains("'Logical1'"), js);
		// Loading the converted file shows the generated script is usable, not just textually
		// plausible.
		IRTModelLoader loader = McTestSupport.load(messages, root, root, root.resolve("MyProj/legacy.tcjs"));
		assertFalse(messages.wereErrors(), "errors while converting or loading");
		IModelBuildTask task = loader.getBuildTasks().get(0);
		assertEquals(Integer.valueOf(0), task.getProperty("com.ibm.xtools.umldt.rt.transform.Type")); // Library
		assertEquals("LinuxT.x64-gcc-12.x", task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.TargetConfiguration"));
		// The expected preface keeps an escaped newline, inner quotes and a backtick, so it checks
		// that the conversion preserves these characters. trim drops the whitespace around the
		// value.
		assertEquals("const char* sep = \"\\n\"; // `tick`", task.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface").toString().trim());
		// Model.emx appears in the resource set only if the loader followed the TC's source
		// reference into the model.
		assertTrue(loader.getResourceSet().getResources().stream().anyMatch(r -> r.getURI().lastSegment().equals("Model.emx")));
	}

	@Test
	public void inputWildcardWithoutFolderIsSearchedInTheCurrentDirectory(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		MessageList messages = new LoggingMessageList();
		Env env = new Env().setFileSystem(new DefaultFileSystem(null)).setMessageList(messages);
		// The pattern names no folder, so it is matched in this current directory, and MyProj
		// holds only one file that fits it.
		env.setCWD(root.resolve("MyProj"));
		Path[] paths = new PathConverter(env).convert(messages, List.of("app*.tcjs"));
		assertFalse(messages.wereErrors(), "errors while searching");
		// Comparing arrays also proves that exactly one path matched.
		assertArrayEquals(new Path[] { root.resolve("MyProj/app.tcjs") }, paths);
	}

	@Test
	public void inspectRunsTheScriptOnTheLoadedModels(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		IRTModelLoader loader = McTestSupport.load(new LoggingMessageList(), root, root, root.resolve("MyProj/app.tcjs"));
		// The expected text ends with the size of the loader's resource set, read after the script
		// has run, so the check does not depend on a fixed count.
		String out = stdout(() -> new Inspector(loader, resource("jobs/inspect.js")).inspect());
		int resources = loader.getResourceSet().getResources().size();
		assertTrue(out.contains("Model.emx: Circle,Shape of " + resources), out);
	}

	/** --tcGraph on tcjs/ as project TCs: the TCs only are loaded (their models are absent). */
	static String tcGraph(Path dir, String command, Option opts) throws Exception {
		// The TCs go into a folder named TCs. The .project file written next names that project,
		// so the TCs get URIs such as platform:/resource/TCs/app.tcjs, as the EVAL test expects.
		McTestSupport.copyResources("tcjs", dir.resolve("TCs"));
		Files.writeString(dir.resolve("TCs/.project"), "<projectDescription><name>TCs</name></projectDescription>");
		DriverMessageList messages = new DriverMessageList();
		// ignoreUnresolvedRefs is set only when the command selects DOTFILE mode. loadOnlyTCs
		// skips the models, which this folder does not contain.
		IRTModelLoader loader = McTestSupport.load(messages, dir, dir,
				Map.of("loadOnlyTCs", true, "ignoreUnresolvedRefs", TCWriter.Mode.detect(command) == TCWriter.Mode.DOTFILE),
				dir.resolve("TCs/app.tcjs"));
		TCWriter writer = new TCWriter(messages, loader, command);
		String out = stdout(() -> {
			// DOTFILE mode writes to the file named in the command, using the graph options. The
			// other modes write to the default streams, which stdout captures.
			if (writer.getMode() == TCWriter.Mode.DOTFILE) {
				writer.writeToDotFile(opts);
			} else {
				writer.write(TCWriter.IStreamFactory.DEFAULT);
			}
		});
		assertFalse(messages.wereErrors(), "errors in --tcGraph=" + command);
		return out;
	}

	@Test
	public void tcGraphEvalPrintsTheEvaluatedTCs(@TempDir Path dir) throws Exception {
		String out = tcGraph(dir, "EVAL", null);
		assertTrue(out.contains("Evaluated TC: platform:/resource/TCs/app.tcjs"), out);
		// The prerequisite list must name lib.tcjs, which shows the prerequisite TC was resolved
		// while app.tcjs was evaluated.
		assertTrue(out.contains("tc.prerequisites = [") && out.contains("lib.tcjs'"), out);
		assertTrue(out.contains("tc.compileArguments"), out);
	}

	@Test
	public void tcGraphTargetsListsTheTargetProjects(@TempDir Path dir) throws Exception {
		String out = tcGraph(dir, "TARGETS", null);
		assertTrue(out.contains("Target project:  MyProj_target"), out);
		assertTrue(out.contains("lib.tcjs"), out);
	}

	@Test
	public void tcGraphDotFileWritesTheGraph(@TempDir Path dir) throws Exception {
		Path dot = dir.resolve("graph/tc.dot");
		// With prerequisite edges on and inheritance edges off, the one expected edge is the
		// dashed arrow from app to lib.
		Option opts = new Option("tcGraphOpts", Option.REQ_ARG);
		opts.setValue("prerequisite=true;inheritance=false");
		// The command has the form DOTFILE#path. The workspace lies under ws, so the graph file is
		// written outside the copied TCs.
		tcGraph(dir.resolve("ws"), "DOTFILE#" + dot, opts);
		String graph = Files.readString(dot);
		assertTrue(graph.startsWith("digraph TCGraph {"), graph);
		assertTrue(graph.contains("\"app\" -> \"lib\" [ arrowhead = vee, style = dashed ]"), graph);
	}

	/** --list / --organizeSources: CPPGenerator configured as configureGenerator does, on gen/ws app.tcjs. */
	static String generate(Path dir, ICPPGenerator.Option option, Object value) throws Exception {
		Path root = McTestSupport.copyResources("gen/ws", dir);
		MessageList messages = new LoggingMessageList();
		IRTModelLoader loader = McTestSupport.load(messages, root, root, root.resolve("MyProj/app.tcjs"));
		ICPPGenerator generator = McTestSupport.createGenerator(messages, loader, root, option != ICPPGenerator.Option.ORGANIZE_SOURCES);
		if (option == ICPPGenerator.Option.ORGANIZE_SOURCES) { // generateMode NONE
			// With source generation off, ORGANIZE_SOURCES only reports the differences, which is
			// why no target folder may appear.
			generator.setOption(ICPPGenerator.Option.GENERATE_SOURCES, Boolean.FALSE);
		}
		// A null value becomes System.out, so the organize report is printed where stdout captures
		// it. LIST_TC_INFO instead gets a string such as TCs or sources that selects what to list.
		String out = stdout(() -> generator.setOption(option, value == null ? System.out : value).generate());
		assertFalse(messages.wereErrors(), "errors");
		assertFalse(Files.exists(root.resolve("MyProj_target")), "nothing is generated");
		return out;
	}

	@Test
	public void listTCsPrintsTheTargets(@TempDir Path dir) throws Exception {
		String out = generate(dir, ICPPGenerator.Option.LIST_TC_INFO, "TCs");
		// The (?s) flag lets .* cross lines, while [^\n]* keeps app and MyProj_target on the same
		// line as the 01, TOP_NODE, LIB prefix.
		assertTrue(out.matches("(?s).*01, TOP_NODE, LIB, [^\n]*app[^\n]*MyProj_target.*"), out);
	}

	@Test
	public void listSourcesPrintsTheSourceElements(@TempDir Path dir) throws Exception {
		String out = generate(dir, ICPPGenerator.Option.LIST_TC_INFO, "sources");
		assertTrue(out.contains("MyProj/app.tcjs, Model::Shapes::Circle, Class"), out);
	}

	@Test
	public void organizeSourcesPrintsMissingAndUnusedSources(@TempDir Path dir) throws Exception {
		String out = generate(dir, ICPPGenerator.Option.ORGANIZE_SOURCES, null);
		assertTrue(out.contains("Elements to be added:\n'platform:/resource/MyProj/Model.emx#_root'"), out);
		assertTrue(out.contains("Elements to be removed from MyProj/app.tcjs :\nModel::Shapes, Packed with Model"), out);
	}

	@Test
	public void testLoadReportsWhatCannotBeLoaded() throws Exception {
		Path root = resource("loader/ws");
		MessageList messages = new LoggingMessageList();
		// Loading runs inside stdout because the test expects the failure as an ERROR line in the
		// captured output, in addition to the error flag checked next.
		String out = stdout(() -> McTestSupport.load(messages, root, root, root.resolve("MyProj/missing.tcjs")));
		assertTrue(messages.wereErrors());
		assertTrue(out.contains("ERROR : Cannot resolve source 'platform:/resource/MyProj/Missing.emx#_logic'"), out);
	}
}
