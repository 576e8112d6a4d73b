package com.hcl.xtools.transform.tcjs.api;

import com.hcl.xtools.transform.tcjs.impl.EvalError;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Order of use: set the stream, resolver, monitor and accessors through the fluent setters, then
 * call execute, then read the results and messages. wasExecuted tells whether execute completed,
 * and isOk tells whether it reported errors.
 */
public interface IJSLoader {

  /**
   * Source span of a parsed property assignment, as start and end line/column pairs stored as
   * long.
   */
  static class PropertyAssignmentInfo {
    public long posStartLine;
    public long posStartColumn;
    public long posEndLine;
    public long posEndColumn;
  }
  
  /**
   * The same span, plus the resolved form of the resource the assignment refers to.
   */
  static class ResourceAssignmentInfo extends PropertyAssignmentInfo {
    /**
     * Resolved source of the referenced resource.
     */
    public String resolvedSrc;
  }
  
  /**
   * @param out 
   * @return me (fluent API)
   */
  IJSLoader setLogStream(PrintWriter out);
  
  /**
   * @param path
   * @return true if added, false if rejected (as non-file e.g).
   */
  boolean addPath(Path path);
  
  /**
   * @param path
   * @return id
   */
  String makeId(Path path);
  
  /**
   * @param a
   * @return me (fluent API)
   */
  IJSLoader addStreamAccessor(IStreamAccessor ...a);
  
  /**
   * @param mon
   * @return me (fluent API)
   */
  IJSLoader setProgressMonitor(IProgressMonitor mon);
  
  /**
   * @param resolver
   * @return me (fluent API)
   */
  IJSLoader setPathResolver(IPathResolver resolver);
  
  /**
   * Execute configuration load operation.
   * @return me (fluent API)
   */
  IJSLoader execute();
  
  /**
   * Execute configuration load operation.
   * @param loadLinkedDescriptors - link linked configuration to
   * the loaded one.
   * @param validate - perform validation.
   * @return me (fluent API)
   */
  IJSLoader execute(boolean loadLinkedDescriptors, boolean validate);
  
  /**
   * Execute configuration load operation.
   * @param loadLinkedDescriptors - link linked configuration to
   * the loaded one.
   * @param validate - perform validation.
   * @param ignoreTcjsPreprocessor - to disable preprocessing in TCJS files.
   *                                 This is used for build-variants.js files only.
   * @return me (fluent API)
   */
  IJSLoader execute(boolean loadLinkedDescriptors, boolean validate, boolean ignoreTcjsPreprocessor);
  
  /**
   * @return true if execution completes.
   */
  public boolean wasExecuted();
  
  /**
   * @return list of loader messages
   */
  List<EvalError> getMessages();
  
  /**
   * @return true if loader didn't have any errors.
   */
  boolean isOk();
  
  /**
   * @return list of configurations loaded 
   */
  List<IJSTransformConfiguration> getResultList();
  
  /**
   * @return map of linked configurations hash map
   */
  Map<String, Set<IJSTransformConfiguration>> getResultMap();
  
  /**
   * @return Root configuration IDs
   */
  Set<String> getTops();
  
  /**
   * @param id Transformation configuration ID.
   * @return Loaded configuration.
   */
  IJSTransformConfiguration getTC(String id);
  
  /**
   * Explicitly set build variants to the loader.
   */
  void setBuildVariants(IBuildVariants buildVariants);
  
  /**
   * get build variants of the loader.
   */
  IBuildVariants getBuildVariants();
  
  /**
   * @param tcId ID of receiving configuration.
   * @param pName property name.
   * @return Parsed information 'property value' -> `'value' assignment info'
   * contained within `property: "value"` assignments.
   */
  Map<String, Map<String, ?>> getTCParsedInfo(String tcId, String pName);
}
