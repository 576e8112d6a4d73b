// Stand-in for org.eclipse.core.resources.IResource (core.resources; the served jar is signed and its
// workspace needs a running OSGi platform, so this package is replaced as a whole by these stand-ins): a file, project or the workspace root.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IResource {

	/** @return the last segment of the full path; empty for the workspace root */
	String getName();

	/** @return the absolute path in the file system */
	IPath getLocation();

	/** @return the project the resource is in; null for the workspace root */
	IProject getProject();

	boolean exists();
}
