package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.uml2.uml.NamedElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Model rt/ws/RTProj/Model.emx: capsule Top (port p : Ping, part child : Child, connector c between them) whose
 * machine has an initial transition, states S1 (entry and exit actions) and S2, a choice C with a guarded and an
 * else branch, and transitions triggered by ping on p; passive class Loop whose junctions J1 and J2 form a cycle
 * and whose junction J3 loops on itself.
 */
public class CapsuleAnalysisTest {

	/** Collects the messages as they are added. */
	static final class Collector extends LoggingMessageList {
		/**
		 * Messages are kept in the order added, and also passed on so that wereErrors keeps
		 * working.
		 */
		final List<Message> added = new ArrayList<>();

		@Override
		public void add(Message message) {
			super.add(message);
			added.add(message);
		}
	}

	@Test
	public void generatesCapsuleStructureAndStateMachine(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("rt/ws", dir);
		MessageList messages = new LoggingMessageList();
		IRTModelLoader loader = McTestSupport.load(messages, root, root, root.resolve("RTProj/app.tcjs"));
		McTestSupport.createGenerator(messages, loader, root, false).generate();
		assertFalse(messages.wereErrors(), "errors while generating");

		String header = read(root.resolve("RTProj_target"), "Top.h");
		String body = read(root.resolve("RTProj_target"), "Top.cpp");
		// The entry and exit actions of S1 become functions declared in the header.
		assertTrue(header.contains("enter2_S1") && header.contains("exit2_S1"), header);
		assertTrue(body.contains("/* entering S1 */") && body.contains("/* leaving S1 */"), body);
		// initial effect, guard of the choice branch toS2, effect of reply
		assertTrue(body.contains("transition1_initial") && body.contains("guard3_toS2")
				&& body.contains("rtdata != nullptr") && body.contains("p.pong().send();"), body);
		// The state names appear as strings in the behavior description.
		assertTrue(body.contains("rtsBehavior") && body.contains("\"S1\"") && body.contains("\"S2\""), body);
		// structure: the part, its port descriptor and the connector end followed into the part
		assertTrue(body.contains("rtg_capsule_roles") && body.contains("\"child\"") && body.contains("_followOutV"), body);
		read(root.resolve("RTProj_target"), "Child.h");
	}

	@Test
	public void reportsTransitionCycles(@TempDir Path dir) throws Exception {
		Path root = McTestSupport.copyResources("rt/ws", dir);
		Collector messages = new Collector();
		// Cycle detection is off unless this environment variable is set; without it no
		// TransitionCycle error is reported, and the set stays empty.
		Path env = Files.writeString(root.resolve("env.txt"), "RTDetectTransitionCycles=true");
		IRTModelLoader loader = McTestSupport.loadWithEnv(messages, root, root, env, root.resolve("RTProj/cycle.tcjs"));
		// Errors are expected here, so none are checked. createGenerator throws on earlier errors,
		// so the cycle errors must come from generate, not from load.
		McTestSupport.createGenerator(messages, loader, root, false).generate();

		// A sorted set makes the comparison independent of report order, and add returning false
		// catches a transition reported twice.
		TreeSet<String> cycle = new TreeSet<>();
		for (Message message : messages.added) {
			// The message is compared to the bare NLS text, so a TransitionCycle error with
			// arguments filled in would not be counted.
			if (message.kind == MessageKind.ERROR && CapsuleNLS.TransitionCycle.equals(message.message)) {
				EObjectContext context = message.getContext();
				assertTrue(cycle.add(((NamedElement) context.eObject).getName()), "reported twice");
			}
		}
		// One name per transition that lies on a cycle, in sorted order.
		assertEquals("[back, spin, there]", cycle.toString());
	}

	static String read(Path dir, String name) throws Exception {
		try (Stream<Path> walk = Files.walk(dir)) {
			// All paths are collected first so that the failure message can list every generated
			// file.
			List<Path> files = walk.collect(Collectors.toList());
			Path file = files.stream().filter(p -> p.getFileName().toString().equals(name)).findFirst()
					.orElseThrow(() -> new AssertionError(name + " not generated among " + files));
			return Files.readString(file);
		}
	}
}
