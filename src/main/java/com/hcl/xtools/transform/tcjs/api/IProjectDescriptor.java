/*
 * Typed property bag describing a C/C++ project, keyed by the EProperties enum. Each constant
 * records whether it holds a single value or a collection, whether items are unique, the container
 * class and the item class. The default getters call the abstract generic get and cast its result
 * to the expected type.
 */
package com.hcl.xtools.transform.tcjs.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public interface IProjectDescriptor {

  static enum EProperties {
     cdtProject(String.class)
   , location(String.class)
   , sourceExtension(String.class)
   , isManaged(Boolean.class)
   , isExecutable(Boolean.class)
   , includePaths(false, List.class, String.class)
   , exclusions(true, Set.class, Path.class)
   , symbols(true, List.class, String.class)
   , linkLibraries(false, List.class, String.class)
   , linkObjects(false, List.class, String.class)
   , makeCommand(String.class)
   , makeFlags(String.class)
   , compileCommandWithArgs(String.class)
   , referencedProjects(false, List.class, String.class)
   , targetName(String.class)
   , configNames(false, List.class, String.class)
   ;
   
   /**
    * Single-valued form: single and unique are both true and the item type equals the value type,
    * for example makeCommand with String.
    */
   EProperties(Class<?> type) {
     this.single = true;
     this.unique = true;
     this.type = type;
     this.itemType = type;
   }
   
   /**
    * Collection form: single is false, unique is taken as given, and type is the container while
    * itemType is its element. For example, exclusions is a unique Set of Path.
    */
   EProperties(boolean unique, Class<?> type, Class<?> itemType) {
     this.single = false;
     this.unique = unique;
     this.type = type;
     this.itemType = itemType;
   }
   
   public final boolean single;
   public final boolean unique;
   public final Class<?> type;
   public final Class<?> itemType;
   
  }


  default String getCDTProjectName() {
    return (String) get(EProperties.cdtProject);
  }
  
  default String getLocation() {
    return (String) get(EProperties.location);
  }
  
  default String getTargetName() {
    return (String) get(EProperties.targetName);
  }
  
  default String getSourceExtension() {
    return (String) get(EProperties.sourceExtension);
  }
  
  default boolean isManaged() {
    // Unboxing the result throws NullPointerException when no value has been set.
    return (Boolean) get(EProperties.isManaged);
  }
  
  default boolean isExecutable() {
    return (Boolean) get(EProperties.isExecutable);
  }
  
  /** @return Unicode string list */
  default List<String> getIncludePaths() {
    // Only the List cast is checked here; element types are not verified, so a wrong element type
    // surfaces later when an element is used.
    return (List<String>) get(EProperties.includePaths);
  }
  
  default Set<Path> getExclusions() {
    return (Set<Path>) get(EProperties.exclusions);
  }

  default Set<String> getSymbols() {
    return (Set<String>) get(EProperties.symbols);
  }
  
  /** @return Unicode string list */
  default List<String> getLinkLibraries() {
    return (List<String>) get(EProperties.linkLibraries);
  }  

  /** @return Unicode string list */
  default List<String> getLinkObjects() {
     return (List<String>) get(EProperties.linkObjects);
   }
   
  default String getMakeCommand() {
     return (String) get(EProperties.makeCommand);
   }
   
  default String getMakeFlags() {
     return (String) get(EProperties.makeFlags);
   }
   
  default String getCompileCommandWithArgs() {
     return (String) get(EProperties.compileCommandWithArgs);
   }
   
  default List<String> getReferencedProjects() {
     return (List<String>) get(EProperties.referencedProjects);
   }
   
  default List<String> getConfigNames() {
     return (List<String>) get(EProperties.configNames);
   }
   

  <T> T get(EProperties p);
  
  void set(EProperties p, Object value);
}
