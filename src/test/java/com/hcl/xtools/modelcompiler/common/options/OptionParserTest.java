/*
 * Parses command-line arguments and options files with one fixed set of options and checks the
 * values, the flags and the file lists that result. Messages gathers the warnings and errors the
 * parser reports.
 */
package com.hcl.xtools.modelcompiler.common.options;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OptionParserTest {

	/**
	 * Exposes the inherited message list as texts filtered by kind, so the tests can compare
	 * warnings and errors separately.
	 */
	static class Messages extends MessageList {
		List<String> of(MessageKind kind) {
			return messages.stream().filter(m -> m.kind == kind).map(m -> m.message).collect(Collectors.toList());
		}
	}

	/**
	 * out and root need a value, build may take one, and forceOverwrite takes none.
	 */
	final Option out = new Option("out", Option.REQ_ARG);
	final Option build = new Option("build", Option.OPT_ARG);
	final Option root = new Option("root", Option.REQ_ARG);
	final Option forceOverwrite = new Option("forceOverwrite");
	/**
	 * The options are instance fields, and JUnit makes a new test instance per method, so values
	 * set in one test do not carry into the other.
	 */
	final Option[] options = { out, build, root, forceOverwrite };

	@Test
	public void parsesTheProgramsKindsOfOptionsAndReportsMalformedOnes() {
		Messages messages = new Messages();
		// Trace: "--out gen" takes the next token, and the three root forms (=value, -root value,
		// -root=value) add up to three values. BUILD and forceoverwrite match case-insensitively,
		// app.tcjs is the only file, and --unknown is a warning. --root followed by --out, and the
		// final --out, each lack a value.
		Set<String> files = new OptionParser(options).parse(messages, new String[] {
				"--out", "gen", "--root=ws", "-root", "lib", "-root=inl", "--BUILD=clean", "--forceoverwrite", "app.tcjs",
				"--unknown", "--root", "--out" });

		assertEquals(Set.of("app.tcjs"), files);
		assertEquals("gen", out.getValue());
		assertArrayEquals(new String[] { "ws", "lib", "inl" }, root.values());
		assertEquals("clean", build.getValue());
		assertTrue(forceOverwrite.isSet());
		assertEquals(List.of("Unrecognized option '--unknown'"), messages.of(MessageKind.WARNING));
		assertEquals(List.of("Option '--root' requires value", "Option '--out' requires value"),
				messages.of(MessageKind.ERROR));
	}

	@Test
	public void optionsFileSetsOptionsCaseInsensitivelyAndListsFiles(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("opts.txt");
		// OUT matches case-insensitively, root twice gives two values, and build=false still sets
		// the flag. The non-option line changes no option. Entries after [files] are trimmed and
		// become file names.
		Files.writeString(file, "OUT=/tmp/gen\nroot=a\nroot=b\nbuild=false\nnot an option\n[files]\n app.tcjs \nlib.tcjs\n");

		List<String> files = new ArrayList<>();
		// load sets the options in place and appends the listed files to the given list.
		OptionManager.load(file, options, files);

		assertEquals("/tmp/gen", out.getValue());
		assertArrayEquals(new String[] { "a", "b" }, root.values());
		assertTrue(build.isSet(), "any name=value sets a flag, even =false");
		assertEquals(List.of("app.tcjs", "lib.tcjs"), files);
	}
}
