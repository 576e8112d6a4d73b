// Stand-in for org.eclipse.core.resources.IFolder (core.resources; the served jar is signed and its
// workspace needs a running OSGi platform, so this package is replaced as a whole by these stand-ins): a folder in a project.
package org.eclipse.core.resources;

public interface IFolder extends IResource {
}
