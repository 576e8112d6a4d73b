/*
 * Converts filesystem paths to EMF file URI strings and resolves references back to local paths,
 * either through the Eclipse workspace or directly as file URIs; openInputStream opens the path
 * that resolution yields.
 */
package com.hcl.art.export.diagrams.util;

import com.hcl.xtools.transform.tcjs.api.IPathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;

public class PlatformPathResolver implements IPathResolver {

  @Override
  public String convertToPlatform(Path path) {
    return URI.createFileURI(path.toString()).toString();
  }

  @Override
  public Path resolvePlatformURI(String ref) {
    URI uri = URI.createURI(ref);
    // A platform:/resource reference is looked up as a workspace member by its decoded
    // workspace-relative path.
    if (uri.isPlatformResource()) {
      IResource resource = ResourcesPlugin.getWorkspace().getRoot()
          .findMember(uri.toPlatformString(true));
      if (resource != null) {
        return resource.getLocation().toPath();
      }
    } else if (uri.toFileString() != null) {
      return Paths.get(uri.toFileString());
    }
    // Also reached when a platform resource is missing from the workspace or the reference is
    // neither kind.
    return null;
  }

  @Override
  public InputStream openInputStream(String ref) throws IOException {
    Path path = resolvePlatformURI(ref);
    if (path == null) {
      throw new IOException("Cannot resolve ref: " + ref);
    }
    return Files.newInputStream(path);
  }


}
