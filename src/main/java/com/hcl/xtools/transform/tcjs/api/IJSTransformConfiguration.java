package com.hcl.xtools.transform.tcjs.api;

import com.hcl.xtools.transform.tcjs.impl.TCF;

import java.util.Map;
import java.util.Set;

/**
 * JS-based configuration interface.
 */
public interface IJSTransformConfiguration extends Map<Object, Object> {

  /**
   * <pre>
   * Sources to transform (owned by configuration object). 
   * These are passed to tool(s) being configured which are normally C/C++ files.
   * 
   * Syntax in .tcjs: 
   *    sources: "source pattern" 
   *    where source pattern is an expandable resource name (if 
   *    has wildcard symbols) or fully-qualified resource name.
   * </pre>
   */
  static final String SOURCES = "sources";

  /**
   * Configurations from which this configuration is derived from.
   */
  static final String PARENTS = "parents"; 
  
  /**
   * Configurations this configuration depends upon, but does not inherit from.
   */
  static final String PREREQUISITES = "prerequisites"; 
  
  /**
   * Key to indicate the original configuration source for propagated group properties.
   */
  static final String DEFINED_FROM = "$definedFrom";
  
  /**
   * FILE_EXT includes the leading dot and FILE_JS_EXT does not. Suffix checks on file names need
   * the dotted form.
   */
  static final String FILE_EXT = ".tcjs";
  static final String FILE_JS_EXT = "tcjs";
  
  /**
   * Map key for the configuration's source file path.
   */
  static final String TCJS_FILE_PATH = "tcjsFilePath";
  
  /**
   * @return descriptor (id) of configuration
   */
  String getDescriptorId();
  
  /**
   * @return id
   */
  String getId();
  
  /**
   * @return true if this is a most-derived (root) transformation configuration.
   */
  boolean isRoot();
  
  /**
   * Collect references of configuration helper script resources (such as .art model or header)
   * by scanning properties into a given set of string patterns.
   * @param prop property to scan
   * @param collector acceptor.
   */
  void getRefs(Object prop, Set<String> collector);

  /**
   * @return TC JS file path when loaded from file.
   */
  TCF getTCF();
}
