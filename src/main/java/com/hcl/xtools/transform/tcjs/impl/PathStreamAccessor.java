/*
 * Serves a stream from a file on disk under the id given at construction, and hands out that
 * file's path on request.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IStreamAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class PathStreamAccessor implements IStreamAccessor {

	final String id;
	final Path path;

	public PathStreamAccessor(String id, Path path) {
		this.id = id;
		this.path = path;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public InputStream openStream() throws IOException {
		// Each call opens a new stream that the caller must close; a missing or unreadable file
		// surfaces as an IOException.
		return Files.newInputStream(this.path);
	}

	@Override
	public Path getPath() {
		return this.path;
	}

}
