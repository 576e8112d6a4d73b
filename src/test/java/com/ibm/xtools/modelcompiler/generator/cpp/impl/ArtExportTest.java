/*
 * Tests the Art export of a model, following the same steps as --exportArt. It loads with
 * EXPORT_ART set, generates, writes an Art TC for each build task and then runs the clean-up
 * calls. The tests read the exported TC and the .art files under Machines and check them for
 * protocols, ports, parts, connections, states, a choice and triggers. They also check the warning
 * and the note for a name that is an Art keyword. A second test removes a port's type before
 * exporting.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.tc.impl.ArtTCConverter;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator.Option;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * --exportArt on artexport/ws/ArtProj/Model.emx: protocol Cmd (in start(int), out done(int)); capsule Top (ports p
 * and q, part worker : Worker wired to q, a machine with states Idle and Busy (entry and exit code), choice C with a
 * guarded and an else branch, transitions triggered by start on p); capsule Worker; passive class Counter with the
 * trigger operation add(int n) and a state named "state", an Art keyword.
 */
public class ArtExportTest {

	/** Collects the messages as they are added. */
	public static final class Collector extends LoggingMessageList {
		/**
		 * Holds every message in the order it was added, so tests can look for a given kind and
		 * text.
		 */
		public final List<Message> added = new ArrayList<>();

		@Override
		public void add(Message message) {
			// The base class still handles the message first, so logging and error tracking are
			// unchanged.
			super.add(message);
			added.add(message);
		}
	}

	/** What ModelCompiler.run() does with --exportArt --out={@code out} on {@code tc}. */
	public static void export(MessageList messages, Path root, Path out, Path tc) throws Exception {
		// The loader and the generator both get out as their output root, so exported files land
		// under out and not in the copied workspace.
		IRTModelLoader loader = McTestSupport.load(messages, root, out, Map.of(IRTModelLoader.EXPORT_ART, Boolean.TRUE), tc);
		ICPPGenerator generator = McTestSupport.createGenerator(messages, loader, out, false)
				.setOption(Option.EXPORT_ART, Boolean.TRUE);
		generator.generate();
		// Converts each build task's TC into an Art TC in the generator's output location, which
		// is why out/ArtProj/app.tcjs holds TCF.ART_TO_CPP.
		ArtTCConverter artTCs = new ArtTCConverter(messages, generator.getOutputLocation(), loader);
		for (IModelBuildTask task : loader.getBuildTasks()) {
			artTCs.generateArtTC(task);
		}
		// The clean-up calls come only after every task's TC has been written.
		ArtModelCompilerUtil.clearArtExporterCache();
		McTestSupport.endRun();
	}

	@Test
	public void exportsProtocolCapsulesAndClassWithTheirTC(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("artexport/ws", dir.resolve("ws"));
		Path out = dir.resolve("out");
		Collector messages = new Collector();
		export(messages, root, out, root.resolve("ArtProj/app.tcjs"));
		assertFalse(messages.wereErrors(), "errors while exporting");

		// The exported TC keeps the project path, ArtProj/app.tcjs, under out.
		String tc = Files.readString(out.resolve("ArtProj/app.tcjs"));
		assertTrue(tc.contains("TCF.define(TCF.ART_TO_CPP)") && tc.contains("'Cmd.art'") && tc.contains("'Counter.art'")
				&& tc.contains("tc.topCapsule = 'Top';"), tc);
		Path art = out.resolve("ArtProj/Machines");
		String cmd = Files.readString(art.resolve("Cmd.art"));
		// Parameter types are written between backticks, as with start(`int`) here.
		assertTrue(cmd.contains("protocol Cmd") && cmd.contains("in start(`int`);") && cmd.contains("out done(`int`);"), cmd);
		String top = Files.readString(art.resolve("Top.art"));
		assertTrue(top.contains("capsule Top") && top.contains("behavior port p : Cmd;")
				&& top.contains("fixed part worker : Worker;") && top.contains("connect q with worker.w;"), top);
		assertTrue(top.contains("state Busy {") && top.contains("/* entering Busy */") && top.contains("/* leaving Busy */")
				&& top.contains("choice C;") && top.contains("request: Idle -> C on p.start;")
				&& top.contains("accept: C -> Busy when") && top.contains("return *rtdata > 0;")
				&& top.contains("q.done(1).send();"), top);
		assertTrue(Files.readString(art.resolve("Worker.art")).contains("service behavior port w~ : Cmd;"));
		String counter = Files.readString(art.resolve("Counter.art"));
		assertTrue(counter.contains("class Counter") && counter.contains("trigger add(`int` n);")
				&& counter.contains("count: kw_state -> kw_state on add(`int`);"), counter);

		// the UML name "state" is an Art keyword
		assertTrue(messages.added.stream().anyMatch(m -> m.kind == MessageKind.WARNING
				&& m.message.contains("is an Art keyword; it will be renamed to kw_state")), "keyword warning");
		assertTrue(counter.contains("it was renamed to kw_state"), counter);
	}

	@Test
	public void exportsAPortWithoutProtocol(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("artexport/ws", dir.resolve("ws"));
		Path model = root.resolve("ArtProj/Model.emx");
		// Dropping the type attribute leaves port q without a protocol. It is then exported with
		// an empty type, and part worker must still be exported.
		Files.writeString(model, Files.readString(model).replace("name=\"q\" type=\"_Cmd.P\"", "name=\"q\""));
		Path out = dir.resolve("out");
		Collector messages = new Collector();
		export(messages, root, out, root.resolve("ArtProj/app.tcjs"));
		assertFalse(messages.wereErrors(), "errors while exporting");
		String top = Files.readString(out.resolve("ArtProj/Machines/Top.art"));
		assertTrue(top.contains("behavior port q ;") && top.contains("fixed part worker : Worker;"), top);
	}
}
