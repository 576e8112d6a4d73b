/*
 * Turns user-given path strings into file-system Paths for an Env. Strings starting with
 * platform:/resource go through the resolver when one is set, strings containing * or ? are
 * expanded by walking the directory tree under the pattern's fixed prefix, and the rest go to
 * env.getPath. Results keep input order with duplicates removed. Until setResolver is called,
 * platform URIs are handled like ordinary paths.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.TextHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

public class PathConverter {
	
	final static Path [] EMPTY = new Path[0];
	
	final Env env;
	/**
	 * Null until setResolver is called.
	 */
	IPlatformURIResolver resolver;
	
	public PathConverter(Env env) {
		this.env = env;
	}
	
	/*
	 * May return path pointing to non existing file
	 */
	
	public Path[] convert(MessageList errorList, Collection<String> paths) {
		// LinkedHashSet keeps the first-seen order and drops paths produced more than once, for
		// example by overlapping wildcard patterns.
		Set<Path> result = new LinkedHashSet<>();		
		paths.forEach(p -> {
			if ( resolver != null && p.startsWith("platform:/resource")) {
				try {
					URI uri = URI.createURI(p);
					Path path = resolver.resolveAsPath(uri);
					// A null resolution is dropped without a message.
					if ( path != null )
						result.add(path);
				} catch (Exception ex) {
					// Resolver failures go to the Env's message list rather than the errorList
					// passed in.
					env.getMessageList().add(new Message("Failed to resolve: " + p, ex));
				}
			} else {
				if ( p.indexOf('*') >= 0 || p.indexOf('?') >= 0)
					result.addAll(findMatches(errorList, p));
				else {
					Path path = env.getPath(errorList, p);
					if ( path != null )
						result.add(path);
				}
					
			}
		});
		return result.toArray(new Path[result.size()]);
	}
	
	public Set<Path> findMatches(MessageList errorList, String pattern) {
		Path root = getRoot(pattern);
		Set<Path> result = new LinkedHashSet<>();
		// A missing root records an error and yields an empty set, so convert adds nothing for
		// that pattern.
		if ( !Files.exists(root)) {
			errorList.formatError("Cannot find directory '%s'", root);
			return Collections.<Path>emptySet();
		}
		try {
			Pattern regex = Pattern.compile(TextHelper.asRegex(true, pattern));
			// Files.walk visits the root itself and every file and directory below it, at any
			// depth.
			Files.walk(root).forEach(path -> {
				// A path is kept if either its walked form or its form relative to the root
				// matches, so the pattern can match either way.
				if ( regex.matcher(path.toString()).matches() || regex.matcher(root.relativize(path).toString()).matches() )
					result.add(path.normalize());
			});
		} catch (IOException ex) {
			errorList.add(new Message(ex));
		}
		return result;
	}
	
	Path getRoot(String pattern) {
		String result = env.getCWD().toString();
		int lastSep = -1;
		for ( int sep = 0; sep < pattern.length(); sep++ ) {
			switch ( pattern.charAt(sep) ) {
			case '/':
			case '\\':
				lastSep = sep;
				break;
			case '?':
			case '*':
				// the root is the directory before the first wildcard
				return Paths.get(lastSep >= 0 ? pattern.substring(0, lastSep) : result);
			}
		}
		return Paths.get(result);
	}
	
	public void setResolver(IPlatformURIResolver resolver) {
		this.resolver = resolver;
	}
	
}
