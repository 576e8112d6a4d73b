/*
 * Encodes and decodes request and response messages for a stream-based server link, using
 * DataOutputStream and DataInputStream. A Request carries a kind, a command, a list of resource
 * strings, a byte payload and a need-response flag. A Response carries only a kind and a payload.
 * Each reader must read fields in the same order its writer wrote them, because nothing on the
 * wire marks where one field ends and the next begins. Setters replace null with defaults, so the
 * writers read every field without null checks.
 */
package com.hcl.xtools.transform.tcjs.server.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RTEServerProtocol {

	/**
	 * Shared empty payload used as the default, so data is never null and data.length is always
	 * safe to read.
	 */
	static final byte[] NO_DATA = new byte[0];

	public static final class Request {
		RequestKind kind = RequestKind.UNRECOGNIZED;
		String command = "";
		List<String> resources = new ArrayList<>();
		byte[] data = NO_DATA;
		boolean needResponse = true;

		/**
		 * Stream handles for the connection the request came in on. The writers never send them,
		 * so a decoded request has them only after setClientInfo is called.
		 */
		transient InputStream inputStream;
		transient OutputStream outputStream;

		public Request setRequestKind(RequestKind kind) {
			this.kind = kind != null ? kind : RequestKind.UNRECOGNIZED;
			return this;
		}

		public Request setCommand(String command) {
			this.command = command != null ? command : "";
			return this;
		}

		public Request setData(byte[] data) {
			this.data = data != null ? data : NO_DATA;
			return this;
		}
		
		public Request setNeedResponse(boolean need) {
			needResponse = need;
			return this;
		}

		public RequestKind getRequestKind() {
			return kind;
		}

		public String getCommand() {
			return command;
		}
		
		public boolean needResponse() {
			return needResponse;
		}
		
		/**
		 * setCommand and readUTF never leave command null, so this is plain string equality, and a
		 * null argument gives false.
		 */
		public boolean matchCommand(String command) {
			if(this.command != null && this.command.equals(command)) {
				return true;
			}
			return false;
		}

		public byte[] getData() {
			return data;
		}
		

		/**
		 * Appends to the current list and keeps earlier entries, whereas setResources replaces the
		 * list with a copy of the given collection.
		 */
		public Request addAllResources(List<String> resources) {
			this.resources.addAll(resources);
			return this;
		}
		
		public Request setResources(Collection<String> resources) {
			this.resources = new ArrayList<>(resources);
			return this;
		}

		/**
		 * Returns the live list, so changes a caller makes show up in what writeRequest later
		 * sends.
		 */
		public List<String> getResources() {
			return resources;
		}
		
		public Request setClientInfo(InputStream in, OutputStream out) {
			inputStream = in;
			outputStream = out;
			return this;
		}

		public InputStream getInputStream() {
			return inputStream;
		}
		
		public OutputStream getOutputStream() {
			return outputStream;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Request:").append(System.lineSeparator());
			sb.append("    kind: ").append(kind).append(System.lineSeparator());
			sb.append("    command: ").append(command).append(System.lineSeparator());
			sb.append("    resources: ").append(Arrays.toString(resources.toArray())).append(System.lineSeparator());
			sb.append("    data length: ").append(data.length).append(System.lineSeparator());
			sb.append("    need response: ").append(needResponse).append(System.lineSeparator());

			return sb.toString();
		}
	}

	public static class Response {
		ResponseKind kind = ResponseKind.UNRECOGNIZED;
		byte[] data = NO_DATA;

		public Response setResponseKind(ResponseKind kind) {
			this.kind = kind != null ? kind : ResponseKind.UNRECOGNIZED;
			return this;
		}

		public Response setData(byte[] data) {
			this.data = data != null ? data : NO_DATA;
			return this;
		}

		public ResponseKind getResponseKind() {
			return kind;
		}

		public byte[] getData() {
			return data;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Response:").append(System.lineSeparator());
			sb.append("    kind: ").append(kind).append(System.lineSeparator());
			sb.append("    data length: ").append(data.length).append(System.lineSeparator());
			return sb.toString();
		}
	}

	/**
	 * Layout: one kind byte, the command as modified UTF-8 with a two-byte length, one boolean
	 * byte, a four-byte resource count, each resource as UTF, a four-byte payload length, then the
	 * payload. For example, a CLOSE request with an empty command, no resources and no data takes
	 * 1+2+1+4+4 = 12 bytes. writeUTF throws UTFDataFormatException for a string whose encoding
	 * exceeds 65535 bytes.
	 */
	public static void writeRequest(Request request, OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeByte(request.kind.code);
		dout.writeUTF(request.command);
		dout.writeBoolean(request.needResponse);
		dout.writeInt(request.resources.size());
		for (String res : request.resources) {
			dout.writeUTF(res);
		}
		dout.writeInt(request.data.length);
		if (request.data.length > 0) {
			dout.write(request.data);
		}
	}

	public static void writeResponse(Response response, OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		// An OK response with a three-byte payload takes 1+4+3 = 8 bytes.
		dout.writeByte(response.kind.code);
		dout.writeInt(response.data.length);
		if (response.data.length > 0) {
			dout.write(response.data);
		}
	}

	/**
	 * A zero or negative resource count or payload length reads nothing and leaves the defaults in
	 * place. readFully throws EOFException if the stream ends before the payload does.
	 */
	public static Request readRequest(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		Request request = new Request();
		request.kind = RequestKind.decode(din.readByte());
		request.command = din.readUTF();
		request.needResponse = din.readBoolean();

		int nRes = din.readInt();
		while (nRes > 0) {
			request.resources.add(din.readUTF());
			nRes--;
		}

		int len = din.readInt();
		if (len > 0) {
			request.data = new byte[len];
			din.readFully(request.data);
		}

		return request;
	}

	public static Response readResponse(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		Response response = new Response();
		response.kind = ResponseKind.decode(din.readByte());
		int len = din.readInt();
		if (len > 0) {
			response.data = new byte[len];
			din.readFully(response.data);
		}
		return response;
	}
}
