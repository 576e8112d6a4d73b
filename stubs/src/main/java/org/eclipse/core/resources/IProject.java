// Stand-in for org.eclipse.core.resources.IProject (core.resources; the served jar is signed and its
// workspace needs a running OSGi platform, so this package is replaced as a whole by these stand-ins): a project, a folder right below the workspace root.
package org.eclipse.core.resources;

public interface IProject extends IResource {
}
