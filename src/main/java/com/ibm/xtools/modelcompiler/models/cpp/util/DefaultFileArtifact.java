/*
 * Base for file artifacts: subclasses supply the header and implementation text, plus getUri and
 * getFileName, which stay abstract here, while this class holds the include lists and target
 * paths.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public abstract class DefaultFileArtifact implements IFileArtifact {
	
	protected List<String> implIncludes;
	protected List<String> headerIncludes; 
	protected Path headerFile;
	protected Path implFile;
	
	public DefaultFileArtifact() {
		
	}
	
	@Override
	public abstract String getImplementation();
	
	@Override
	public abstract String getHeader();

	@Override
	public List<String> getImplementationIncludes() {
		// The list is created on first request and returned as the live list, so callers add
		// includes directly to it and never see null.
		if (implIncludes == null) {
			implIncludes = new ArrayList<String>();
		}
		return implIncludes;
	}

	@Override
	public List<String> getHeaderIncludes() {
		if (headerIncludes==null)
			headerIncludes = new ArrayList<String>();
		return headerIncludes;
	}

	@Override
	public Path getHeaderFile() {
		return headerFile;
	}

	@Override
	public Path getImplFile() {
		return implFile;
	}
	
	public void setHeaderFile(Path file) {
		headerFile = file;
	}
	
	public void setImplFile(Path file) {
		implFile = file;
	}

	@Override
	public String getID() {
		return ID;
	}
	
}
