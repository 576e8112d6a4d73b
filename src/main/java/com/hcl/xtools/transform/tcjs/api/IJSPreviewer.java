package com.hcl.xtools.transform.tcjs.api;

import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.impl.EvalError;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Entry point for JS-based transformation configuration preview.
 */
public interface IJSPreviewer {

  /**
   * Execute previewer on the provided javascript ".tcjs" files.
   */
  void execute();
  
  /**
   * Execute previewer on the provided javascript ".tcjs" files.
   * @param onEvaluationMessage event listener to catch 
   * previewer messages.
   */
  void execute(Consumer<EvalError> onEvaluationMessage);
  
  /**
   * Increment previewer by supplying a single .tcjs file to the previewer.
   * @param fileName .tcjs file path.
   */
  void addFile(String fileName);

  /**
   * Increment previewer by supplying a single .tcjs file to the previewer.
   * @param file .tcjs file path.
   */
  void addFile(Path file);

  /**
   * Sets one scope entry by key, with a string value.
   */
  void setScope(String key, String value);
  
  /**
   * @return List of found root configurations
   */
  Set<String> getTops();
  
  /**
   * @param tcID
   * @return parsed transformation configuration.
   */
  IJSTransformConfiguration getTC(String tcID);
  
  /**
   * Facade utility function to preview a single .tcjs file.
   * @param file .tcjs file path.
   * @return parsed transformation configuration
   */
  public static IJSTransformConfiguration previewTCJS(Path file, Consumer<EvalError> onEvaluationMessage) {
    IJSPreviewer previewer = TCJSFacade.getJSPreviewer();
    previewer.addFile(file);
    // Must follow addFile, so that the added file is part of this run.
    previewer.execute(onEvaluationMessage);
    // The lookup key is file.toString(). The result depends on the previewer keying its
    // configurations by that same string.
    return previewer.getTC(file.toString());
  }
  
}
