/*
 * Opens a loopback socket to a server on the port read from Env and asks it to generate makefiles
 * for a list of configurations. The constructor tries to connect only once. If that fails, the
 * error goes to the message list and the client stays disconnected, so generateMakefiles does
 * nothing. As an AutoCloseable it closes the streams and the socket, and errors during close go to
 * the message list.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.transform.tcjs.server.protocol.RTEServerProtocol;
import com.hcl.xtools.transform.tcjs.server.protocol.RequestKind;
import com.hcl.xtools.transform.tcjs.server.protocol.ResponseKind;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

public class RTEClient implements AutoCloseable {

	final CPPGenerator generator;
	final int port;
	final Env env;
	boolean connected;
	InputStream in;
	OutputStream out;
	Socket socket;

	public RTEClient(CPPGenerator generator) {
		this.generator = generator;
		this.env = generator.getModelLoader().getEnv();
		this.port = env.getRTEServerPort();
		try {
			connected = connect();
		} catch (Exception e) {
			connected = false;
			generator.getMessageList().add(new Message(e));
		}
		if(connected){
			generator.info("Connected to RTE Server at port %d", port);
		}else{
			generator.info("RTE Server is not available. Makefile generation for external CDT projects is disabled.");
		}
	}

	public void generateMakefiles(List<String> configuration){
		// No request is sent when the client is disconnected or the configuration list is empty.
		if(!connected || configuration.isEmpty()) return;
		RTEServerProtocol.Request request =
				new RTEServerProtocol.Request()
				.setRequestKind(RequestKind.CDT)
				.setCommand("genMakefile")
				.addAllResources(configuration);
		try {
			RTEServerProtocol.writeRequest(request, out);
			RTEServerProtocol.Response resp = RTEServerProtocol.readResponse(in);
			// A response that is not OK logs its data text, if there is any, and then a general
			// failure; IOExceptions are added as messages rather than thrown.
			if(resp.getResponseKind() != ResponseKind.OK){
				if(resp.getData().length != 0) generator.error(new String(resp.getData()));
				generator.error("Failed to generate makefiles for %s, check RTE log for more details", configuration);
			}
		} catch (IOException e) {
			generator.getMessageList().add(new Message(e));
		}
	}

	boolean connect() throws Exception{
		// A negative port skips the socket entirely and leaves the client disconnected.
		if(port < 0){
			return false;
		}

		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		return true;
	}

	@Override
	public void close(){
		try {
			if(in != null) in.close();
			if(out != null) out.close();
			if(socket != null) socket.close();
		} catch (Exception e) {
			generator.getMessageList().add(new Message(e));
		}
	}

	public boolean isConnected() {
		return connected;
	}
}
