/*
 * Describes a generated C++ file as a model extension with the ID fileArtifact: header and
 * implementation text, their include lists, and their file paths.
 */
package com.ibm.xtools.modelcompiler.models.cpp.util;

import java.nio.file.Path;
import java.util.List;

public interface IFileArtifact extends ICPPModelExtension {
	public static final String ID = "fileArtifact";
	public String getUri();
	public String getImplementation();
	public String getHeader();
	public List<String> getImplementationIncludes();
	public List<String> getHeaderIncludes();
	public Path getHeaderFile();
	public Path getImplFile();
	public String getFileName();
}
