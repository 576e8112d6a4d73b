/*
 * Identifies the file a message refers to by its path, with an optional line number. Equality and
 * hashing use only the path, so contexts that differ only in line number compare equal.
 */
package com.hcl.xtools.modelcompiler.common.messages;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileContext implements MessageContext
{
  /**
   * Associated path
   */
  protected final Path path;

  /**
   * Line number, -1 if unknown
   */
  protected int linenumber = -1;

  public FileContext(Path path)
  {
    this.path = path;
  }

  public FileContext(File file)
  {
    this.path = file.toPath();
  }

  public FileContext(String path)
  {
    this.path = Paths.get(path);
  }

  public FileContext(String path, int linenumber)
  {
    this.path = Paths.get(path);
    // Only this constructor sets a line number; the other three keep the -1 default.
    this.linenumber = linenumber;
  }

  public Path getPath()
  {
    return path;
  }

  public int getLineNumber()
  {
    return linenumber;
  }

  @Override
  public int hashCode()
  {
    return path.hashCode();
  }

  @Override
  public boolean equals(Object context)
  {
    if (this == context)
      return true;

    if (context == null)
      return false;

    // Only exact FileContext instances compare by path; an instance of any subclass is equal only
    // to itself here.
    if (getClass() == FileContext.class && context.getClass() == FileContext.class)
    {
      return path.equals(((FileContext)context).path);
    }

    return false;
  }

  @Override
  public String toString()
  {
    return path.toString();
  }
}
