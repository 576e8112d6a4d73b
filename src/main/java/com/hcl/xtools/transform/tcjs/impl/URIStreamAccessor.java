/*
 * Serves a reference through a path resolver. The reference is the id, opening reads through the
 * resolver, and getPath asks the resolver on every call.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IPathResolver;
import com.hcl.xtools.transform.tcjs.api.IStreamAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public class URIStreamAccessor implements IStreamAccessor {

	final String ref;
	
	final IPathResolver resolver;

	public URIStreamAccessor(IPathResolver resolver, String ref) {
		this.ref = ref;
		this.resolver = resolver;
	}
	
	@Override
	public String getId() {
		return ref;
	}
	
	@Override
	public InputStream openStream() throws IOException {
		return resolver.openInputStream(ref);
	}
	
	@Override
	public Path getPath() {
		return resolver.resolvePlatformURI(this.ref);
	}

}
