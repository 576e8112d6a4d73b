package com.hcl.xtools.modelcompiler.common.utils;

import com.hcl.xtools.modelcompiler.common.metamodel.MMUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class MCUtils
{

  /* ***********************************************************************
   * 
   * HERE GO SUPPORT FUNCTIONS RELATED THE "Names"
   * 
   * ***********************************************************************/

  static final String ___NAMES___ = "";

  public static final String RTClasses = "RTClasses";

  /**
   * Gets the given element name
   *
   */
  public static String getName(EObject eObject)
  {
    if (eObject == null)
      return null;

    return MMUtils.MM(eObject).getName(eObject);
  }

  /** Gets the qualified name. Null for "no" qualified name elements! */
  public static String getQualifiedName(EObject eObject)
  {
    if (eObject == null)
      return null;

    return MMUtils.MM(eObject).getQualifiedName(eObject);
  }

  /**
   * Gets the String that represents the element address in the model.
   */
  public static String getQualifiedText(EObject eObject)
  {
    // A null element gives the text "null", not a null reference.
    if (eObject == null)
      return String.valueOf(eObject);

    String qName = MMUtils.MM(eObject).getQualifiedName(eObject);
    if (qName != null)
      return qName;

    // Elements without a qualified name are described by their EMF URI instead.
    return String.valueOf(EcoreUtil.getURI(eObject));
  }

  /** compare by simple name */
  public final static Comparator<EObject> compareByName = (e1, e2) -> {
    // Throws NullPointerException when the first element, or its name, is null. The compareTo call
    // does not guard against this.
    return getName(e1).compareTo(getName(e2));
  };

  static final String ___IS_SMTH___ = "";

  /**
   * These checks are null-safe: a null element always gives false.
   */
  public static boolean isCapsule(EObject eObject)
  {
    if (eObject != null && MMUtils.MM(eObject).isCapsule(eObject))
      return true;
    return false;
  }

  public static boolean isPackage(EObject eObject)
  {
    if (eObject != null && MMUtils.MM(eObject).isPackage(eObject))
      return true;
    return false;
  }

  public static boolean isNamedElement(EObject eObject)
  {
    if (eObject != null && MMUtils.MM(eObject).isNamedElement(eObject))
      return true;
    return false;
  }

  public static boolean isPrimitiveType(EObject eObject)
  {
    if (eObject != null && MMUtils.MM(eObject).isPrimitiveType(eObject))
      return true;
    return false;
  }

  public static boolean isPredefinedElement(EObject eObject)
  {
    if (eObject != null && MMUtils.MM(eObject).isPredefinedElement(eObject))
      return true;
    return false;
  }

  static final String ___SCOPES___ = "";

  /**
   * Gets the packaged sources of the given namespace, or an empty set if none is given.
   *
   */
  public static Set<EObject> getPackagedSources(EObject nspace)
  {
    if (nspace == null)
      return Collections.emptySet();

    return MMUtils.MM(nspace).getPackagedSources(nspace);
  }

  /**
   * Gets the top container with the class
   */
  public static final EObject topLevelElement(EObject object)
  {
    if (object == null)
      return null;

    return MMUtils.MM(object).topLevelElement(object);
  }

  /**
   * Recursively deletes all empty folders within a given directory.
   *
   * This method scans the specified directory (and its subdirectories) and deletes any folder that
   * is completely empty, including nested ones that become empty after their children are removed.
   *
   * @param startDir the root directory to start cleaning empty folders from
   * @throws IOException if an I/O error occurs while accessing directories or files
   */
  public static void deleteEmptyFolders(Path startDir) throws IOException
  {
    // A missing path or a plain file is not an error; nothing is deleted.
    if (!Files.exists(startDir) || !Files.isDirectory(startDir))
    {
      return;
    }

    // Walk the directory tree depth-first
    try (Stream<Path> allPaths = Files.walk(startDir))
    {
      Iterable<Path> paths = allPaths
          // only consider directories for potential deletion
          .filter(Files::isDirectory)
          //Ensure directories are processed in descending depth order so deeper nested empties get deleted the first, and then the parents might become empty 
          .sorted((a, b) -> b.getNameCount() - a.getNameCount())
          // the starting directory is untocucheable
          .filter(p -> !p.equals(startDir))::iterator;

      for (Path dir : paths)
      {
        // Check if directory has any entries
        try (Stream<Path> children = Files.list(dir))
        {
          // The try block closes the listing before the delete, so no open handle stays on the
          // directory.
          if (children.findAny().isEmpty())
          {
            // A directory that still holds files is kept, and so are its parents.
            Files.deleteIfExists(dir);
          }
        }
      }
    }
  }
}
