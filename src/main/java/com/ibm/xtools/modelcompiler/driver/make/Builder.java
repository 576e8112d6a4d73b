package com.ibm.xtools.modelcompiler.driver.make;

import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.hcl.xtools.modelcompiler.common.messages.Logger;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.driver.impl.DriverMessageList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the build command of a build information entry (usually make on the
 * generated batch makefile) and passes its output to the driver's build log.
 */
public class Builder {

	final Env env;
	final DriverMessageList messages;
	final IBuildInfo.Entry entry;

	public Builder(Env env, DriverMessageList messages, IBuildInfo.Entry entry) {
		this.env = env;
		this.messages = messages;
		this.entry = entry;
	}

	/**
	 * Runs the command in the entry's location and waits for it.
	 * @return the exit code of the command, or -1 when it could not be run
	 */
	public int build() {
		List<String> command = getCommandLine();
		Path location = entry.getLocation();
		// The folder is checked first so that a missing build folder gets its own error message
		// instead of a failure from starting the process.
		if (location == null || !Files.isDirectory(location)) {
			messages.formatError("Build folder does not exist: %s", location);
			return -1;
		}
		// Stderr is merged into stdout so that only one stream has to be drained. A child writing
		// to an unread stderr pipe could block once that pipe fills.
		ProcessBuilder pb = new ProcessBuilder(command).directory(location.toFile()).redirectErrorStream(true);
		if (entry.needsEnv()) {
			// putAll adds to or overrides the inherited environment. It does not clear it.
			pb.environment().putAll(env.getenv());
		}
		messages.trace("Build command: %s", String.join(" ", command)); //$NON-NLS-1$
		Process process;
		try {
			process = pb.start();
		} catch (IOException e) {
			messages.formatError("Cannot run build command %s: %s", command.get(0), e.getMessage());
			return -1;
		}
		try {
			// The output is read to its end before waitFor. Waiting first could hang once the
			// child fills the pipe buffer.
			copyOutput(process.getInputStream());
			int status = process.waitFor();
			if (status != 0) {
				messages.formatError("Build in %s failed with exit code %d", location, status);
			}
			return status;
		} catch (IOException e) {
			messages.formatError("Failed reading the output of build command %s: %s", command.get(0), e.getMessage());
			process.destroy();
			return -1;
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * The command and its arguments. A command that is no existing file but
	 * holds several words (e.g. "make -j4") is split into its words.
	 */
	List<String> getCommandLine() {
		List<String> line = new ArrayList<>();
		String command = entry.getCommand().trim();
		// A command with whitespace is split into words only when the whole trimmed string is not
		// an existing path. A single executable whose path contains spaces therefore stays one
		// element.
		if (command.matches(".*\\s.*") && !Files.exists(Paths.get(command))) { //$NON-NLS-1$
			line.addAll(Arrays.asList(Env.argumentsToArray(command)));
		} else {
			line.add(command);
		}
		if (entry.getArguments() != null) {
			line.addAll(Arrays.asList(entry.getArguments()));
		}
		return line;
	}

	void copyOutput(InputStream in) throws IOException {
		OutputStream buildLog = messages.getBuildStream();
		OutputStream console = null;
		if (messages.shouldOutputLog()) {
			// When the message list has no log stream of its own, output goes to the shared Logger
			// stream.
			console = messages.getLogStream() != null ? messages.getLogStream() : Logger.INSTANCE.logStream();
		}
		byte[] buffer = new byte[8192];
		// Closing the process output stream here ends the reading whether the copy succeeds or
		// fails.
		try (in) {
			for (int n; (n = in.read(buffer)) > 0;) {
				if (buildLog != null) {
					buildLog.write(buffer, 0, n);
				}
				if (console != null) {
					console.write(buffer, 0, n);
				}
			}
		} finally {
			// Both streams are flushed in finally, so the output read so far reaches the logs even
			// when a read fails.
			if (buildLog != null) {
				buildLog.flush();
			}
			if (console != null) {
				console.flush();
			}
		}
	}
}
