/*
 * Starts the packaged jar as a separate Java process in a temporary directory and checks its
 * combined output and exit code. The tests cover help and version, the licence refusal without and
 * with a key, and the options that take effect before the refusal ends the run: env files,
 * dumpEnv, options files, exportMsg and cwd.
 */
package com.hcl.xtools.modelcompiler.rtist.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar (target/rt-model-compiler.jar, or -Dmc.jar) as a process: the jobs before the licence gate,
 * the refusal itself, and the options the constructor applies before the refusal ends the run.
 */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class MCRTistIT {

	/**
	 * The mc.jar system property overrides the default jar path, which is resolved against the
	 * test process's working directory.
	 */
	static final Path JAR = Paths.get(System.getProperty("mc.jar", "target/rt-model-compiler.jar")).toAbsolutePath();

	@TempDir
	Path dir;

	/**
	 * Set by each call to run, so it holds the exit code of the most recent process.
	 */
	int exitCode;

	/** Runs {@code java -jar <jar> args} in {@link #dir}; returns stdout and stderr, sets {@link #exitCode}. */
	String run(String... args) throws IOException, InterruptedException {
		// The child runs on the same Java installation as the tests, found through java.home.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", JAR.toString()));
		command.addAll(List.of(args));
		// The temporary directory is the child's working directory, so relative names such as
		// my.env and opts.txt resolve there.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// stdout and stderr are merged into one stream, and all of it is read before waiting, so
		// the child cannot stall on a full output pipe.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The assertion fails if the process is still running after 60 seconds.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "still running");
		exitCode = process.exitValue();
		return out;
	}

	@Test
	public void helpPrintsTheUsage() throws Exception {
		String out = run("--help");
		assertEquals(0, exitCode, out);
		assertTrue(out.contains("Usage: java -jar") && out.contains("--licenseKey"), out);
	}

	@Test
	public void versionPrintsTheTitleAndVersion() throws Exception {
		String out = run("--version");
		assertEquals(0, exitCode, out);
		assertTrue(out.contains("INFO : RT Model Compiler.") && out.contains("INFO : Version : 12.1.5."), out);
	}

	@Test
	public void generationWithoutLicenceIsRefused() throws Exception {
		String out = run("app.tcjs");
		// A refused licence ends the run with exit code 1.
		assertEquals(1, exitCode, out);
		assertTrue(out.contains("ERROR : License error: License is not configured"), out);
	}

	@Test
	public void generationWithALicenceKeyIsRefusedByTheChecker() throws Exception {
		Files.writeString(dir.resolve("my.env"), "MY_VAR = hello\n");
		String out = run("--licenseKey=ABC", "--env=my.env", "app.tcjs");
		assertEquals(1, exitCode, out);
		assertTrue(out.contains("ERROR : The license key cannot be verified"), out);
		// With a key given, the refusal comes before the env file is loaded, whereas without a key
		// envFileIsRead shows the file loaded before the licence error.
		assertTrue(!out.contains("Loading env variables"), "the configuration is not loaded after a refused key");
	}

	@Test
	public void envFileIsRead() throws Exception {
		Path env = Files.writeString(dir.resolve("my.env"), "MY_VAR = hello\n");
		// The env file is passed by absolute path, and the same path must appear in the loading
		// message.
		String out = run("--env=" + env, "--dumpEnv", "app.tcjs");
		assertEquals(1, exitCode, out);
		assertTrue(out.contains("INFO : Loading env variables from: " + env) && out.contains("MY_VAR = hello"), out);
	}

	@Test
	public void optionsFileIsApplied() throws Exception {
		Files.writeString(dir.resolve("my.env"), "MY_VAR = hello\n");
		// The options file turns on dumpEnv, names the env file and lists app.tcjs under [files],
		// so the command line holds nothing else.
		Files.writeString(dir.resolve("opts.txt"), "dumpEnv=true\nenv=my.env\n[files]\napp.tcjs\n");
		String out = run("--optionsfile=opts.txt");
		assertEquals(1, exitCode, out);
		assertTrue(out.contains("INFO : Loading configuration from: opts.txt") && out.contains("MY_VAR = hello"), out);
	}

	@Test
	public void dumpEnvPrintsTheEnvironmentThoughTheLicenceFails() throws Exception {
		String out = run("--dumpEnv", "app.tcjs");
		assertEquals(1, exitCode, out);
		// The printed user.dir equals the temporary directory, which shows the child ran there.
		assertTrue(out.contains("License is not configured") && out.contains("user.dir = " + dir), out);
	}

	@Test
	public void exportMsgWritesTheMessagesLog() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("msgs"));
		String out = run("--exportMsg=" + folder, "app.tcjs");
		assertEquals(1, exitCode, out);
		Path log;
		try (Stream<Path> files = Files.list(folder)) {
			// The log's name only has to end in .messages.log, and orElseThrow fails the test when
			// no such file exists.
			log = files.filter(p -> p.getFileName().toString().endsWith(".messages.log")).findFirst().orElseThrow();
		}
		assertTrue(new String(Files.readAllBytes(log), StandardCharsets.UTF_8).contains("License is not configured"));
	}

	@Test
	public void cwdResolvesRelativePaths() throws Exception {
		Path other = Files.createDirectory(dir.resolve("other"));
		Files.writeString(other.resolve("my.env"), "MY_VAR = elsewhere\n");
		// my.env exists only under other, so MY_VAR = elsewhere shows that --cwd changed where the
		// relative --env path is resolved.
		String out = run("--cwd=" + other, "--env=my.env", "--dumpEnv", "app.tcjs");
		assertEquals(1, exitCode, out);
		assertTrue(out.contains("MY_VAR = elsewhere"), out);
	}
}
