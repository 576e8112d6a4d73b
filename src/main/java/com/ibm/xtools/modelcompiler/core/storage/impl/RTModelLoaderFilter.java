/*
 * Include-list filter for model paths: an empty set admits every path, otherwise only paths in the
 * set pass. Paths are compared with Path.equals, so two differently written forms of one file do
 * not match.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoaderFilter;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RTModelLoaderFilter implements IRTModelLoaderFilter 
{
  protected final Set<Path> included;

  public RTModelLoaderFilter()
  {
    this(null);
  }

  public RTModelLoaderFilter(Set<Path> included)
  {
    // A set passed in is used directly, not copied, so later changes by the caller affect the
    // filter.
    this.included = (included != null) ? included : new HashSet<Path>();
  }

  @Override
  public boolean isIncluded(Path path)
  {
    if (!included.isEmpty()) 
    {
      if (!included.contains(path)) 
      {
        return false;
      }
    }

    return true;
  }

  public void addAll(Collection<Path> paths)
  {
    included.addAll(paths);
  }

  public void add(Path... path)
  {
    included.addAll(Arrays.asList(path));
  }

  public void remove(Path... path)
  {
    included.removeAll(Arrays.asList(path));
  }
}
