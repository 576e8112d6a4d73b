/*
 * Serves a fixed string as a stream under a given id. Each openStream returns a fresh stream over
 * the string's bytes in the platform default charset, and the path is only reported.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IStreamAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public class StringStreamAccessor implements IStreamAccessor {

	final String content;
	final String id;
	final Path path;

	public StringStreamAccessor(String id, String content, Path path) {
		this.id = id;
		this.content = content;
		this.path = path;
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	@Override
	public InputStream openStream() throws IOException {
		return new ByteArrayInputStream(content.getBytes());
	}
	
	@Override
	public Path getPath() {
		return this.path;
	}

}
