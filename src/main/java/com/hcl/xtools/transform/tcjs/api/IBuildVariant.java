/*
 * Describes one build variant: its name, default value, UI control kind, and a script for each
 * selectable value. BuildVariantScript groups the script path, its arguments, a description and an
 * engine that callers assign later.
 */
package com.hcl.xtools.transform.tcjs.api;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import javax.script.ScriptEngine;

public interface IBuildVariant {

  String checkbox = "checkbox";
  String dropdown = "dropdown";
  
  /**
   * @return name of the Build variant
   */
  String getName(); 
  
  /**
   * @return default value of the variant
   */
  String getDefaultValue();
  
  BuildVariantScript getScript(String forValue);
  
  Map<String, BuildVariantScript> getAllScripts();
  
  BuildVariantControl getControl();

  public class BuildVariantControl {
    public BuildVariantControl(String controlKind) {
      this.cKind = controlKind;
    }
    public final String cKind;
  }
  
  public static class BuildVariantScript {
    public Path script = null;
    /**
     * The constructor replaces null args with this immutable empty map, so args is non-null after
     * construction unless a caller reassigns the public field.
     */
    public Map<String, Object> args = Collections.EMPTY_MAP;
    public String description = null;
    public ScriptEngine engine = null;
    public BuildVariantScript(Path script, Map<String, Object> args, String description) {
      this.script = script;
      this.args = args != null ? args : Collections.EMPTY_MAP;
      this.description = description;
    }
    
    /**
     * Null-safe variant of toString: null gives a fixed text, otherwise the instance toString,
     * which returns description and may itself be null.
     */
    public static String toString(BuildVariantScript script) {
       if (script == null) {
          return "Dummy build variant without action";
       }
       return script.toString();
    }
    
    @Override
    public String toString() {
      return description;
    };
  }
  
}
