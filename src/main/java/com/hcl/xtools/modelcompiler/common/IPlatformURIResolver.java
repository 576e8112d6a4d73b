/*
 * Contract for mapping EMF URIs to resolved URIs or file system paths and back, reporting
 * unresolved URIs into a message list, serializing to an output stream, and releasing resources
 * through dispose.
 */
package com.hcl.xtools.modelcompiler.common;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;

public interface IPlatformURIResolver {

	URI resolveAsURI(URI uri);

	Path resolveAsPath(URI uri);

	URI deresolve(URI uri);

	URI deresolve(Path path);

	void reportResolverError(URI uri, MessageList messageList, Object context);

	void serialize(OutputStream target) throws IOException;

	public Env getEnv();

	public void dispose();

}
