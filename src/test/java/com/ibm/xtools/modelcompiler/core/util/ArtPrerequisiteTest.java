package com.ibm.xtools.modelcompiler.core.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hcl.art.integration.core.util.ARTModelResourceHelper;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.LoggingMessageList;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.ArtExportTest;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Art files and ART_TO_CPP TC that ArtExportTest exports (out/ArtProj) are the prerequisite of
 * artimport/ws/UseArt/app.tcjs, whose capsule App has a port typed by the Art protocol Cmd, a part typed by the Art
 * capsule Worker and a transition triggered by Cmd's event done(`int`). The C++ of the Art elements themselves is the
 * Art compiler's (the MC makes Art TCs external nodes); the MC generates App from their converted UML.
 */
public class ArtPrerequisiteTest {

	@AfterEach
	public void endRun() {
		McTestSupport.endRun();
		// each run of the program is a process of its own: no Art file it read outlives it
		ARTModelResourceHelper.getInstance().getResourceSet().getResources().clear();
	}

	/**
	 * The user project is copied into the same folder the export went to, so its relative
	 * prerequisite '../ArtProj/app.tcjs' finds the exported TC.
	 */
	private static Path exportAndAddUser(Path dir) throws Exception {
		Path out = dir.resolve("out");
		ArtExportTest.export(new LoggingMessageList(), McTestSupport.copyResources("artexport/ws", dir.resolve("ws")), out,
				dir.resolve("ws/ArtProj/app.tcjs"));
		return McTestSupport.copyResources("artimport/ws", out);
	}

	@Test
	public void generatesCodeThatUsesTheConvertedArtElements(@TempDir Path dir) throws Exception {
		Path out = exportAndAddUser(dir);
		LoggingMessageList messages = new LoggingMessageList();
		// The output folder doubles as root, so generated targets land beside the projects.
		IRTModelLoader loader = McTestSupport.loadWithEnv(messages, out, out, buildEnv(dir), out.resolve("UseArt/app.tcjs"));
		McTestSupport.createGenerator(messages, loader, out, true).generate();
		assertFalse(messages.wereErrors(), "errors while generating");

		String header = Files.readString(out.resolve("UseArt_target/App.h"));
		// the protocol, and the C++ type of its event's Art data type `int`
		assertTrue(header.contains("#include <Cmd.h>") && header.contains("Cmd::Conjugate cmd;")
				&& header.contains("transition2_onDone( const int * rtdata, Cmd::Conjugate * rtport )"), header);
		String body = Files.readString(out.resolve("UseArt_target/App.cpp"));
		assertTrue(body.contains("case Cmd::Conjugate::rti_done:") && body.contains("&RTType_Worker"), body);
		// An Art TC gets no target folder of its own.
		assertFalse(Files.exists(out.resolve("ArtProj_target")), "no C++ for an Art TC");
		// the makefile has the Art compiler make it, from the Art TC
		String art = Files.readString(out.resolve("UseArt_target/default/art.mk"));
		assertTrue(art.contains("runArtCompiler: $(ART_ArtProj_App_LOC)/app.tcjs")
				&& art.contains("$(JAVA) -jar $(ART_COMPILER) --tc $(ART_ArtProj_App_LOC)/app.tcjs"), art);
		assertTrue(art.contains("$(ART_ArtProj_App_LOC)/Machines/Cmd.art") && art.contains("$(ART_ArtProj_App_LOC)/Machines/Top.art"), art);
	}

	@Test
	public void everyMakefileThatIncludesTheArtRulesHasThemBeside(@TempDir Path dir) throws Exception {
		Path out = exportAndAddUser(dir);
		// Copied after the export, into the same folder.
		McTestSupport.copyResources("gen/ws", out); // MyProj: a library TC with its own target folder
		Path tc = out.resolve("UseArt/app.tcjs");
		// A plain text replace. If the literal changes, the file stays as it was, and the
		// MyProj_target check below fails.
		Files.writeString(tc, Files.readString(tc).replace("'../ArtProj/app.tcjs'", "'../ArtProj/app.tcjs', '../MyProj/app.tcjs'"));
		LoggingMessageList messages = new LoggingMessageList();
		IRTModelLoader loader = McTestSupport.loadWithEnv(messages, out, out, buildEnv(dir), tc);
		McTestSupport.createGenerator(messages, loader, out, true).generate();
		assertFalse(messages.wereErrors(), "errors while generating");
		// Both the user's target and the library's target must include the Art rules and have
		// art.mk next to the Makefile.
		for (String target : new String[] { "UseArt_target", "MyProj_target" }) {
			Path folder = out.resolve(target + "/default");
			assertTrue(Files.readString(folder.resolve("Makefile")).contains("include art.mk"), target);
			assertTrue(Files.exists(folder.resolve("art.mk")), target);
		}
	}

	/** The Art compiler (an empty jar) and the stand-in TargetRTS, as an --env file. */
	private static Path buildEnv(Path dir) throws Exception {
		// createFile fails if the file exists, which each test's fresh temporary directory avoids.
		Path compiler = Files.createFile(dir.resolve("art-compiler.jar"));
		// The TargetRTS path is relative to the working directory, so the tests must run from the
		// project folder.
		return Files.writeString(dir.resolve("env.txt"),
				"ART_COMPILER=" + compiler + "\nRSA_RT_HOME=" + Paths.get("stubs/TargetRTS").toAbsolutePath());
	}

	@Test
	public void reportsAProtocolThatNoArtFileDefines(@TempDir Path dir) throws Exception {
		Path out = exportAndAddUser(dir);
		Path worker = out.resolve("ArtProj/Machines/Worker.art");
		// The port now names a protocol that no Art file defines.
		Files.writeString(worker, Files.readString(worker).replace("w~ : Cmd;", "w~ : Gone;"));
		ArtExportTest.Collector messages = new ArtExportTest.Collector();
		// Loading alone must produce the error; nothing is generated.
		McTestSupport.load(messages, out, out, out.resolve("UseArt/app.tcjs"));

		assertTrue(messages.added.stream().anyMatch(m -> isError(m, "Couldn't resolve reference to Protocol 'Gone'.", worker)),
				"no error for Gone");
	}

	private static boolean isError(Message message, String text, Path file) {
		// Matches the kind, the exact text, and a file context with that path.
		return message.kind == MessageKind.ERROR && text.equals(message.message)
				&& message.getContext() instanceof FileContext && file.equals(((FileContext) message.getContext()).getPath());
	}
}
