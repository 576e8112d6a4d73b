package com.hcl.xtools.modelcompiler.common.options;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OptionManagerTest {

	@Test
	public void optionsFileSetsOptionsCaseInsensitivelyAndListsFiles(@TempDir Path dir) throws Exception {
		Option out = new Option("out", Option.REQ_ARG);
		Option build = new Option("build", Option.OPT_ARG);
		Option root = new Option("root", Option.REQ_ARG);
		Option[] options = { out, build, root };
		Path file = dir.resolve("opts.txt");
		Files.writeString(file, "OUT=/tmp/gen\nroot=a\nroot=b\nbuild=false\nnot an option\n[files]\n app.tcjs \nlib.tcjs\n");

		List<String> files = new ArrayList<>();
		OptionManager.load(file, options, files);

		assertEquals("/tmp/gen", out.getValue());
		assertArrayEquals(new String[] { "a", "b" }, root.values());
		assertTrue(build.isSet(), "any name=value sets a flag, even =false");
		assertEquals(List.of("app.tcjs", "lib.tcjs"), files);

		// written back, the file loads to the same options
		Path copy = dir.resolve("copy.txt");
		OptionManager.writeOptions(copy, options, files);
		Option out2 = new Option("out", Option.REQ_ARG);
		List<String> files2 = new ArrayList<>();
		OptionManager.load(copy, new Option[] { out2 }, files2);
		assertEquals("/tmp/gen", out2.getValue());
		assertEquals(files, files2);
	}
}
