// Stand-in for org.eclipse.core.resources.IFile (core.resources; the served jar is signed and its
// workspace needs a running OSGi platform, so this package is replaced as a whole by these stand-ins): a file in a project.
package org.eclipse.core.resources;

public interface IFile extends IResource {
}
