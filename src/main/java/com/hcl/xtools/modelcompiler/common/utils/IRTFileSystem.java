package com.hcl.xtools.modelcompiler.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;

/**
 * File system abstraction used for read/write operations and for
 * tracking linked resources.
 */
public interface IRTFileSystem
{
	
	/**
	 * Registered links map a URI to a local path, and isLinkedResource reports whether a URI has
	 * one.
	 */
	InputStream openRead( Path path ) throws IOException;
	
	InputStream openRead( URI uri ) throws IOException;
	
	
	OutputStream openWrite( Path path ) throws IOException;

	OutputStream openWrite( URI uri ) throws IOException;
	
	void addLinkedResource( URI uri, Path path );
	
	boolean isLinkedResource( URI uri );
}
