package com.ibm.xtools.modelcompiler.driver.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.hcl.xtools.modelcompiler.rtist.main.MCRTist;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.hcl.xtools.transform.tcjs.server.RTECommands;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol.Request;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol.Response;
import com.hcl.xtools.transform.tcjs.server.protocol.RequestKind;
import com.hcl.xtools.transform.tcjs.server.protocol.ResponseKind;
import com.ibm.xtools.modelcompiler.testutil.McTestSupport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the IDE: starts MCRTist --serverMode as a child process, listens for its notifications and sends it requests.
 */
public class ModelCompilerServerTest {

	/**
	 * Both sides bind to loopback only.
	 */
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/** Accepts one connection from the server, reads its request and answers OK. */
	static Request accept(ServerSocket ide, RTECommands expected) throws Exception {
		// The OK response is written before the command is checked, so a failed assertion does not
		// leave the server waiting. One request per connection.
		try (Socket s = ide.accept()) {
			s.setSoTimeout(30_000);
			Request request = RTEServerProtocol.readRequest(s.getInputStream());
			RTEServerProtocol.writeResponse(new Response().setResponseKind(ResponseKind.OK), s.getOutputStream());
			assertEquals(expected.name(), request.getCommand());
			return request;
		}
	}

	static Socket connect(int port, Process mc) throws Exception {
		// Retries every 100 ms, up to 301 attempts (about 30 s). It gives up early once the child
		// has died, and only ConnectException is retried.
		for (int i = 0;; i++) {
			try {
				return new Socket(LOOPBACK, port);
			} catch (ConnectException e) {
				if (i == 300 || !mc.isAlive())
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static Response send(Socket s, RTECommands command, byte[] data) throws Exception {
		RTEServerProtocol.writeRequest(new Request().setRequestKind(RequestKind.MC).setCommand(command.name()).setData(data),
				s.getOutputStream());
		return RTEServerProtocol.readResponse(s.getInputStream());
	}

	@Test
	@Timeout(120)
	public void runsATaskAndAnswersAMalformedOneWithAnError(@TempDir Path dir) throws Exception {
		Path project = McTestSupport.copyResources("gen/ws", dir.resolve("ws")).resolve("MyProj");
		Path serverLog = dir.resolve("server.log"), taskLog = dir.resolve("task.log");
		// The probe socket is closed before the child binds, so another process could take the
		// port in between.
		int port = freePort();
		try (ServerSocket ide = new ServerSocket(0, 10, LOOPBACK)) {
			ide.setSoTimeout(60_000);
			// with --noRTECheck the server does not send MC_SERVER_STARTED: a one-port range tells where it listens
			Process mc = start(serverLog, port, ide, "--noRTECheck");
			try (Socket s = connect(port, mc)) {
				s.setSoTimeout(30_000);
				ModelCompilerCall task = new ModelCompilerCall().setId(42).setLogFilePath(taskLog)
						.addArg("--generate=source", project.resolve("app.tcjs").toString())
						.setFiles(Map.of("root", ("MyProj=" + project).getBytes(StandardCharsets.UTF_8)));
				assertEquals(ResponseKind.OK, send(s, RTECommands.MC_SERVER_RUN_TASK, task.encode()).getResponseKind());

				// the result comes on a new connection: id, exit code, no data (the licence gate refused the task)
				Request done = accept(ide, RTECommands.MC_SERVER_TASK_DONE);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(done.getData()));
				assertEquals(42, in.readLong());
				assertEquals(1, in.readInt());
				assertEquals(0, in.readInt());
				assertTrue(Files.readString(taskLog).contains("License error: License is not configured"), Files.readString(taskLog));

				// the IDE stops a task by its id (this one has ended: nothing to interrupt)
				byte[] id = ByteBuffer.allocate(Long.BYTES).putLong(42).array();
				assertEquals(ResponseKind.OK, send(s, RTECommands.MC_SERVER_TERMINATE_TASK, id).getResponseKind());

				// a task that cannot be decoded
				assertEquals(ResponseKind.ERROR, send(s, RTECommands.MC_SERVER_RUN_TASK, new byte[] { 1, 2, 3 }).getResponseKind());

				// CLOSE ends the connection
				RTEServerProtocol.writeRequest(new Request().setRequestKind(RequestKind.CLOSE), s.getOutputStream());
				// -1 means the server closed its side of the connection.
				assertEquals(-1, s.getInputStream().read());
				assertTrue(mc.isAlive());
			} catch (Throwable e) {
				// The server log is attached to whatever failed, since the child's output goes
				// only to that file.
				e.addSuppressed(new AssertionError("server log:\n" + Files.readString(serverLog)));
				throw e;
			} finally {
				// with --noRTECheck the server never ends by itself: the host ends the process
				stop(mc);
			}
		}
	}

	@Test
	@Timeout(60)
	public void stopsWhenTheIDEIsGone(@TempDir Path dir) throws Exception {
		Process mc = null;
		try (ServerSocket ide = new ServerSocket(0, 10, LOOPBACK)) {
			ide.setSoTimeout(30_000);
			mc = start(dir.resolve("server.log"), freePort(), ide);
			Request started = accept(ide, RTECommands.MC_SERVER_STARTED);
			assertTrue(new DataInputStream(new ByteArrayInputStream(started.getData())).readInt() > 0);
			// Closing the listener is how the test makes the IDE disappear.
			ide.close();
			// the RTE check (every 7 s) finds no IDE and ends the process
			assertTrue(mc.waitFor(30, TimeUnit.SECONDS));
			assertEquals(1, mc.exitValue());
		} finally {
			if (mc != null)
				stop(mc);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0, 1, LOOPBACK)) {
			return probe.getLocalPort();
		}
	}

	/** MCRTist --serverMode in a child JVM, on a one-port range. */
	static Process start(Path log, int port, ServerSocket ide, String... more) throws Exception {
		// The child uses the same java binary and classpath as the test JVM. Extra arguments are
		// appended after the fixed ones.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), MCRTist.class.getName(), "--serverMode",
				"--portRange=" + port + ":" + port, "--rteServer=" + ide.getLocalPort()));
		command.addAll(List.of(more));
		// stderr is merged into the log file.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	static void stop(Process mc) throws Exception {
		// Tries a normal destroy first, then a forced one, each with a 20 s wait. Fails if the
		// process survives both.
		mc.destroy();
		if (!mc.waitFor(20, TimeUnit.SECONDS)) {
			mc.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
		}
		assertFalse(mc.isAlive());
	}
}
