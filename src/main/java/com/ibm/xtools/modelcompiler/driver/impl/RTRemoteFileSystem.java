/*
 * Serves file reads from an in-memory cache of resource contents fetched from the RTE server, and
 * falls back to the default file system otherwise. The constructor parses the REMOTES entry of the
 * command into an ordered set of URIs, then fetches their bytes over a short-lived RTE connection
 * and caches them by URI. openRead maps file URIs back through the resolver, if one has been set,
 * before looking them up.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.DefaultFileSystem;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;

/**
 * Filesystem capable to read remote (unsaved) files from RTE
 */
public class RTRemoteFileSystem extends DefaultFileSystem {
	
	/**
	 * Key in command when list of remote resources is available
	 */
	static final String REMOTES = "REMOTES";
	
	final MessageList messages;
	final int rtePort;
	final Set<URI> remotes = new LinkedHashSet<>();
	final Map<URI, byte[]> cache = new ConcurrentHashMap<>();
	IPlatformURIResolver resolver;
	
	public RTRemoteFileSystem(MessageList messages, int rtePort, ModelCompilerCall command) {
		super(command.getTextFile("LINKED_RESOURCES"));
		this.messages = messages;
		this.rtePort = rtePort;
		// parseRemotes must run first, because fetchContent returns early while remotes is empty.
		parseRemotes(command);
		fetchContent();
	}
	
	public void setResolver(IPlatformURIResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Fetches the contents of resources using RTE and adds them to the cache
	 */
	void fetchContent() {
		
		// nothing to do
		if (remotes.isEmpty())
			return;
		
		messages.formatInfo("Fetching unsaved resources from RTE");
		
		try (RTE rte = new RTE(rtePort)) {
			// RTE returns an empty map when it is not connected or the request fails, so the cache
			// stays empty and every read goes to disk.
			rte.fetchContent(remotes, messages).forEach((key, value) -> cache.put(URI.createURI(key), value));
		}
		catch(Exception ex) {
			messages.add(new Message("Failed to fetch content of files from RTE server", ex));
		}
	}

	
	void parseRemotes(ModelCompilerCall command) {
		String content = command.getTextFile(REMOTES);
		
		if (content == null || content.length() == 0) {
			return;
		}
		
		try {
			// Each line becomes one URI, so "a\nb" yields two entries; split drops trailing empty
			// strings, so a final newline adds nothing.
			for (String line : content.split("\n")) {
				messages.trace("Remote resource %s", line);
				remotes.add(URI.createURI(line));
			}
		}
		catch(Exception ex) {
			// drop all remotes if any line could not be parsed
			messages.add(new Message(ex));
			remotes.clear();
		}
	}
	
	@Override
	public InputStream openRead(URI uri) throws IOException {
		if (cache.isEmpty())
			return super.openRead(uri);
		
		messages.trace("Requesting %s", uri);
		
		URI original = uri;
		if (uri.isFile() && resolver != null) {
			original = resolver.deresolve(uri);
		}
		
		messages.trace("Original %s", original);
		
		byte[] bytes = cache.get(original);
		
		// A zero-length cached entry is treated as absent and read from disk instead.
		if (bytes != null && bytes.length > 0) {
			return new ByteArrayInputStream(bytes);
		}
		
		return super.openRead(uri);
	}
}
