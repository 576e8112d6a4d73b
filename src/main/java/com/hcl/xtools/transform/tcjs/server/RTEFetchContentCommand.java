package com.hcl.xtools.transform.tcjs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implement encoding/decoding of fetched content as a map of URIs to bytes.
 */
public class RTEFetchContentCommand extends RTECommand {
	/**
	 * Shared by every empty entry, so its contents must never be written to.
	 */
	static final byte[]	EMPTY	= new byte[0];
	final Map<String, byte[]> content = new LinkedHashMap<>();

	RTEFetchContentCommand() {
		super(RTECommands.RTE_FETCH_CONTENT);
	}
	/**
	 * Create a new request with list of URIs not stores in the local storage.
	 * @param uries Collection of URIs that are not stored locally and must be fetched.
	 * @return Preconfigured request for fetching URIs. It includes a map with no contents that must be filled by the client receiver of the URIs.
	 */
	public static RTEFetchContentCommand createFetchRequest(Collection<String> uries) {
		RTEFetchContentCommand cmd = new RTEFetchContentCommand();
		// Each URI starts with zero-length content, encoded as length 0 with no bytes. Duplicate
		// URIs collapse to one entry.
		uries.forEach(uri -> cmd.content.put(uri, EMPTY ));
		return cmd;
	}

	/**
	 * Create a response from the decoded bytes. An instance of initialized RTEFetchContentCommand.
	 * @param bytes bytes received from the network
	 * @return decoded RTEFetchContentCommand with the content decoded.
	 * @throws IOException If the command was not correctly decoded.
	 */
	public static RTEFetchContentCommand createFetchResponse(byte[] bytes)  throws IOException {
		return new RTEFetchContentCommand().decode(bytes);
	}

	public Map<String, byte[]> getMap() {
		return content;
	}

	@Override
	public RTEFetchContentCommand decode(byte[] bytes)  throws IOException {
		// Clear first so decoding into a reused instance does not merge with earlier entries.
		content.clear();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes)) ) {
			// Wire format: an int entry count, then for each entry a UTF URI, an int length and
			// that many bytes. A count of zero or less yields an empty map. A repeated URI
			// overwrites the earlier bytes but keeps its first position.
			int size = in.readInt();
			while (size > 0) {
				final String uri = in.readUTF();
				final int len = in.readInt();
				// A zero or negative length carries no bytes and maps to the shared EMPTY array.
				if (len > 0) {
					// Reject a length beyond the remaining input before allocating, so a corrupt
					// length cannot allocate a huge buffer. For a ByteArrayInputStream,
					// available() is exactly the unread byte count.
					if (len > in.available()) {
						throw new EOFException();
					}
					byte[] buff = new byte[len];
					in.readFully(buff);
					content.put(uri, buff);
				} else {
					content.put(uri, EMPTY);
				}
				size--;
			}
		}
		return this;

	}

	@Override
	public byte[] encode() throws IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(buff)) {
			out.writeInt(content.size());
			for (Map.Entry<String, byte[]> entry : content.entrySet()) {
				// writeUTF throws UTFDataFormatException if the encoded URI exceeds 65535 bytes.
				out.writeUTF(entry.getKey());
				byte[] bytes = entry.getValue();
				out.writeInt(bytes.length);
				if (bytes.length > 0) {
					out.write(bytes);
				}
			}
		}
		return buff.toByteArray();
	}

}
