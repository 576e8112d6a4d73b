package com.ibm.xtools.modelcompiler.core.storage.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a file written in Eclipse's "safe chunky" format, as the workspace
 * <code>.location</code> files of projects are: the data is stored in chunks, each enclosed by
 * a begin and an end delimiter. The stream yields the content of all complete chunks; a chunk
 * whose end is missing (an interrupted write) is skipped.
 */
public class SafeChunkyInputStream extends ByteArrayInputStream {

	/**
	 * Delimiters are matched byte for byte, so existing files are only readable while these values
	 * stay unchanged.
	 */
	static final byte[] BEGIN_CHUNK = {64, -79, -117, -127, 35, -68, 0, 20, 26, 37, -106, -25, -93, -109, -66, 30};
	static final byte[] END_CHUNK = {-64, 88, -5, -13, 35, -68, 0, 20, 26, 81, -13, -116, 123, -69, 119, -58};

	public SafeChunkyInputStream(File target) throws IOException {
		super(readChunks(Files.readAllBytes(target.toPath())));
	}

	/**
	 * Bytes outside chunks are ignored. Data with no begin delimiter yields an empty result.
	 */
	static byte[] readChunks(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		int begin = find(data, BEGIN_CHUNK, 0);
		while (begin >= 0) {
			int start = begin + BEGIN_CHUNK.length;
			int end = find(data, END_CHUNK, start);
			// A begin with no end anywhere after it drops all remaining data, including later
			// begins.
			if (end < 0) {
				break;
			}
			int next = find(data, BEGIN_CHUNK, start);
			if (next >= 0 && next < end) {
				// incomplete chunk: a new one begins before this one ends
				begin = next;
				continue;
			}
			out.write(data, start, end - start);
			// Scanning resumes after the end delimiter, so text between chunks never reaches the
			// output.
			begin = find(data, BEGIN_CHUNK, end + END_CHUNK.length);
		}
		return out.toByteArray();
	}

	static int find(byte[] data, byte[] pattern, int from) {
		// Returns -1 when the pattern is longer than the bytes left after from.
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
