package com.ibm.xtools.modelcompiler.models.cpp.writer;

import com.ibm.xtools.cpp2.model.CPPWorkspace;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Writes the content of the given workspaces and reports how many files were written.
 */
public interface ICPPSourceWriter {

	/**
	 * We are passed in a list of CPPWorkspaces to write the content for
	 *
	 * @param workspaces
	 * @return IStatus to allow inserting reasonable messages into the flow
	 * @throws IOException
	 */
    IStatus generate(List<CPPWorkspace> workspaces) throws IOException;

    // Number of files that have been written
    int getNumberOfWrittenFiles();

}
