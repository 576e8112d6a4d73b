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
	static final class Collector extends LoggingMessageList {
		final List<Message> added = new ArrayList<>();

		@Override
		public void add(Message message) {
			super.add(message);
			added.add(message);
		}
	}

	/** What ModelCompiler.run() does with --exportArt --out={@code out} on {@code tc}. */
	public static void export(MessageList messages, Path root, Path out, Path tc) throws Exception {
		IRTModelLoader loader = McTestSupport.load(messages, root, out, Map.of(IRTModelLoader.EXPORT_ART, Boolean.TRUE), tc);
		ICPPGenerator generator = McTestSupport.createGenerator(messages, loader, out, false)
				.setOption(Option.EXPORT_ART, Boolean.TRUE);
		generator.generate();
		ArtTCConverter artTCs = new ArtTCConverter(messages, generator.getOutputLocation(), loader);
		for (IModelBuildTask task : loader.getBuildTasks()) {
			artTCs.generateArtTC(task);
		}
		ArtModelCompilerUtil.clearArtExporterCache();
	}

	@Test
	public void exportsProtocolCapsulesAndClassWithTheirTC(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("artexport/ws", dir.resolve("ws"));
		Path out = dir.resolve("out");
		Collector messages = new Collector();
		export(messages, root, out, root.resolve("ArtProj/app.tcjs"));
		assertFalse(messages.wereErrors(), "errors while exporting");
		try (var files = Files.walk(out)) {
			files.forEach(System.out::println);
		}
		for (Message m : messages.added) if (m.kind != MessageKind.INFO && m.kind != MessageKind.DEBUG) System.out.println("MSG " + m);
		try (var files = Files.walk(dir)) {
			files.filter(f -> f.toString().endsWith(".art") || f.toString().contains("out/ArtProj/app.tcjs")).forEach(f -> { try { System.out.println("=== " + f + "\n" + Files.readString(f)); } catch (Exception e) { } });
		}
	}
}
