/*
 * Runs the model compiler as a socket server controlled by an RTE peer. The constructor parses
 * command-line options for port range, RTE port, state location and RTE polling. run() builds a
 * Server subclass that sends its logging here, takes request threads from a cached pool, tells RTE
 * the chosen port and may start a watchdog thread. Run-task requests are decoded and compiled on
 * the common fork-join pool. The compiler call is given messageLists, where a later terminate
 * request looks up a task id to interrupt it, and completion is reported back to RTE.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.transform.tcjs.server.IServerRequestHandler;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.hcl.xtools.transform.tcjs.server.RTECommands;
import com.hcl.xtools.transform.tcjs.server.Server;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol;
import com.ibm.xtools.modelcompiler.driver.ModelCompiler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

public class ModelCompilerServer implements IServerRequestHandler {
	static final String OPT_SERVER_MODE = "--serverMode"; //$NON-NLS-1$

	static final String OPT_PORT_RANGE = "--portRange="; //$NON-NLS-1$

	static final String OPT_RTE_PORT = "--rteServer="; //$NON-NLS-1$

	static final String OPT_NO_RTE_CHECK = "--noRTECheck"; //$NON-NLS-1$

	static final String OPT_STATE_LOCATION = "--stateLocation="; //$NON-NLS-1$

	/**
	 * Matches only "low:high" made of plain digits, such as "5000:5010"; signs cannot match, so
	 * negative numbers fail here.
	 */
	static final Pattern PORT_RANGE = Pattern.compile("(\\d+):(\\d+)"); //$NON-NLS-1$

	/**
	 * Autoflush is on so each log line appears at once, and output is UTF-8 whatever the platform
	 * default is.
	 */
	static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

	static String timestamp() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe and
		// logging happens on many threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MMM HH:mm:ss"); //$NON-NLS-1$
		Calendar cal = Calendar.getInstance();
		return dateFormat.format(cal.getTime());
	}

	enum ESKind {
		REQUESTS, TASKS
	}

	static ExecutorService requestHandlerService = null;

	static ExecutorService taskHandlerService = null;

	static final AtomicBoolean initialized = new AtomicBoolean(false);

	static ExecutorService getExecutorService(ESKind kind) {
		// compareAndSet lets only the first caller create the two executors; later calls just read
		// the fields.
		if (initialized.compareAndSet(false, true)) {
			requestHandlerService = Executors.newCachedThreadPool();
			taskHandlerService = ForkJoinPool.commonPool();
		}

		// A null kind only forces the creation step, which is how the constructor uses it.
		if (kind == null) {
			return null;
		}

		switch (kind) {
		case REQUESTS:
			return requestHandlerService;
		case TASKS:
			return taskHandlerService;
		default:
			throw new IllegalArgumentException();
		}
	}

	static void shutdownServices() {
		if (requestHandlerService != null) {
			requestHandlerService.shutdown();
		}

		if (taskHandlerService != null) {
			taskHandlerService.shutdown();
		}
	}

	final String[] args;

	/**
	 * Cleared by --noRTECheck, or after parsing when no RTE port was given; it gates the
	 * notifications and the watchdog.
	 */
	final AtomicBoolean rteCheck = new AtomicBoolean(true);

	/**
	 * Stays null unless --portRange is given, and is passed unchanged to Server.
	 */
	int[] portRange = null;

	int rtePort = -1;

	Server server;

	/**
	 * Keyed by task id; a concurrent map lets terminate requests read it while tasks run on other
	 * threads.
	 */
	final ConcurrentSkipListMap<Long, MessageList> messageLists = new ConcurrentSkipListMap<>();

	public ModelCompilerServer(String[] args) {
		this.args = args;

		// Registered before parseArguments because a --stateLocation option calls into StateStore.
		StateStore.setDefaultExceptionHandler(ModelCompilerServer::logMCServer);

		parseArguments();

		// start if not started
		getExecutorService(null);
	}

	/**
	 * Unknown arguments are ignored, and a repeated option overrides the earlier one;
	 * "--portRange=6000:5000" throws because low exceeds high.
	 */
	void parseArguments() {
		for (String arg : args) {
			if (OPT_SERVER_MODE.equals(arg))
				continue;

			if (arg.startsWith(OPT_STATE_LOCATION)) {
				setStateLocation(arg.substring(OPT_STATE_LOCATION.length()));
			} else if (arg.startsWith(OPT_PORT_RANGE)) {
				Matcher m = PORT_RANGE.matcher(arg.substring(OPT_PORT_RANGE.length()));
				if (!m.matches())
					throw new IllegalArgumentException("Invalid port format: " + arg); //$NON-NLS-1$

				portRange = new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
				if (portRange[0] > portRange[1] || portRange[0] < 0 || portRange[1] < 0)
					throw new IllegalArgumentException("Invalid port format: " + arg); //$NON-NLS-1$
			} else if (arg.startsWith(OPT_RTE_PORT)) {
				// A non-numeric value throws NumberFormatException out of the constructor, which
				// runServer turns into exit status 1.
				rtePort = Integer.parseInt(arg.substring(OPT_RTE_PORT.length()));
			} else if (arg.equals(OPT_NO_RTE_CHECK)) {
				rteCheck.set(false);
			}
		}

		// Checked after the loop, so without "--rteServer=" RTE checking is off even when
		// --noRTECheck is absent.
		if (rtePort < 0)
			rteCheck.set(false);
	}

	void setStateLocation(String path) {
		try {
			URI uri = URI.createURI(path);
			StateStore.setLocation(uri);
			logMCServer("Setting state location to %s", path); //$NON-NLS-1$
		} catch (Exception e) {
			logMCServer("Invalid state location %s", path); //$NON-NLS-1$
			logMCServer(e.getLocalizedMessage());
		}
	}

	/**
	 * Any failure ends the process with status 1; a SocketException is first reported to RTE as a
	 * port failure.
	 */
	public void run() {
		try {
			logMCServer("Initializing Model Compiler Server ..."); //$NON-NLS-1$
			server = new Server(out, "Model Compiler Server", portRange) { //$NON-NLS-1$

				@Override
				protected void log(Throwable e) {
					if (logging.get()) {
						logMCServer(e);
					}
				}

				@Override
				protected void log(String msg, Object... args) {
					if (logging.get()) {
						logMCServer(msg, args);
					}
				}

				@Override
				protected void logRequest(RTEServerProtocol.Request request) {
				}

				@Override
				protected void logResponse(RTEServerProtocol.Response response) {
				}

				@Override
				protected ExecutorService getExecutorService() {
					return ModelCompilerServer.getExecutorService(ESKind.REQUESTS);
				}

				@Override
				protected boolean isDaemon() {
					// Non-daemon server threads keep the JVM alive while requests are served.
					return false;
				}

				@Override
				protected void doRun() {

					// Runs before super.doRun(), so RTE is told the port before the base server
					// loop starts.
					notifyRTEAboutStart();

					if (rteCheck.get()) {
						// A daemon thread at minimum priority, so the watchdog neither keeps the
						// JVM alive nor competes with compile work.
						Thread checkRTEThred = new Thread(() -> checkRTEAvailable());
						checkRTEThred.setDaemon(true);
						checkRTEThred.setPriority(Thread.MIN_PRIORITY);
						checkRTEThred.start();
					}

					super.doRun();
				}
			};
			server.addHandler(this);
			server.setLogging(true);

			server.run();

			// Logged only after server.run() returns without throwing.
			logMCServer("OK : Model Compiler Server is running");
		} catch (Throwable e) {
			if (e instanceof SocketException) {
				notifyRTEAboutPortFail();
			}

			logMCServer("FAILED to run Model Compiler Server"); //$NON-NLS-1$
			logMCServer(e.getLocalizedMessage());
			System.exit(1);
		}
	}

	void notifyRTEAboutStart() {
		if (!rteCheck.get())
			return;

		// try-with-resources closes the RTE connection after each notification; if RTE cannot be
		// told the port, the server is stopped.
		try (RTE rte = new RTE(rtePort)) {
			rte.notifyAboutStart(server.getServerPort());
		} catch (Exception e) {
			server.stop();
			logMCServer("Failed to notify RTE server"); //$NON-NLS-1$
			logMCServer(e);
		}
	}

	void notifyRTEAboutPortFail() {
		if (!rteCheck.get())
			return;

		try (RTE rte = new RTE(rtePort)) {
			rte.notifyAboutPortFail();
		} catch (Exception e) {
			server.stop();
			logMCServer("Failed to notify RTE server"); //$NON-NLS-1$
			logMCServer(e);
		}
	}

	/**
	 * Polls every 7 seconds; the first failed check or unexpected error stops the server and
	 * leaves the loop, so the process then exits with status 1. An interrupt only restarts the
	 * wait.
	 */
	void checkRTEAvailable() {
		AtomicBoolean work = new AtomicBoolean(true);

		while (work.get()) {
			try {
				Thread.sleep(7000);
				if (!RTE.checkConnection(rtePort)) {
					logMCServer("Failed to find RTE server at port %d. Stopping model compiler server", rtePort); //$NON-NLS-1$
					server.stop();
					work.set(false);
				}
			} catch (InterruptedException e) {
				continue;
			} catch (Exception e) {
				logMCServer("Failed to find RTE server. Stopping model compiler server"); //$NON-NLS-1$
				logMCServer(e);
				server.stop();
				work.set(false);
			}
		}

		System.exit(1);
	}

	/**
	 * Only an exact "--serverMode" argument counts.
	 */
	public static boolean isServerMode(String[] args) {
		for (String arg : args)
			if (OPT_SERVER_MODE.equals(arg))
				return true;
		return false;
	}

	@Override
	public boolean canHandle(RTEServerProtocol.Request request) {
		// Every request is accepted; handle logs the commands it does not support.
		return true;
	}

	/**
	 * Returns null on a decode failure, and the caller then drops the task after the log.
	 */
	static ModelCompilerCall decodeTask(RTEServerProtocol.Request request) {
		try {
			ModelCompilerCall task = new ModelCompilerCall();
			return task.decode(request.getData());
		} catch (Exception e) {
			logMCServer("Failed to decode build task"); //$NON-NLS-1$
			logMCServer(e);
			return null;
		}
	}

	@Override
	public RTEServerProtocol.Response handle(RTEServerProtocol.Request request, RTEServerProtocol.Response response) {
		logMCServer("Got request %s", request.getCommand()); //$NON-NLS-1$

		RTECommands command = RTECommands.decode(request.getCommand());

		if (command == RTECommands.MC_SERVER_TERMINATE_TASK) {
			terminateTask(request);
		} else if (command == RTECommands.MC_SERVER_RUN_TASK) {
			getExecutorService(ESKind.TASKS).submit(() -> {
				ModelCompilerCall task = decodeTask(request);
				if (task == null)
					return;

				logMCServer("Processing task%s%s", System.lineSeparator(), task);

				try (RTE rte = new RTE(rtePort)) {
					ModelCompiler modelCompiler = ModelCompiler.runModelCompilerTask(task, messageLists, rtePort);
					// A null compiler result is reported as exit code 1 with a null result.
					rte.notifyAboutTaskCompletion(task.getId(), modelCompiler != null ? modelCompiler.getExitCode() : 1,
							modelCompiler != null ? modelCompiler.getTaskResult() : null);
					// Runs only if the notification succeeded; when it throws, the removal is
					// skipped.
					messageLists.remove(task.getId());
				} catch (Exception e) {
					logMCServer(e);
				}
			});
		} else {
			logMCServer("Unsupported command %s", request.getCommand()); //$NON-NLS-1$
		}

		return response;
	}

	void terminateTask(RTEServerProtocol.Request request) {
		// The payload's first 8 bytes are read as a big-endian long task id; an id not in the map
		// is ignored.
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.getData()))) {
			long id = in.readLong();
			MessageList msgList = messageLists.get(id);
			if (msgList != null) {
				logMCServer("Stopping task %d", id); //$NON-NLS-1$
				msgList.interrupt();
			}
		} catch (Throwable e) {
			logMCServer("Failed to decode task id from %s", request.toString());
			logMCServer(e);
		}
	}

	public int getRTEPort() {
		return rtePort;
	}

	public static void logMCServer(String message, Object... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(ModelCompilerServer.timestamp()).append(" MCS : ");
		// Formatting happens only when args are given, so a message containing '%' with no args,
		// such as an exception text, prints literally.
		sb.append(args.length > 0 ? String.format(message, args) : message);
		ModelCompilerServer.out.println(sb.toString());
	}

	public static void logMCServer(Throwable e) {
		logMCServer(e.getLocalizedMessage());
		e.printStackTrace(ModelCompilerServer.out);
	}

	/**
	 * With a null throwable only the message is printed.
	 */
	public static void logMCServer(String msg, Throwable e) {
		logMCServer(msg);
		if (e != null)
			e.printStackTrace(ModelCompilerServer.out);
	}

	/**
	 * Entry point; constructor errors such as a bad port range also end with exit status 1.
	 */
	public static void runServer(String[] args) {
		try {
			ModelCompilerServer server = new ModelCompilerServer(args);
			server.run();
		} catch (Throwable e) {
			logMCServer("FAILED to initialize and run ModelCompilerServer"); //$NON-NLS-1$
			logMCServer(e.getLocalizedMessage());
			System.exit(1);
		}
	}
}
