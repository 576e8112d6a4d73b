/*
 * Serves TC scripts held in the converter's in-memory store as UTF-8 input streams, looked up by
 * reference string, while both platform path methods reject every call with an
 * IllegalStateException.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.transform.tcjs.api.IPathResolver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

class InMemoryTCPathResolver implements IPathResolver
{

	final JSConverter.TCConverter converter;

	InMemoryTCPathResolver( JSConverter.TCConverter converter )
	{
		this.converter = converter;
	}

	@Override
	public InputStream openInputStream( String ref ) throws IOException
	{
		String script = converter.store.get(ref);
		if (script != null)
		{
			return new ByteArrayInputStream(script.getBytes("UTF-8")); //$NON-NLS-1$
		}
		else
		{
			// A reference missing from the store yields an empty stream, not an error, so readers
			// see zero bytes.
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	@Override
	public String convertToPlatform( Path path )
	{
		// This is not possible for in-memory path
		throw new IllegalStateException("convertToPlatform() is called for in-memory path: " //$NON-NLS-1$
		                + path);
	}

	@Override
	public Path resolvePlatformURI( String ref )
	{
		// This is not possible for in-memory path
		throw new IllegalStateException("resolvePlatformURI() is called for in-memory path: " //$NON-NLS-1$
		                + ref);
	}

}
