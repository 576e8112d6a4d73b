/*
 * Tests Builder, which runs the command of one build entry. The command runs in the entry's
 * folder, its output is written to the message list's log, and its exit status is returned. A
 * non-zero status, or a command that cannot start, is recorded as an error. Variables read into
 * the Env reach the command only when it names rtperl.
 */
package com.ibm.xtools.modelcompiler.driver.make;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.driver.impl.DriverMessageList;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BuilderTest {

	/**
	 * Builds an entry with fixed values. The arguments array is returned exactly as it was passed
	 * in.
	 */
	static IBuildInfo.Entry entry(Path location, String command, String... arguments) {
		return new IBuildInfo.Entry() {
			public Path getLocation() {
				return location;
			}

			public String getCommand() {
				return command;
			}

			public String[] getArguments() {
				return arguments;
			}
		};
	}

	@Test
	public void runsTheCommandInItsFolderAndLogsItsOutput(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("build.log");
		Path work = Files.createDirectory(dir.resolve("work"));
		Env env = new Env();
		// The variable is defined only in the Env, not in this JVM's environment. The empty
		// brackets expected later therefore show that it was not passed on.
		env.readFromString(new MessageList(), "MC_BUILDER_TEST=from-env-file");
		try (DriverMessageList messages = new DriverMessageList(log)) {
			// The shell prints its working folder, writes the bracketed variable to stderr and
			// exits with status 3. Both output lines are expected in the log, and status 3 is
			// expected as the result.
			int status = new Builder(env, messages, entry(work, "sh", "-c", "pwd; echo \"[$MC_BUILDER_TEST]\" >&2; exit 3")).build();
			assertEquals(3, status);
			assertTrue(messages.wereErrors(), "a failed build is an error, so the program exits non-zero");
		}
		String out = Files.readString(log);
		// Compared against the real path, since the shell may report the folder with symbolic
		// links resolved.
		assertTrue(out.contains(work.toRealPath().toString()), out);
		assertTrue(out.contains("[]"), "the env file reaches only entries that ask for it: " + out);

		// a command naming rtperl asks for the environment
		Path rtperl = work.resolve("rtperl");
		// The script only echoes the variable. The file is made executable so the entry can run it
		// directly by its path.
		Files.writeString(rtperl, "#!/bin/sh\necho \"[$MC_BUILDER_TEST]\"\n");
		rtperl.toFile().setExecutable(true);
		// The same log file is reused, and the check after this block expects the Env value there
		// this time.
		try (DriverMessageList messages = new DriverMessageList(log)) {
			assertEquals(0, new Builder(env, messages, entry(work, rtperl.toString())).build());
		}
		assertTrue(Files.readString(log).contains("[from-env-file]"));
	}

	@Test
	public void aMissingCommandIsAnError(@TempDir Path dir) throws Exception {
		try (DriverMessageList messages = new DriverMessageList(dir.resolve("build.log"))) {
			assertNotEquals(0, new Builder(new Env(), messages, entry(dir, "no-such-make-command-xyz")).build());
			assertTrue(messages.wereErrors());
		}
	}
}
