/*
 * Identifies the file a message concerns, built from a Path, File or String, and uses that path
 * for hashing, equality and display so that contexts naming the same path compare equal.
 */
package com.hcl.xtools.modelcompiler.common.messages;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Message context bound to a file
 */
public class FileContext implements MessageContext {
	protected final Path path;
	
	public FileContext(Path path) {
		this.path = path;
	}
	public FileContext(File file) {
		this.path = file.toPath();
	}
	public FileContext(String path) {
		this.path = Paths.get(path);
	}
	public Path getPath() {
		return path;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public boolean equals(Object context) {
		if (this == context)
			return true;
		// Only exact FileContext instances compare by path; an instance of a subclass equals
		// nothing but itself.
		if (getClass() == FileContext.class) {
			if (context.getClass() == FileContext.class)
				return path.equals(((FileContext) context).path);
			else
				return false;
		}
		return false;
	}
	

	@Override
	public String toString() {
		return path.toString();
	}
}
