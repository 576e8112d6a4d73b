package com.hcl.xtools.transform.tcjs.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Pairs an id and a path with a way to open that content as a stream.
 */
public interface IStreamAccessor {

  /**
   * @return id
   */
  String getId();
  
  /**
   * @return path
   */
  Path getPath();
  
  /**
   * @return InputStream to open.
   * @throws IOException
   */
  InputStream openStream() throws IOException;
  
}
