/*
 * A TCP server binds to the first free loopback port in a range, accepts clients on its own
 * thread, and hands each connection to a pooled worker. Each worker runs a per-connection state
 * machine: it reads a request through RTEServerProtocol, logs it, and passes it through the
 * registered handlers in ascending priority order. It writes the response back when the request
 * needs one, and loops until end of stream, a CLOSE request or a socket timeout. Handlers form a
 * chain: each one that accepts a request receives the previous response and returns the next. Call
 * run() to start; messages are printed, and optionally appended to a file, only while the logging
 * flag is set.
 */
package com.hcl.xtools.transform.tcjs.server;

import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol.Request;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol.Response;
import com.hcl.xtools.transform.tcjs.server.protocol.RequestKind;
import com.hcl.xtools.transform.tcjs.server.protocol.ResponseKind;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A TCP server.
 *
 */
@SuppressWarnings("boxing")
public class Server {

	public static final int	TIMEOUT					= 6_000;
	public static final int	DEFAULT_LOW_PORT		= 60003;
	public static final int	DEFAULT_HIGH_PORT		= 60020;

	/**
	 * Used only by timestamp(), so the day, abbreviated month and 24-hour time prefix appears in
	 * log-file lines but not on the print stream.
	 */
	final static SimpleDateFormat sdf = new SimpleDateFormat("dd.MMM HH:mm:ss");

	/**
	 * States of the loop in handleTCPRequest: normally WAITING_REQUEST, PARSE_DATA,
	 * PROCESSING_REQUEST, SENDING_RESPONSE, then back to WAITING_REQUEST; END closes the socket
	 * and ends the loop.
	 */
	enum State {
		WAITING_REQUEST, PARSE_DATA, PROCESSING_REQUEST, SENDING_RESPONSE, END
	};
	protected final String            serverName;
	protected final int []            portRange;
	protected final PrintStream       log;
	/**
	 * When set, logToFile opens the file with APPEND alone, without CREATE, so the file must
	 * already exist; otherwise each write fails and the error goes to standard error.
	 */
	protected Path                    logFile			= null;
	protected final ServerSocket      serverSocket;
	protected final AtomicBoolean     logging			= new AtomicBoolean(false);
	protected final AtomicBoolean     running			= new AtomicBoolean(false);

	/**
	 * Guarded by synchronizing on the list itself, and re-sorted by ascending priority after every
	 * successful add.
	 */
	protected final List<IServerRequestHandler> handlers = new ArrayList<>();
	protected volatile ExecutorService pool;
	protected volatile Thread serverThread;

	/**
	 * The socket is bound here, before run(), so getServerPort is valid at once; portRange needs
	 * at least two elements, and a null log becomes an auto-flushing UTF-8 stream on standard
	 * output.
	 */
	public Server(final PrintStream log, final String name, final int [] portRange) throws SocketException {
		this.serverName = name;
		this.log = log == null ? new PrintStream(System.out, true, StandardCharsets.UTF_8) : log;
		this.portRange = portRange;
		this.serverSocket = createServerSocket(this.portRange);
		if (this.serverSocket == null) {
			throw new SocketException( String.format("Cannot create server socket in range (%d, %d)", portRange[0], portRange[1]) );
		}
	}

    public InetAddress getInetAddress() {
       return this.serverSocket.getInetAddress();
    }

    /**
     * Returns allocated server port.
     *
     * @return Server assigned port.
     */
    public int getServerPort() {
        return this.serverSocket.getLocalPort();
    }

    public boolean isRunning() {
        return running.get();
    }

	/**
	 * Only clears the flag; doRun checks it after accept returns, so a blocked server thread waits
	 * until another client connects or accept fails.
	 */
	public void stop() {
        this.log.flush();
        running.compareAndSet(true, false);
	}

	public Server setLogging(final boolean v) {
		this.logging.set(v);
		return this;
	}

    public Server setLogFile(Path file) {
        logFile = file;
        return this;
    }

	/**
	 * compareAndSet makes a second call while running a no-op instead of starting a second accept
	 * thread.
	 */
	public Server run() {
		if (this.running.compareAndSet(false, true)) {
			this.serverThread = new Thread( () -> this.doRun() );
			this.serverThread.setDaemon(isDaemon());
			this.serverThread.setName(getServerName());
			this.serverThread.start();
		}
		return this;
	}

	/**
	 * Force server to be a demon.
	 * @return Default true, host application should override it, if needed.
	 */
	protected boolean isDaemon() {
		return true;
	}
	/**
	 * Return logical server name.
	 * @return Arbitrary text.
	 */
	public String getServerName() {
		return this.serverName;
	}

	/**
	 * A failing accept is logged and the loop continues; each accepted socket is closed in the
	 * worker's finally block, whatever handleTCPRequest throws.
	 */
	protected void doRun() {

		log("%s: server running on %s at port %d", this.serverName, this.serverSocket.getInetAddress().toString(), this.serverSocket.getLocalPort());
		while (this.running.get()) {
			try {
				final Socket client = this.serverSocket.accept();
				log("%s: client connected from: %s", this.serverName, client.getInetAddress().getHostAddress());
				createClientThread( () -> {
					try {
						Thread.currentThread().setName(this.serverName + " Client: " + client.getInetAddress().getHostAddress());
						handleTCPRequest(client);
					} catch (Throwable t) {
						log(t);
					} finally {
						safeClose(client);
					}
				});
			} catch (final IOException e) {
				log(e);
			}
		}
		this.serverThread = null;
	}

	final void handleTCPRequest(Socket client) throws IOException {
		  final InputStream in  = client.getInputStream();
		  final OutputStream out = client.getOutputStream();
		  try {
			  // request and response live across iterations so each state can use what the
			  // previous state produced.
			  State state = State.WAITING_REQUEST;
			  Request   request = null;
			  Response  response = null;
			  boolean   work = true;
			  while (work) {
				  forSwitch:
				  switch ( state) {
				  case WAITING_REQUEST:
					  response = null;
					  // receiveData returns null at end of stream, which is how a client
					  // disconnecting normally ends the connection.
					  if ((request = receiveData(in)) == null) {
						  state = State.END;
					  } else {
						  state = State.PARSE_DATA;
						  // Handlers can reach the raw client streams through the request; END
						  // clears them again.
						  request.setClientInfo(in, out);
					  }
					  break forSwitch;
				  case PARSE_DATA:
					  try {
						  logRequest(request);
						  state = State.PROCESSING_REQUEST;
					  } catch (Exception e) {
						  log("Failed to parse request");
						  log(e);
						  state = State.WAITING_REQUEST;
					}
					break forSwitch;
				  case PROCESSING_REQUEST:
					  // A CLOSE request ends the connection without running handlers or sending
					  // any response.
					  if (request.getRequestKind() == RequestKind.CLOSE) {
						  state = State.END;
						  break forSwitch;
					  }
					  // Every request starts with a fresh OK response that handlers may modify or
					  // replace.
					  response = new Response().setResponseKind(ResponseKind.OK);
					  response = processRequest(request, response);
					  // Requests that need no response skip SENDING_RESPONSE, so the client gets
					  // nothing back for them.
					  state = request.needResponse() ? State.SENDING_RESPONSE : State.WAITING_REQUEST;
					  break forSwitch;
				  case SENDING_RESPONSE:
					  logResponse(response);
					  RTEServerProtocol.writeResponse(response, out);
					  state = State.WAITING_REQUEST;
					  break forSwitch;
				  case END:
					  if (request != null) {
						  request.setClientInfo(null, null);
					  }
					  request = null;
					  response = null;
					  client.close();
					  work = false;
					  break forSwitch;
				  }
			  }
		  } catch (final SocketTimeoutException e) {
			  // Only timeouts are handled here; other IOExceptions propagate to the worker in
			  // doRun, which logs them before closing the socket.
			  client.close(); // disconnected.
		  }
	  }

	/**
	 * Example: handlers with priorities 1 and 5 both accept the request; priority 1 receives the
	 * initial OK response and priority 5 receives whatever priority 1 returned. A handler that
	 * throws is logged by name and skipped, and the chain continues with the last good response.
	 */
	protected Response processRequest(Request request, Response response) {
		Response prevResponse = response;
		for (IServerRequestHandler handler : getHandlers()) {
			try {
				if (handler.canHandle(request)) {
					prevResponse = handler.handle(request, prevResponse);
				}
			} catch (Throwable e) {
				log("Failed to apply handler: %s", handler);
			}
		}
		return prevResponse;
	}

	protected static Request receiveData(final InputStream in) throws IOException {
		try {
			return RTEServerProtocol.readRequest( in);
		} catch (EOFException e) {
			// Stream was terminated.
			return null;
		}
	}
	// ==================================================
	public static ServerSocket createServerSocket(int [] portRange) {
		int port = portRange[0];
		while (port <= portRange[1]) {
			try {
				ServerSocket socket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress() );
				return socket;
			} catch (Exception e) { /* failed */}
			port++;
		}
		return null;
	}

	protected void logRequest(Request request) {
		log("Received request: %s", request);
	}

	protected void logResponse(Response response) {
		log("Response kind: %s", response.getResponseKind());
		log("Response details: %s", response);
	}


	/**
	 * The stack trace goes to the print stream only; the file receives just the one-line message.
	 */
	protected void log(Throwable e) {
		if (this.logging.get()) {
			log("%s Error %s", this.serverName, e.getLocalizedMessage());
			e.printStackTrace(this.log);
		}
	}

	protected void log(final String msg, Object... args) {
		if (!this.logging.get()) {
			return;
		}
		final String logOutput;
		// Formatting is skipped without arguments, so a message containing a percent sign and no
		// args prints verbatim.
		if (args.length > 0) {
			logOutput = String.format(msg, args);
		} else {
			logOutput = msg;
		}
		this.log.println(logOutput);
		logToFile(logOutput);
	}

	static String timestamp() {
        Calendar cal = Calendar.getInstance();
            return sdf.format(cal.getTime());
		}

    protected void logToFile(final String message) {
        if (logFile != null) {
            final String logMessage = String.format("%s RTE: %s\n", timestamp(), message);
            try (BufferedWriter writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
                writer.write(logMessage);
                writer.flush();
            } catch (Exception e) {
                System.err.println(String.format("Failed to write to %s : %s", logFile.toString(), e.toString()));
            }
        }
    }
	// -----------------------------------------------------------------------------------------
    /**
     * Create a new server with logging on the given stream.
     * @param portRange Preferable port range in which the server should try to bind to.
     * @return Server if created.
     * @throws SocketException if port range was invalid or already busy.
     */
    public static Server create(String name, int [] portRange, PrintStream log) throws SocketException {
      return new Server(log, name,portRange);
    }

    /**
     * Create a new server with logging on the standard output.
     * @param portRange Preferable port range in which the server should try to bind to.
     * @return Server if created.
     * @throws SocketException if port range was invalid or already busy.
     */
    public static Server create(String name, int [] portRange) throws SocketException {
      return new Server(System.out, name,portRange);
    }

    /**
     * Create a new server with logging on standard output
     * @param range Range as a text in format: lowPort:highPort.
     * @return Server if created.
     * @throws SocketException if port range was invalid or already busy.
     */
    public static Server create(String name, String range) throws SocketException {
    	try {
    		int sep = range.indexOf(':');
    		final String low = range.substring(0, sep);
    		final String upper = range.substring(sep + 1);
    		final int ports[] = new int[] { Integer.parseInt(low), Integer.parseInt(upper) };
    		return create(name, ports );
    	} catch (Exception e) {
    		throw new SocketException( String.format("Cannot create server socket in range (%s)", range));
    	}
    }

    /**
     * Add a new handler for server requests
     * @param handler Handler for may of many requests.
     * @return Server.
     */
    public Server addHandler(IServerRequestHandler handler) {
        // Duplicates, judged by equals, are ignored, so a handler runs at most once per request.
        synchronized (handlers) {
            if (!handlers.contains(handler)) {
                handlers.add(handler);
                sortHandlers();
            }
        }
        return this;
    }

    /**
     * Remove registered handler.
     * @param handler Already registered handler object.
     * @return Server.
     */
    public Server removeHandler(IServerRequestHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
        return this;
    }

    /**
     * Return the handlers sorted by priority.
     * @return Copy of the registered handlers.
     */
    public IServerRequestHandler[] getHandlers() {
        synchronized (handlers) {
            // Returns a snapshot, so processRequest iterates without holding the lock while
            // handlers are added or removed.
            return handlers.toArray(new IServerRequestHandler[0]);
        }
    }

    /**
     * Return the port range in which the server socket was bound.
     *
     * @return Port range, never null,
     */
    public int[] getPortRange() {
      return this.portRange;
    }

    /**
     * Callers must hold the handlers lock; List.sort is stable, so handlers with equal priority
     * keep their insertion order.
     */
    protected void sortHandlers() {
        /** order handlers by ascending priority */
        handlers.sort((h1, h2) -> {
            final int diff = h1.getPriority() - h2.getPriority();
            return diff < 0 ? -1 : diff > 0 ? 1 : 0;
        });
    }


    protected static void safeClose(final Socket socket) {
        try {
          if ((socket != null) && (!socket.isClosed())) {
              socket.close();
          }
        } catch (Throwable e) {
            // ignore;
          }
    }

    /**
     * Four threads: a fifth concurrent client is queued until a worker finishes its connection;
     * subclasses may override this.
     */
    protected ExecutorService getExecutorService() {
        return Executors.newFixedThreadPool(4);
    }

    protected Future<?> createClientThread(Runnable runnable) {
        // The pool is created lazily on the first accepted client, from the server thread that
        // calls this in doRun.
        if (pool == null) {
          pool = getExecutorService();
        }
        return pool.submit(runnable);
    }
}
