package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.transform.tcjs.server.RTECommands;
import com.hcl.xtools.transform.tcjs.server.RTEFetchContentCommand;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol;
import com.hcl.xtools.transform.tcjs.server.protocol.RequestKind;
import com.hcl.xtools.transform.tcjs.server.protocol.ResponseKind;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;

/**
 * Class that allows to communicate with an RTE server listening on a local port
 */
public class RTE implements AutoCloseable {

	/**
	 * Used only to tag this instance's log lines. Two instances created in the same millisecond
	 * share a value.
	 */
	final int port;
	final long id;
	boolean connected;
	
	/**
	 * Checks the connectivity to RTE server
	 * @param port
	 * @return true if connection is good
	 * @throws Exception if failed to connect
	 */
	public static boolean checkConnection(int port) throws Exception {
		Socket socket = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			// Returns true only when the socket opens. A refused or unreachable port throws
			// instead of returning false, and the streams and socket are always closed again.
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			return true;
		}
		finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (socket != null) {
				socket.close();
			}
		}
	}
	
	/**
	 * Allows to check if connection was established
	 * @return true if connection was established
	 */
	public boolean isConnected() {
		return connected;
	}
	
	// input stream to read from RTE
	InputStream in;
	
	// output stream to write request
	OutputStream out;
	
	// socket
	Socket socket;
	
	/**
	 * Main constructor - connects to RTEServer at provided port
	 * @param port port to connect to
	 */
	public RTE(int port) {
		this.port = port;
		id = System.currentTimeMillis();
		
		try {
			// The constructor never throws. Any connection failure is logged and leaves connected
			// false, which turns every later call into a no-op or an empty result.
			connected = connect();
		}
		catch(Exception ex) {
			connected = false;
			ModelCompilerServer.logMCServer(ex);
		}
		
		if (connected)
			ModelCompilerServer.logMCServer("RTE(%d): Connected to RTE Server at port %d", id, port);
		else 
			ModelCompilerServer.logMCServer("RTE(%d): RTE Server is not available", id);
	}
	
	
	/**
	 * Connects to RTE server if port is not negative and returns true 
	 * @return true if connected, negative port means that RTE is not used
	 * @throws Exception 
	 */
	boolean connect() throws Exception {
		// A negative port means RTE is not used, so no socket is opened.
		if (port < 0)
			return false;
		
		// connect
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		
		return true;
	}
	
	/**
	 * Invokes MC_SERVER_STARTED command at RTE server
	 * @param port port Model Compiler Server is started on
	 */
	public void notifyAboutStart(int port) {
		
		// not connected
		if (!connected)
			return;
		
		try {
			RTEServerProtocol.Request request = new RTEServerProtocol.Request()
					.setRequestKind(RequestKind.RTE)
					.setCommand(RTECommands.MC_SERVER_STARTED.name())
					.setData(asByteArray(port));
			
			// Requests and responses share one stream pair. Each method writes its request and
			// blocks reading the matching response before returning, so only one request is in
			// flight on these streams.
			RTEServerProtocol.writeRequest(request, out);
			
			// now read response
			RTEServerProtocol.Response response = RTEServerProtocol.readResponse(in);
			// A non-OK response is only logged; the caller is not told.
			if (response.getResponseKind() != ResponseKind.OK) {
				ModelCompilerServer.logMCServer("Failed to notify RTE server about Model Compiler Server. Check RTE server log for details");
			}
			else {
				ModelCompilerServer.logMCServer("Notified RTE server with %s command that Model Compiler Server started on port %d", RTECommands.MC_SERVER_STARTED.name(), port);
			}
		}
		catch(Exception ex) {
			ModelCompilerServer.logMCServer(ex);
		}
	}
	
	/**
	 * Invokes MC_SERVER_FAILED_PORT_RANGE command at RTE server
	 */
	public void notifyAboutPortFail() {
		
		// not connected
		if (!connected)
			return;
		
		try {
			RTEServerProtocol.Request request = new RTEServerProtocol.Request()
					.setRequestKind(RequestKind.RTE)
					.setCommand(RTECommands.MC_SERVER_FAILED_PORT_RANGE.name());
			
			RTEServerProtocol.writeRequest(request, out);
			
			// now read response
			RTEServerProtocol.Response response = RTEServerProtocol.readResponse(in);
			if (response.getResponseKind() != ResponseKind.OK) {
				ModelCompilerServer.logMCServer("Failed to notify RTE server about Model Compiler Server. Check RTE server log for details");
			}
			else {
				ModelCompilerServer.logMCServer("Notified RTE server with %s command that Model Compiler Server failed to start on provided port range", RTECommands.MC_SERVER_FAILED_PORT_RANGE.name());
			}
		}
		catch(Exception ex) {
			ModelCompilerServer.logMCServer(ex);
		}
	}	
	
	/**
	 * Read contents for requested resources from RTE
	 * @param uries list of model URIs resources are contained
	 * @param messages list of message to add records
	 * @return map of fetched resources where remote URI is a key
	 */
	public Map<String, byte[]> fetchContent(Set<URI> uries, MessageList messages) {
		// The server is not contacted for an empty set. Failure also yields an empty map, so
		// callers cannot tell "nothing fetched" from "fetch failed".
		if (uries.isEmpty() || !connected)
			return Collections.emptyMap();
		
		try {
			RTEFetchContentCommand cmd = RTEFetchContentCommand.createFetchRequest(
					uries.stream().map(uri -> uri.toString()).collect(Collectors.toList()));

			RTEServerProtocol.Request request = new RTEServerProtocol.Request()
					.setRequestKind(RequestKind.RTE)
					.setCommand(RTECommands.RTE_FETCH_CONTENT.name())
					.setData(cmd.encode());
			
			RTEServerProtocol.writeRequest(request, out);
			
			// now read response
			RTEServerProtocol.Response response = RTEServerProtocol.readResponse(in);
			if (response.getResponseKind() != ResponseKind.OK) {
				ModelCompilerServer.logMCServer("Failed to fetch content of resources from RTE instance");
				return Collections.emptyMap();
			}
			
			// Keys are the remote URI strings as returned by the server.
			return RTEFetchContentCommand.createFetchResponse(response.getData()).getMap();
			
		}
		catch(Exception ex) {
			ModelCompilerServer.logMCServer(ex);
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Invokes MC_SERVER_TASK_DONE command at RTE server
	 * @param id id of task
	 * @param exitCode code exit
	 * @param extra details of the task, may be null
	 */
	public void notifyAboutTaskCompletion(long id, int exitCode, byte[] extra) {
		
		// not connected
		if (!connected)
			return;
		
		try {
			RTEServerProtocol.Request request = new RTEServerProtocol.Request()
					.setRequestKind(RequestKind.RTE)
					.setCommand(RTECommands.MC_SERVER_TASK_DONE.name())
					.setData(asByteArray(id, exitCode, extra));
			
			RTEServerProtocol.writeRequest(request, out);
			
			// now read response
			RTEServerProtocol.Response response = RTEServerProtocol.readResponse(in);
			if (response.getResponseKind() != ResponseKind.OK) {
				ModelCompilerServer.logMCServer("Failed to notify RTE server about task completion. Check RTE server log for details");
			}
			else {
				ModelCompilerServer.logMCServer("Notified RTE server about completing task %s with exit code %d and details length %d"
						, id
						, exitCode
						, extra == null ? 0 : extra.length);
			}
		}
		catch(Exception ex) {
			ModelCompilerServer.logMCServer(ex);
		}
	}
	
	/**
	 * Encodes the port as 4 big-endian bytes, e.g. 8080 becomes 00 00 1F 90.
	 */
	static byte[] asByteArray(int value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DataOutputStream dout = new DataOutputStream(out)) {
			dout.writeInt(value);
		}
		catch (Exception ex) {
		}
		return out.toByteArray();
	}


	/**
	 * Layout is an 8-byte id, a 4-byte exit code, a 4-byte length, then the extra bytes. A null
	 * extra writes length 0 and no payload. For id 5, exit code 0 and 3 extra bytes the result is
	 * 8+4+4+3 = 19 bytes.
	 */
	static byte[] asByteArray(long id, int value, byte[] extra) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DataOutputStream dout = new DataOutputStream(out)) {
			dout.writeLong(id);
			dout.writeInt(value);
			dout.writeInt(extra == null ? 0 : extra.length);
			if (extra != null) {
				dout.write(extra);
			}
		}
		catch (Exception ex) {
		}
		return out.toByteArray();
	}
	
	@Override
	public void close() throws Exception {
		
		// Each field is null-checked, so closing an instance that never connected only logs.
		if (in != null)
			in.close();

		if (out != null)
			out.close();
			
		if (socket != null)
			socket.close();
		
		ModelCompilerServer.logMCServer("RTE(%d): Closed connection to RTE server", id);
	}
}
