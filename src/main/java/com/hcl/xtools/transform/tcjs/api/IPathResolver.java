package com.hcl.xtools.transform.tcjs.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Converts between Path and platform strings, expands variables and opens streams by resolved
 * path.
 */
public interface IPathResolver {

  /**
   * @param path path to convert to output format.
   * @return path in output format.
   */
  String convertToPlatform(Path path); 
  
  /**
   * @param XINPath platform URI to resolve
   * @return resolved path
   */
  Path resolvePlatformURI(String XINPath); 
  
  /**
   * @param xin reference to resolve
   * @return reference with variables resolved
   */
  default String resolveVariables(String xin) {
    // Unless overridden, input comes back unchanged, so references that contain variables pass
    // through unexpanded.
    return xin; // Default: no interpretation
  }
  
  /**
   * @param path resolved path to access
   * @return InputStream to read or null if cannot read.
   * @throws IOException
   */
  InputStream openInputStream(String path) throws IOException;
}
