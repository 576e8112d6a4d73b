/*
 * Runs the model compiler as a long-lived socket server. It parses command-line options for port
 * range, RTE port, state location and RTE checking, starts a Server with itself as the only
 * registered handler, and runs each compile task asynchronously on a shared pool. When an RTE port
 * is given, it tells the RTE server which port it listens on, reports port failures, and a
 * background thread polls the RTE and ends the process once it cannot be reached. Each task's
 * MessageList sits in messageLists under the task id, so a terminate request can interrupt it. The
 * two executor services are static and are created once, on first use.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.transform.tcjs.server.IServerRequestHandler;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.hcl.xtools.transform.tcjs.server.RTECommands;
import com.hcl.xtools.transform.tcjs.server.Server;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol.Request;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol.Response;
import com.hcl.xtools.transform.tcjs.server.protocol.ResponseKind;
import com.ibm.xtools.modelcompiler.driver.ModelCompiler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

@SuppressWarnings("nls")
public class ModelCompilerServer implements IServerRequestHandler {
	
	/**
	 * Selects which of the two shared executors getExecutorService returns: REQUESTS for server
	 * connections, TASKS for compile tasks.
	 */
	enum ESKind {
		REQUESTS, TASKS
	};
	
	final static String OPT_SERVER_MODE = "--serverMode";
	final static String OPT_PORT_RANGE = "--portRange=";
	final static String OPT_RTE_PORT = "--rteServer=";
	final static String OPT_NO_RTE_CHECK = "--noRTECheck";
	final static String OPT_STATE_LOCATION = "--stateLocation=";
	
	/**
	 * For example, "--portRange=5000:5010" yields {5000, 5010}; only digits are allowed on each
	 * side, so a sign never reaches parseInt.
	 */
	final static Pattern PORT_RANGE = Pattern.compile("(\\d+):(\\d+)");
	
	/**
	 * Autoflushing UTF-8 stream that receives every log line and is also handed to the Server as
	 * its output.
	 */
	final static PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
	
	static ExecutorService requestHandlerService = null;
	static ExecutorService taskHandlerService = null;
	/**
	 * Guards the one-time creation of the two executors; compareAndSet lets exactly one caller
	 * create them.
	 */
	static final AtomicBoolean initialized = new AtomicBoolean(false);
	
	final static DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MMM HH:mm:ss", Locale.ENGLISH);
	
	static String timestamp() { return DATE_FORMAT.format(Calendar.getInstance().getTime()); }
	
	static ExecutorService getExecutorService(ESKind kind) {
		if ( initialized.compareAndSet(false, true) ) {
			requestHandlerService = Executors.newCachedThreadPool();
			taskHandlerService = ForkJoinPool.commonPool();
		}
		// A null kind only triggers creation and returns null; the constructor uses this to set up
		// the pools early.
		if ( kind == null )
			return null;
		switch(kind) {
		case REQUESTS:
			return requestHandlerService;
		case TASKS:
			return taskHandlerService;
		}
		// Needed because the switch is a statement with no default; the current enum values all
		// return above.
		throw new IllegalArgumentException();
	}
	
	/**
	 * shutdown accepts no new work but lets work already submitted finish.
	 */
	static void shutdownServices() {
		if ( requestHandlerService != null )
			requestHandlerService.shutdown();
		if ( taskHandlerService != null )
			taskHandlerService.shutdown();
	}
	

	
	final String[] args;
	/**
	 * Atomic because it is read both by the server thread and by the RTE polling thread.
	 */
	final AtomicBoolean rteCheck = new AtomicBoolean(true);
	
	/**
	 * Stays null when no --portRange option is given and is passed to the Server as is.
	 */
	int[] portRange = null;
	/**
	 * -1 means no --rteServer option was given, which also turns RTE checking off.
	 */
	int rtePort = -1;
	Server server;
	
	/**
	 * Maps task id to that task's message list; it is filled through runModelCompilerTask on task
	 * threads and read by terminateTask on request threads, which is why a concurrent map is used.
	 */
	final ConcurrentSkipListMap<Long, MessageList> messageLists = new ConcurrentSkipListMap<>();
	

	public ModelCompilerServer(String[] args) {
		this.args = args;
		// Routes StateStore exceptions to this server's log instead of elsewhere.
		StateStore.setDefaultExceptionHandler(ModelCompilerServer::logMCServer);
		parseArguments();
		getExecutorService(null);
	}
	
	/**
	 * Unknown arguments are ignored, and a repeated option overwrites the earlier value. A
	 * malformed --portRange or a non-numeric --rteServer throws out of the constructor, and
	 * runServer then exits with status 1.
	 */
	void parseArguments() {
		for ( String arg : args ) {
			if ( OPT_SERVER_MODE.equals(arg) ) {
				continue;
			}
			if ( arg.startsWith(OPT_STATE_LOCATION) ) {
				setStateLocation(arg.substring(OPT_STATE_LOCATION.length()));
				continue;
			}
			if ( arg.startsWith(OPT_PORT_RANGE) ) {
				Matcher matcher = PORT_RANGE.matcher(arg.substring(OPT_PORT_RANGE.length()));
				if ( !matcher.matches() )
					throw new IllegalArgumentException("Invalid port format: " + arg);
				portRange = new int[] {
					Integer.parseInt(matcher.group(1)),
					Integer.parseInt(matcher.group(2))
				};
				// Rejects reversed ranges such as "10:5"; the negative checks also catch values
				// that overflowed int in parseInt.
				if ( portRange[0] > portRange[1] || portRange[0] < 0 || portRange[1] < 0 )
					throw new IllegalArgumentException("Invalid port format: " + arg);
				continue;
			}
			if ( arg.startsWith(OPT_RTE_PORT) ) {
				rtePort = Integer.parseInt(arg.substring(OPT_RTE_PORT.length()));
				continue;
			}
			if ( arg.equals(OPT_NO_RTE_CHECK) )
				rteCheck.set(false);
		}
		if ( rtePort < 0 ) // no rte port given
			rteCheck.set(false);
	}
	
	void setStateLocation(String path) {
		try {
			StateStore.setLocation(URI.createURI(path));
			// Logged only after setLocation returned without throwing; a bad location is logged
			// but does not stop startup.
			logMCServer("Setting state location to %s", path);
		} catch (Exception e) {
			logMCServer("Invalid state location %s", path);
			logMCServer(e.getLocalizedMessage());
		}
	}

	
	public void run() {
		try {
			logMCServer("Initializing Model Compiler Server ...");
			// Anonymous subclass that silences request and response logging, uses the shared
			// REQUEST pool, and hooks the RTE notification and polling into the serving loop.
			server = new Server(out, "Model Compiler Server", portRange) {
				// requests and responses are not logged
				@Override protected void logRequest(Request request) {}
				@Override protected void logResponse(Response response) {}
				@Override protected ExecutorService getExecutorService() { return ModelCompilerServer.getExecutorService(ESKind.REQUESTS); }
				@Override protected boolean isDaemon() { return false; }
				
				@Override protected void doRun() { 
					// The RTE is told the actual listening port before serving begins; if that
					// fails, the server is stopped.
					notifyRTEAboutStart();
					if ( rteCheck.get() ) {
						// Daemon and lowest priority, so the polling thread alone never keeps the
						// JVM running and does not compete with task threads.
						Thread checkRTEThred = new Thread(() -> checkRTEAvailable());
						checkRTEThred.setDaemon(true);
						checkRTEThred.setPriority(Thread.MIN_PRIORITY);
						checkRTEThred.start();
					}
					// The actual serving loop runs only after the notification and the optional
					// poller start.
					super.doRun();
				}
				
				@Override protected void log(Throwable e) { 
					// Uses the Server's logging flag, which run() switches on below.
					if ( logging.get() )
						logMCServer(e);
				}
	
				@Override protected void log(String msg, Object...args) { 
					if ( logging.get() )
						logMCServer(msg, args); }
			};
			// The handler must be registered before run(), because canHandle accepts every
			// request.
			server.addHandler(this);
			server.setLogging(true);
			server.run();
			logMCServer("OK : Model Compiler Server is running");
		} catch (Throwable e) {
			// A bind failure is reported to the RTE (if checking is on) so it learns the server
			// did not start, and then the process exits with status 1.
			if ( e instanceof SocketException ) // most likely port in use
				notifyRTEAboutPortFail();
			logMCServer("FAILED to run Model Compiler Server");
			logMCServer(e.getLocalizedMessage());
			System.exit(1);
		}
	}
	
	void notifyRTEAboutStart() {
		if ( !rteCheck.get() )
			return;
		// try-with-resources closes the RTE connection whether or not the notification succeeds.
		try ( RTE rte = new RTE(rtePort) ) {
			rte.notifyAboutStart(server.getServerPort());
		} catch (Exception e) {
			// Without a successful notification the RTE cannot know the port, so the server is
			// stopped.
			server.stop();
			logMCServer("Failed to notify RTE server");
			logMCServer(e);
		}
	}
	
	void notifyRTEAboutPortFail() {
		if ( !rteCheck.get() )
			return;
		try ( RTE rte = new RTE(rtePort) ) {
			rte.notifyAboutPortFail();
		} catch (Exception e) {
			server.stop();
			logMCServer("Failed to notify RTE server");
			logMCServer(e);
		}
	}
	
	/**
	 * Checks every 7 seconds, with the first check only after the first sleep. An interrupt is
	 * ignored and polling continues. Once the RTE is unreachable or the check throws, the server
	 * is stopped and the loop ends.
	 */
	void checkRTEAvailable() {
		AtomicBoolean work = new AtomicBoolean(true);
		while ( work.get() ) {
			try {
				Thread.sleep(7000);
				if ( !RTE.checkConnection(rtePort) ) {
					logMCServer("Failed to find RTE server at port %d. Stopping model compiler server", rtePort);
					server.stop();
					work.set(false);
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				logMCServer("Failed to find RTE server. Stopping model compiler server");
				logMCServer(e);
				server.stop();
				work.set(false);
			}
		}
		// Ends the whole JVM with status 1, including any tasks still running.
		System.exit(1);

	}
	
	/**
	 * Looks only for an exact "--serverMode" argument, in any position.
	 */
	public static boolean isServerMode(String[] args) {
		for ( String arg : args ) 
			if ( OPT_SERVER_MODE.equals(arg) )
				return true;
		return false;
	}


	@Override
	public boolean canHandle(Request request) {
		// Accepts every request; unsupported commands are filtered and logged in handle.
		return true;
	}
	
	/**
	 * Returns null on any decoding failure, which handle turns into an ERROR response.
	 */
	static ModelCompilerCall decodeTask(Request request) {
		try {
			ModelCompilerCall task = new ModelCompilerCall();
			return task.decode(request.getData());
		} catch (Exception e) {
			logMCServer("Failed to decode build task");
			logMCServer(e);
			return null;
		}
	}

	@Override
	public Response handle(Request request, Response response) {
		logMCServer("Got request %s", request.getCommand());
		RTECommands command = RTECommands.decode(request.getCommand());
		if ( command == RTECommands.MC_SERVER_TERMINATE_TASK )
			terminateTask(request);
		else {
			if ( command == RTECommands.MC_SERVER_RUN_TASK ) {
				ModelCompilerCall task = decodeTask(request);
				if ( task == null )
					return response.setResponseKind(ResponseKind.ERROR);
				// The task runs asynchronously, so the response goes back at once. Completion is
				// reported to the RTE later, with exit code 1 and a null result if no
				// ModelCompiler was produced.
				getExecutorService(ESKind.TASKS).submit(() -> {
					logMCServer("Processing task%s%s", System.lineSeparator(), task);
					try ( RTE rte = new RTE(rtePort) ) {
						ModelCompiler modelCompiler = ModelCompiler.runModelCompilerTask(task, messageLists, rtePort);
						rte.notifyAboutTaskCompletion(
							task.getId(), 
							modelCompiler != null ? modelCompiler.getExitCode() : 1, 
							modelCompiler != null ? modelCompiler.getTaskResult() : null
						);
						// The entry is dropped only after the completion notice has been sent
						// without an exception.
						messageLists.remove(task.getId());
					} catch (Exception e) {
						logMCServer(e);
					}
				});
			} else
				logMCServer("Unsupported command %s", request.getCommand());
		}
		// The same response object is returned unchanged for terminate, run and unsupported
		// commands.
		return response;
	}
	
	/**
	 * The request data must start with an 8-byte big-endian task id, as read by
	 * DataInputStream.readLong. An id with no running task is silently ignored, and shorter data
	 * fails with an exception that is logged.
	 */
	void terminateTask(Request request) {
		try (
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.getData()))
		) {
			long id = in.readLong();
			MessageList msgList = messageLists.get(id);
			if ( msgList != null ) {
				logMCServer("Stopping task %d", id);
				msgList.interrupt();
			}
		} catch ( Throwable e ) {
			logMCServer("Failed to decode task id from %s", request.toString());
			logMCServer(e);
		} 
	}
	
	public int getRTEPort() { return rtePort; }

	
	/**
	 * String.format runs only when arguments are given, so a message such as "100%" logged without
	 * arguments prints literally instead of throwing.
	 */
	public static void logMCServer(String message, Object...args) {
		StringBuilder sb = new StringBuilder();
		sb.append(timestamp());
		sb.append(" MCS : ");
		sb.append( args.length > 0 ? String.format(message, args) : message);
		out.println(sb.toString());
	}
	
	public static void logMCServer(Throwable e) {
		logMCServer(e.getLocalizedMessage());
		e.printStackTrace(out);
	}
	
	/**
	 * A null throwable is allowed and logs only the message.
	 */
	public static void logMCServer(String msg, Throwable e) {
		logMCServer(msg);
		if ( e != null )
			e.printStackTrace(out);
	}
	
	/**
	 * Any failure while constructing or running, such as a bad port range, is logged, and the
	 * process exits with status 1.
	 */
	public static void runServer(String[] args) {
		try {
			ModelCompilerServer server = new ModelCompilerServer(args);
			server.run();
		} catch (Throwable e) {
			logMCServer("FAILED to initialize and run ModelCompilerServer");
			logMCServer(e.getLocalizedMessage());
			System.exit(1);
		}
	}

}
