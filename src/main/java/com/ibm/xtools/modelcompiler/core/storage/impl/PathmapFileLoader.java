/*
 * Reads a UTF-8 pathmap specification line by line and feeds it to an RTModelLoader. Lines belong
 * either to a [map] section, the default, whose var=URL lines become pathmap variables, or to a
 * [store] section whose lines name jar files to register as pathmap stores. Each non-header line
 * has the loader's environment variables substituted before parsing, and problems go through the
 * loader's error method.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.URI;

public final class PathmapFileLoader implements Closeable {
	static final String MAP_SECTION = "[map]";
	static final String STORE_SECTION = "[store]";
	static final String INVALID_FORMAT_MSG = "Invalid pathmap specification %s." +
												"Expected format var=URL or pathmap://var/path=URL where URL is file:/<absolute path> or jar:file:/<absolute path>";
	
	final RTModelLoader loader;
	final BufferedReader reader;
	
	public PathmapFileLoader(RTModelLoader loader, InputStream in) throws IOException  {
		this.reader = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
		this.loader = loader;
	}
	
	@Override
	public void close() throws IOException {
		this.reader.close();
	}
	
	public final void load() throws IOException {
		String line;
		// Lines before any header belong to [map]; headers are matched before substitution, so
		// only a literal header switches sections.
		String section = MAP_SECTION;
		while ((line  = this.reader.readLine()) != null) {
			line = line.trim();
			switch(line) {
				case MAP_SECTION:
				case STORE_SECTION:
					section = line;
					break;
					
				default:
					line = VarReplacer.resolveString(this.loader.getEnv(), line).trim();
					// Blank lines and # comments are dropped after substitution, so a line that
					// expands to nothing is skipped as well.
					if (line.length() == 0 || line.startsWith("#"))
						continue;
						
					switch(section) {
						case MAP_SECTION:
							this.parseVar(line);
							break;
							
						case STORE_SECTION:
							this.parseStore(line);
							break;
					}
			}
		}
	}
	
	/**
	 * A store line must name an existing path ending in .jar; otherwise an error is reported and
	 * nothing is added.
	 */
	final void parseStore(String line) {
		Path path = Paths.get(line);
		if (!Files.exists(path))
			this.loader.error("Failed to find file %s", line);
		else if (!path.toString().endsWith(".jar"))
			this.loader.error("JAR file is expected %s", line);
		else
			this.loader.addPathmapStore(path);
	}
	
	final void parseVar(String line) throws IOException {
		int sep = line.indexOf('=');
		// No '=' gives -1 and a leading '=' gives 0, and both are rejected as lacking a variable
		// name.
		if (sep <= 0) {
			this.error(INVALID_FORMAT_MSG, line);
			return;
		}
		String var = line.substring(0, sep).trim();
		String value = line.substring(sep + 1).trim();
		URI srcURI = null;
		URI trgURI = null;
		
		if (var.startsWith("pathmap:") || var.startsWith("platform:")) {
			srcURI = URI.createURI(var);
		}
		else {
			srcURI = URI.createURI("pathmap://" + var + "/");
		}
		
		if (value.startsWith("file:")) {
			// The file: value is parsed as a URL and rebuilt from its path alone, so host, query
			// and fragment are dropped; a malformed URL throws out of load.
			URL url = new URL(value);
			trgURI = URI.createURI("file:" + url.getPath());
		}
		else if (value.startsWith("jar:")) {
			trgURI = URI.createURI(value);
		}
		else {
			// Any other value is rejected and no mapping is added.
			this.error(INVALID_FORMAT_MSG, line);
		}
		
		if (srcURI != null && trgURI != null) {
			this.loader.addPathmapVariable(srcURI, trgURI);
		}
	}
	
	
	final void error(String msg, Object...args) {
		this.loader.error(msg, args);
	}
	
 }
