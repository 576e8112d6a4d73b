package com.hcl.xtools.modelcompiler.common.utils;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Options come from a Java properties file, and every getter falls back to its documented default
 * when a key is absent. Boolean options go through Boolean.parseBoolean, so only "true" in any
 * letter case counts as true. "yes" or "1" turn a default-true option off.
 */
public class AEEnv
{

  /**
   * Constant names must equal the option text once it is trimmed, its spaces are turned into
   * underscores and it is upper-cased; see getAESources.
   */
  public enum AESourcesEnum 
  {
    NEVER, ALWAYS, IF_MULTIPLE_TCS;
  }

  /** String key - value map */
  private Map<String, String> envMap = new HashMap<>();

  /**
   * The model traceability provides traceability links between the code and the model elements.
   * Default is False
   */
  private final static String AE_TRACEABILITY = "AETraceability";

  /**
   * If 'Always', adds the tcinstance and tcsources .json files to model <br> 
   * If 'Never', does not add the tcinstance and tcsources .json files to model <br>
   * 'if More than one TC' is set (Default setting)
   */
  private final static String AE_SOURCES = "AESources";

  /** Set the C++ Source code directory. Default = 'src' */
  private final static String AE_CPP_SOURCE_FOLDER = "AECppSourceFolder";

  /** Set the C++ Include (*.h) directory. Default = 'include' */
  private final static String AE_CPP_INCLUDE_FOLDER = "AECppIncludeFolder";

  /**
   * Include the platform code. Copy Target RTS folder facility. Default is unset (false).
   */
  private final static String AE_INCLUDE_TARGET_RTS = "AEIncludeTargetRTS";

  /**
   * Clear all files in the destination folder at the start of the code generation step. Default is
   * set (true).
   */
  private final static String AE_CLEAR_DESTINATION = "AEClearDestination";

  /**
   * Map destination project structure based on the package structure of the model. Default is set
   * (true).
   */
  private final static String AE_MAP_PKG_STRUCTURE = "AEMapPackageStructure";

  /**
   * Project Settings option allowing you to create a subdirectory that contains the C++ sources and
   * headers. Default is set (true)
   */
  private static final String AE_CREATE_SUBDIR_FOR_CPP = "AECreateCppSubFolder";

  /**
   * The default ART Layout folder contains exported PNG files and the layout JSON file.
   */
  private static final String DIAGRAM_LAYOUTS_FOLDER = "layouts";

  /**
   * Folder names that are not allowed as C++ source or include folders.
   */
  private static final String[] EXCLUDED_FOLDER_NAMES = { "default", ".vscode",
      DIAGRAM_LAYOUTS_FOLDER };

  /**
   * Read all configured options. 
   */
  public void read(MessageList messages, Path envPath)
  {
    try (InputStream is = Files.newInputStream(envPath))
    {
      if (is == null)
      {
        messages.formatError("Configuration file not found: " + envPath);
        return;
      }

      Properties props = new Properties();
      props.load(is);
      // Merges into the existing map: a second read overrides matching keys and keeps the rest.
      // Properties loaded from a stream hold only String keys and values, which the raw cast
      // relies on.
      envMap.putAll((Map)props);
      // Runs only after a successful load. It checks what the getters return, so defaults are
      // checked as well.
      validateOptions(messages);
    } catch (Exception ex)
    {
      messages.formatError("Failed to load configuration", ex);
    }
  }

  /**
   * Validate some of the configuration values.
   */
  private void validateOptions(MessageList messages)
  {
    // When AECreateCppSubFolder is false both getters return "", which matches no excluded name,
    // so no error is raised.
    checkFolderExcluded(messages, getAECppSourceFolder(), AE_CPP_SOURCE_FOLDER);
    checkFolderExcluded(messages, getAECppIncludeFolder(), AE_CPP_INCLUDE_FOLDER);
  }

  private void checkFolderExcluded(MessageList messages, String targetValue, String optionName)
  {
    if (targetValue == null)
    {
      return;
    }

    // The match is exact and case-sensitive, so "Default" or "Layouts" pass. A matching value is
    // only reported and stays in effect. The message lists "[default, .vscode, layouts]".
    for (String element : EXCLUDED_FOLDER_NAMES)
    {
      if (Objects.equals(element, targetValue))
      {
        messages.formatError(
            "The '" + optionName + "' option value '" + targetValue
                + "' is not allowed. Please choose a folder name other than "
                + Arrays.toString(EXCLUDED_FOLDER_NAMES) + ".");
      }
    }
  }

  /**
   * @return false as a default, else the Env value.
   */
  public Boolean isAETraceability()
  {
    return Boolean.parseBoolean(envMap.getOrDefault(AE_TRACEABILITY, "false"));
  }

  /**
   * @return If Multiple TCs as a default, else the Env value.
   */
  public AESourcesEnum getAESources()
  {
    String val = envMap.getOrDefault(AE_SOURCES, "If Multiple TCs");
    try
    {
      // "If Multiple TCs" becomes "IF_MULTIPLE_TCS" and " always " becomes "ALWAYS". A double
      // space, a hyphen or any other unknown text names no constant and falls back to
      // IF_MULTIPLE_TCS.
      return AESourcesEnum.valueOf(val.trim().replace(' ', '_').toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e)
    {
      // Invalid string
      return AESourcesEnum.IF_MULTIPLE_TCS;
    }
  }

  /**
   * @return 'src' as a default, else the Env value.
   */
  public String getAECppSourceFolder()
  {
    String val = envMap.get(AE_CPP_SOURCE_FOLDER);
    // An empty value counts as unset.
    String cppSourceFolder = (val == null || val.isEmpty()) ? "src" : val;
    // With AECreateCppSubFolder false the folder setting is ignored.
    return isAECreateSubdirForCpp() ? cppSourceFolder : "";
  }

  /**
   * @return 'include' as a default, else the Env value.
   */
  public String getAECppIncludeFolder()
  {
    String val = envMap.get(AE_CPP_INCLUDE_FOLDER);
    String cppIncludeFolder = (val == null || val.isEmpty()) ? "include" : val;
    return isAECreateSubdirForCpp() ? cppIncludeFolder : "";
  }

  /**
   * @return false as a default, Exporter uses platform core files
   */
  public boolean isAEIncludeTargetRTS()
  {
    return Boolean.parseBoolean(envMap.getOrDefault(AE_INCLUDE_TARGET_RTS, "false"));
  }

  /**
   * @return true as a default, Exporter clear the destination
   */
  public boolean isAEClearDestinationFiles()
  {
    return Boolean.parseBoolean(envMap.getOrDefault(AE_CLEAR_DESTINATION, "true"));
  }

  /**
   * @return true as a default, Exporter maps packages to folders and subfolders of the destination
   *         directory
   */
  public boolean isAEMapPackageStructure()
  {
    return Boolean.parseBoolean(envMap.getOrDefault(AE_MAP_PKG_STRUCTURE, "true"));
  }

  /**
   * @return true as a default. Exporter creates or use subdirectory based on ART project options
   */
  public boolean isAECreateSubdirForCpp()
  {
    return Boolean.parseBoolean(envMap.getOrDefault(AE_CREATE_SUBDIR_FOR_CPP, "true"));
  }

  /**
   * Sets both the source and include folders to the given output subdirectory
   * @param messages - list receiving validation errors
   * @param outputSubdir - folder for source and include files
   */
  public void setSourceAndIncludeFolder(MessageList messages, String outputSubdir)
  {
    // The value is stored even when it is reported. Passing "" or null makes the getters fall back
    // to "src" and "include" again.
    checkFolderExcluded(messages, outputSubdir, "Output subdirectory");
    envMap.put(AE_CPP_SOURCE_FOLDER, outputSubdir);
    envMap.put(AE_CPP_INCLUDE_FOLDER, outputSubdir);
  }

  /**
   * Gets the destination directory for diagram layouts within the ART project folder.
   *
   * @return the destination directory for diagram layouts, relative to the ART project root.
   */
  public String getDiagramLayoutsFolder()
  {
    return DIAGRAM_LAYOUTS_FOLDER;
  }

}
