// Stand-in for org.eclipse.core.resources.ResourcesPlugin (core.resources; the served jar is signed and its
// workspace needs a running OSGi platform, so this package is replaced as a whole by these stand-ins). The
// workspace is the folder that the system property "osgi.instance.area" names (an Eclipse's -data location, as a
// path or a file: URL), else the current directory; its projects are the folders right below it.
package org.eclipse.core.resources;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ResourcesPlugin {

	private ResourcesPlugin() {
	}

	/**
	 * Builds a new workspace on each call, unlike Eclipse's single workspace.
	 */
	public static IWorkspace getWorkspace() {
		String area = System.getProperty("osgi.instance.area", System.getProperty("user.dir")); //$NON-NLS-1$ //$NON-NLS-2$
		Path root;
		try {
			// Eclipse writes the file: URL unescaped (spaces and all), so it is read as a URL, not as a URI
			root = area.startsWith("file:") ? new File(new URL(area).getPath()).toPath() : Paths.get(area); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(area, e);
		}
		return new Workspace(root.toAbsolutePath().normalize());
	}
}
