/*
 * Loads pathmap variables from jar stores into a map the caller supplies. Jar paths are gathered
 * with addFile, normalized so duplicates collapse, and load reads a _mapping entry from each jar,
 * recording the variable names it lists and adding one jar: target URI per mapping. Progress and
 * failures go to the loader's message list.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.messages.Message;

import java.io.DataInputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import org.eclipse.emf.common.util.URI;

public final class PathmapStoreLoader {
	static final String MAPPING = "_mapping";
	/**
	 * A HashSet, so jars are read in no fixed order, and when two jars map the same source the
	 * winner is not fixed.
	 */
	final Set<Path> files = new HashSet<>();
	final RTModelLoader loader;
	final Set<String> variables = new LinkedHashSet<>();
	
	public PathmapStoreLoader(RTModelLoader loader) {
		this.loader = loader;
	}
	
	public final void addFile(Path path) {
		if (path != null)
			this.files.add(path.normalize());
	}
	
	public final void load(Map<URI, URI> pathmap) {
		try {
			for (Path path : this.files) {
				info("Loading pathmaps from %s", path);
				String fileURL = path.toUri().toURL().toString();
				try(JarFile in = new JarFile(path.toFile())) {
 					// The _mapping layout is an int count of UTF variable names, then an int count
 					// of pairs, each a UTF source URI and a jar entry name.
 					try(DataInputStream mappingIn = new DataInputStream(in.getInputStream(in.getJarEntry(MAPPING)))) {
 						for (int count = mappingIn.readInt(); count > 0; count--) {
 							this.variables.add(mappingIn.readUTF());
 						}
 						
 						for (int count = mappingIn.readInt(); count > 0; count--) {
 							URI srcUri = URI.createURI(mappingIn.readUTF());
 							String entryName = mappingIn.readUTF();
 							// E.g. entry models/a.emx in file:/x/s.jar gives the target
 							// jar:file:/x/s.jar!/models/a.emx.
 							String fullPath = fileURL + "!/" + entryName;
 							
 							URI trgUri = URI.createURI("jar:" + fullPath);
 							info("Adding pathmap variable %s = %s", srcUri, trgUri);
 							// A later mapping for the same source replaces the earlier one, and
 							// the replacement is logged.
 							URI old = pathmap.put(srcUri, trgUri);
 							if (old != null)
 								info("Mapping %s = %s replaced previous mapping %s = %s", srcUri, trgUri, srcUri, old);
 						}						
 					}
				}
			}
		}
		catch(Exception e) {
			// The catch sits outside the file loop, so the first failure stops the remaining jars;
			// mappings already put stay in the map.
			this.error("Failed to load pathmap variables");
			loader.getMessageList().add(new Message(e));
		}
		
		
	}
	
	final void handleException(Throwable e) {
		this.loader.getMessageList().add(new Message(e));
	}
	
	final void info(String msg, Object...args) {
		this.loader.getMessageList().formatInfo(msg, args);
	}

	final void error(String msg, Object...args) {
		this.loader.getMessageList().formatError(msg, args);
	}
}
