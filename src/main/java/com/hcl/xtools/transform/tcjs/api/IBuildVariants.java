/*
 * Contract for build-variant handling: initialising from a script and a configuration, holding
 * defined variants, predefined and user-defined named configurations, enabled scripts and utility
 * scripts, and gathering EvalError messages. Named configurations are PredefConfig objects whose
 * enabledVariants map variant names to chosen values. getBuildConfiguration turns such a map into
 * a display string.
 */
package com.hcl.xtools.transform.tcjs.api;

import com.hcl.xtools.transform.tcjs.impl.EvalError;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public interface IBuildVariants {

  String predefConfigs = "predefConfigs";
  String initBuildVariants = "initBuildVariants";
  String preProcess = "preProcess";
  String postProcess = "postProcess";
  String newConfiguration = "New configuration from build variants ..."; 
  
  /**
   * pcName is not final, so a configuration can be renamed in place; the constructor stores the
   * enabledVariants map reference as passed, without copying.
   */
  class PredefConfig {
    public String pcName;
    public final Map<String, String> enabledVariants;
    public final String description;
    
    public PredefConfig(String name, Map<String, String> enabledVariants, String description) {
      this.pcName = name;
      this.enabledVariants = enabledVariants;
      this.description = description;
    }
  }
  
  /**
   * Adds no state; user-defined configurations are told apart from predefined ones only by their
   * runtime type.
   */
  class UserConfig extends PredefConfig {
    public UserConfig(String name, Map<String, String> enabledVariants, String description) {
      super(name, enabledVariants, description);
    }    
  }
  
  /**
   * Like UserConfig, distinguished from PredefConfig only by type.
   */
  class ImplicitConfig extends PredefConfig {
    public ImplicitConfig(String name, Map<String, String> enabledVariants, String description) {
      super(name, enabledVariants, description);
    }    
  }

  /**
   * Add build variants to mapping
   * @param args
   */
  void add(Object... args);
  
  /**
   * @param maps maps supposed to be utility functions 
   */
  void addCommonUtils(Map<String, Object>... maps);
  
  /**
   * @param predefConfig list of build configurations
   */
  void addPredefConfigs(Map<String, Object>... predefConfig);
  
  /**
   * Validate global build variants to list of messages
   * @param gl global variant config
   */
  void validate(Map<String, Object>... gl);
  
  void setDefaultConfig(Object obj);
  
  PredefConfig getConfig(String name);
  
  PredefConfig getDefaultConfig();
  
  String[] getPredefConfigNamesArray();
  
  String getConfigName(String name);
  
  Set<String> getPredefConfigs(Map<Object, Object> name);
  
  Collection<PredefConfig> getPredefConfigs();
  
  void initialize(String scriptFile, IJSTransformConfiguration TC);
  
  void initialize(Path srcPath, IJSTransformConfiguration TC);
  
  void initializeActiveConfigs();
  
  String getScriptPathString();
  
  String getBuildVariantsFolder();
  
  void parseBuildConfig(String buildVariants);
  
  List<IBuildVariant.BuildVariantScript> getEnabledScripts();
  
  Set<Path> getUtilityScripts();
  
  Map<String, IBuildVariant> getDefinedVariants();
  
  List<EvalError> grabMessages();
  
  List<EvalError> getMessages();
  
  String grabMessagesToString();
  
  void addMessage(EvalError mess);
  
  boolean isOk();
  
  boolean isInitialized();
  
  void formatError(String format, Object ...args);
  
  void formatWarning(String format, Object ...args); 

  void formatInfo(String format, Object ...args);
  
  boolean isFunctionDeclared(String functionName);
  
  /**
   * Joins entries with "; " in the map's iteration order, skips null values, and writes a bare
   * name when the value equals the name. For example, {debug=debug, opt=2, trace=null} in
   * insertion order gives "debug; opt = 2". A null map throws NullPointerException from forEach.
   */
  static String getBuildConfiguration(Map<String, String> enabledVariants) {
    final StringJoiner sj = new StringJoiner("; ");
    enabledVariants.forEach((name, value) -> {
      if (value != null) {
        if (value.equals(name)) {
          sj.add(name);
        } else {
          sj.add(name + " = " + value);
        }
      }
    });
    
    return sj.toString();
  }

  void initUIMode(String configName);

  String getActiveBuildConfig(String configName);

  void saveActiveBuildConfig(String scriptPath, Map<String, String> enabledVariants);

  String getConfigString(String scriptPath);

  void newUserDefinedNamedConfig(String scriptPath, String newConfigName, Map<String, String> enabledVariants);

  void renameUserDefinedNamedConfig(String scriptPath, String oldConfigName, String newConfigName);

  void removeUserDefinedNamedConfig(String scriptPath, String name, Map<String, String> enabledVariants);

  boolean hasUserDefinedConfigs();
}
