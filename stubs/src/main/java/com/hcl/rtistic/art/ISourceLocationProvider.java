// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: tells the global scope
// which Art sources are visible from a resource.

package com.hcl.rtistic.art;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public interface ISourceLocationProvider {

	/** The URIs of the Art files whose elements are visible from the given resource. */
	List<URI> getSourceLocations(URI resourceUri);

	boolean isAvailableInContext_ActiveTC();

	boolean hasActiveTC(Path path);

	Path getWorkspaceFolderOrActiveTC(Resource resource);

	/** The loaded resource for one of the source locations. */
	Resource getResource(URI resourceUri);

	boolean isActiveOrBuiltTC(Path tcPath);
}
