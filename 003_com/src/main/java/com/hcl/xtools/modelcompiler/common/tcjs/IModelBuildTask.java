package com.hcl.xtools.modelcompiler.common.tcjs;

import com.hcl.xtools.modelcompiler.common.utils.Env;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;

/**
 * A model build task holder interface.
 */
public interface IModelBuildTask
{

  /**
   * The value is the same text as the constant's name.
   */
  public static final String TCONFIG_NAME = "TCONFIG_NAME";

  /**
   * A task unique identifier. It is an absolute URI to the file object corresponding to this task.
   */
  URI getId();

  /** The task short name. All tasks with the same parent must have different labels. */
  String getLabel();

  /** The full name of the task as a sequence of parent labels delimited with the slashes. */
  String getName();

  /** The list of source files resolved against the contained sources list. */
  ISources getSources();

  /** The top elements of all sources, either specified explicitly or implicitly. */
  ISources getTopElements();

  /** The output model file URI. */
  URI getOutputURI();

  /** Parent tasks (if exist). */
  List<IModelBuildTask> getParents();

  /** A list of prerequisites, which includes those from all parents. */
  IPrerequisiteList getPrerequisites();

  /** A list of inherited prerequisites, which includes those from all parents. */
  IPrerequisiteList getInheritedPrerequisites();

  /** Get the value of a property defined in this task or any of its parent task context. */
  <T> T getProperty(String name);

  /** Get the value of a property defined in this task continer scope. */
  <T> T getLocalProperty(String name);

  /** Property keys and values defined in this task continer scope. */
  Map<String, Object> localProperties();

  /** Set the value of a property defined in this task local scope. */
  void setProperty(String name, Object value);

  /** The unresolved parents, if any. */
  Set<URI> getMissingParents();

  /** The unresolved prerequisites, if any. */
  Set<URI> getMissingPrerequisites();

  /** The Env object associated to this task. */
  Env getEnv();

  /** The property with the given name must define a resolvable instance file path */
  void markAsSet(String name);

  /** Remove all properties defined within the named config context. */
  void unset(String configName);
  
  /** artTC- flag identifies a TC generated from an ART configuration */
  void setArtTC(boolean artTC);
  /**
   * Reports the flag last passed to setArtTC.
   */
  boolean isArtTC();
  Path getTCJSPath();
  /**
   * The location is given as a plain string, not as a Path or URI like the other file values here.
   */
  void setTargetLocation(String locationPath);
  

}
