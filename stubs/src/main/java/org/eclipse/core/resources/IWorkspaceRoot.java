// Stand-in for org.eclipse.core.resources.IWorkspaceRoot (core.resources; the served jar is signed and its
// workspace needs a running OSGi platform, so this package is replaced as a whole by these stand-ins).
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IWorkspaceRoot extends IResource {

	/** @return the file at that absolute location, or null if the location is not in a project */
	IFile getFileForLocation(IPath location);

	/** @return the existing resource at that workspace path, or null */
	IResource findMember(String path);
}
