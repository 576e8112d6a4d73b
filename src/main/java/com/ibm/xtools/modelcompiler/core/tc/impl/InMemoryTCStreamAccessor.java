/*
 * Presents one in-memory TC script to a stream consumer: its store key acts as the id, its bytes
 * come from the given path resolver under that key, and its path is the supplied tcPath.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.transform.tcjs.api.IPathResolver;
import com.hcl.xtools.transform.tcjs.api.IStreamAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

class InMemoryTCStreamAccessor implements IStreamAccessor
{

	final JSConverter.TCConverter converter;

	private final String			  key;
	private final IPathResolver	pathResolver;

	private final Path				  tcPath;

	InMemoryTCStreamAccessor( JSConverter.TCConverter converter, String key,
	                IPathResolver pathResolver, Path tcPath )
	{
		this.converter = converter;
		this.key = key;
		this.pathResolver = pathResolver;
		this.tcPath = tcPath;
	}

	@Override
	public String getId()
	{
		return key;
	}

	@Override
	public InputStream openStream() throws IOException
	{
		// The content depends only on the key and the resolver, never on tcPath.
		return pathResolver.openInputStream(key);
	}

	@Override
	public Path getPath()
	{
		return tcPath;
	}

}
