package com.hcl.xtools.modelcompiler.common.utils;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;

/**
 * Environment for Xtools
 * 
 */
@SuppressWarnings("deprecation")
public class Env {
  
    /**
     * Make modes available
     */
    public enum MakeMode {
        /**
         * Builds a minimal set of targets that are needed to rebuild the passed targets.
         */
        Inclusive,

        /**
         * Rebuild all targets and dependencies.<br> This is the default mode.
         */
        Recursive;

        public static MakeMode parse(String v) {
            if (v == null)
                return Recursive;
            // The comparison ignores case, so "INCLUSIVE" also selects Inclusive.
            if (v.equalsIgnoreCase("recursive")) {
                return Recursive;
            } else if (v.equalsIgnoreCase("inclusive")) {
                return Inclusive;
            }

            return Recursive;
        }
    }

    /**
     * Lower-cased once at class load, so the IS_LINUX and IS_WIN tests match regardless of how the
     * platform capitalizes its name.
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    public static final boolean IS_LINUX = (OS_NAME.indexOf("linux") >= 0);
    public static final boolean IS_WIN = (OS_NAME.indexOf("windows") >= 0);

    public static final String DEFAULT_LINK_ORDER = "$(USER_LDFLAGS) $(ALL_OBJS_LIST) $(USER_OBJS_LIST) $(UNIT_LIBS) $(USER_LIBS)";

    public static final String MC_CUSTOM_PATH = System.getenv("com.ibm.xtools.mc.path");
    
    // model compiler
    public static final Path RSA_RT = Paths.get("rsa_rt");
    public static final Path TOOLS = Paths.get("tools");

    public static final Path RSA_RT__TOOLS = RSA_RT.resolve(TOOLS);

    public static final Path TOOLS__rtsetup = TOOLS.resolve("rtsetup.pl");
    public static final Path TOOLS__cdrun = TOOLS.resolve("cdrun.pl");
    public static final Path TOOLS__rtcppdep = TOOLS.resolve("rtcppdep.pl");

    public static final String RSARTE_INSTALL = "RSARTE_INSTALL";
    public static final String RTIST_INSTALL = "RTIST_INSTALL";

    public static final String TOOLS_PLUGIN = "com.ibm.xtools.umldt.rt.core.tools";
    public static final String TARGETRTS_STORAGE_PLUGIN = "com.ibm.xtools.umldt.rt.targetrts.storage";
    
    public static final String RTE_SERVER_PORT="RTEServerPort";
    public static final String workspace_loc="workspace_loc";
    
    final static public String ART_COMPILER ="ART_COMPILER";
    public static final String ART_PREFIX = "ART_";
    public static final String LOC_SUFFIX = "_LOC";
    public static final String TARGET_SUFFIX = "_TARGET";
    
    String CWD = System.getProperty("user.dir", ""); //$NON-NLS-1$
    String lineSeparator;
    
    IRTFileSystem fileSystem = new DefaultFileSystem(null);
    MessageList messages;
    Function<String,InputStream> pathmapResolver;
    
    /**
     * environment values from system properties
     */
    final static Map<String, String> systemVariables = new LinkedHashMap<String, String>(); 
        
    /**
     * all environment variables
     */
    final Map<String, String> variables = new LinkedHashMap<String, String>(systemVariables);
    
    /**
     * custom path ART_ variables
     */
    final Map<String, String> artPathVariables = new LinkedHashMap<String, String>();
    
    static {
        // Environment variables go in first and system properties second, so a property with the
        // same key as an environment variable replaces it.
        systemVariables.putAll(System.getenv());
        System.getProperties().forEach((key, value) -> systemVariables.put(String.valueOf(key), String.valueOf(value)));
    }
      
    /**
     * Lines without '=' are skipped. The line is split at the first '=', so "A=b=c" stores key "A"
     * with value "b=c", and a repeated key keeps its last value. Errors go to the message list
     * instead of being thrown.
     */
    public void readFromString(MessageList messages, String in) {
        try (BufferedReader reader = new BufferedReader(new StringReader(in))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                int sep = line.indexOf('=');
                if (sep < 0)
                    continue;
                String key = line.substring(0, sep).trim();
                String value = line.substring(sep + 1).trim();
                variables.put(key, value);
            }
         }
        catch (Exception e) {
            messages.add(new Message(e));
        }
    }
    
    public void read(MessageList messages, Path path) {
        if (!path.isAbsolute()) {
            // A relative file name is taken against the current CWD setting, not the process
            // directory, so setCWD must come first when it matters.
            path = getCWD().resolve(path).normalize();
        }
        
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                int sep = line.indexOf('=');
                if (sep < 0)
                    continue;
                String key = line.substring(0, sep).trim();
                String value = line.substring(sep + 1).trim();
                variables.put(key, value);
            }
         }
        catch (Exception e) {
            messages.add(new Message(e));
        }
    }
    
    
    /**
     * Initialize the RT variables
     */
    public void initRTVariables(String sharedLoc/*path to plugins folder*/) {
        Map<String,String> tmp = new LinkedHashMap<>();
        initRTVariables(tmp, sharedLoc!=null?Paths.get(sharedLoc):null);
    }

    
    /**
     * Check if the environment variable is the default (is inside the Model Compiler plugin component)
     * @param value
     * @param defaultToolsPlugin
     * @return
     */
    boolean isDefaultRTVariableValue(String value, Path defaultToolsPlugin) {
        if (value==null || defaultToolsPlugin==null)
            return true;
        
        Path path = Paths.get(value);
        if (path.startsWith(defaultToolsPlugin))
            return true;
        
        return false;
    }
    
    /**
     * Share RT variables: if only one of the two is set, copy its value to the other
     * @param var1
     * @param var2
     */
    void copyRTVariableValues(String var1, String var2) {
        // Copies only when exactly one of the pair is present. When both are set, differing values
        // are left alone; when neither is set, nothing is added.
        if (variables.containsKey(var1) ^ variables.containsKey(var2)) {
            if (variables.containsKey(var1)) {
                variables.put(var2, variables.get(var1));
            } else {
                variables.put(var1, variables.get(var2));
            }
        }
    }
    
    /**
     * Initialize the RT variables
     */
    void initRTVariables(Map<String,String> vars, Path sharedLoc/*path to plugins folder*/) {
        // The aliases are copied before the completeness test, so setting either name of a pair is
        // enough to count as set.
        copyRTVariableValues("RSA_RT_HOME", "RSD_RT_HOME");
        copyRTVariableValues("rtperl", RTPerlVariable);
        copyRTVariableValues("rtsetup", "RTSetupVariable");
        
        if (variables.containsKey("RSA_RT_HOME") 
                && variables.containsKey("RTToolsVariable")
                && variables.containsKey("rtperl")
                && variables.containsKey("rtsetup")) {
            // With all four values present, the model compiler path is never looked up and no
            // messages are written.
            return; //all values are specified
        }
        
        // Needs setMessageList to have been called, otherwise this line throws
        // NullPointerException.
        messages.formatInfo("Calculating and initializing RT variables...");
        Path mcpath = getModelCompilerPath();
        // Without a model compiler location there is nothing to derive from, so the remaining
        // variables stay unset.
        if (mcpath==null)
            return;
        
        if (sharedLoc!=null && !sharedLoc.isAbsolute())
            sharedLoc = getCWD().resolve(sharedLoc);
        
        messages.formatInfo("Model compiler path        = %s", mcpath.toString());
        
        Path mcFolder = mcpath.getParent();
        Path installationPath = null;
        // The installation folder is chosen by precedence: an RSA_RT_HOME ending in rsa_rt with a
        // parent, then RSARTE_INSTALL, then RTIST_INSTALL, then the jar's own location.
        Path rsa_rt_home = variables.containsKey("RSA_RT_HOME")?Paths.get(variables.get("RSA_RT_HOME")):null;
        //verify it is an rsa_rt folder
        if (rsa_rt_home!=null && rsa_rt_home.endsWith(RSA_RT) && rsa_rt_home.getNameCount()>1) {
            installationPath = rsa_rt_home.getParent();
        } else if (variables.containsKey(RSARTE_INSTALL)) {
            installationPath = Paths.get(variables.get(RSARTE_INSTALL));
        } else if (variables.containsKey(RTIST_INSTALL)) {
            installationPath = Paths.get(variables.get(RTIST_INSTALL));
        } else if (mcFolder.endsWith(RSA_RT__TOOLS) && mcFolder.getNameCount()>=3) {
            installationPath = mcFolder.getParent().getParent();
        } else if (mcFolder.endsWith(TOOLS.getFileName()) && mcFolder.getNameCount()>=4) {
            if (mcFolder.getParent().getParent().getFileName().toString().equals("plugins"))
                installationPath = mcFolder.getParent().getParent().getParent();
        }
        
        if (installationPath!=null)
            messages.formatInfo("Installation path          = %s", installationPath.toString());
        
        
        
        Path pluginsPath = installationPath;
        // sharedLoc only redirects the plugin search; installationPath is still used for the
        // rsa_rt lookup below.
        if (sharedLoc!=null)
          pluginsPath = sharedLoc;

        if (pluginsPath==null) {
            //check if this is the tools plugin project folder
            if (mcFolder.endsWith("com.ibm.xtools.modelcompiler.common")) {
                pluginsPath = mcFolder.getParent();
            }
        }
        
        if (pluginsPath!=null) {
            // A folder that has a "plugins" child is treated as an installation folder and
            // replaced by that child.
            if (Files.exists(pluginsPath.resolve("plugins")))
                pluginsPath = pluginsPath.resolve("plugins"); //it's the installation folder

             //this is the plugins folder
            messages.formatInfo("Plugins location           = %s", pluginsPath.toString());
        }
        
        

        
        if (rsa_rt_home==null) {
            if (installationPath!=null && Files.exists(installationPath.resolve(RSA_RT))) {
                rsa_rt_home = installationPath.resolve(RSA_RT);
            } else {
                //find the plugin!
                Path targetRTSStoragePlugin = findPlugin(pluginsPath, TARGETRTS_STORAGE_PLUGIN);
                if (targetRTSStoragePlugin!=null) {
                    rsa_rt_home = targetRTSStoragePlugin.resolve(RSA_RT);
                }
            }
            
            if (rsa_rt_home!=null) {
                // A derived value is written under both alias names so they always agree.
                variables.put("RSA_RT_HOME", rsa_rt_home.toString());
                variables.put("RSD_RT_HOME", rsa_rt_home.toString());
                messages.formatInfo("Calculated %15s = %s", "RSA_RT_HOME", rsa_rt_home.toString());
            } else {
                messages.formatWarning("Failed to find location for RSA_RT_HOME");
            }
        } else {
            messages.formatInfo("RSA_RT_HOME                = %s", rsa_rt_home.toString());
        }
        
        
        Path toolsContainer = null;        
        if (!variables.containsKey("RTToolsVariable")) {
            //find the plugin
            if (rsa_rt_home!=null && Files.exists(rsa_rt_home.resolve(TOOLS__rtsetup))) {
                toolsContainer = rsa_rt_home;
            } else {
                //find the tools plugin
                Path toolsPlugin = findPlugin(pluginsPath, TOOLS_PLUGIN);
                if (toolsPlugin!=null) {
                    toolsContainer = toolsPlugin;
                }
            }
            if (toolsContainer!=null) {
                variables.put("RTToolsVariable", toolsContainer.resolve(TOOLS).toString());
                messages.formatInfo("Calculated RTToolsVariable = %s", toolsContainer.resolve(TOOLS).toString());
            } else {
                messages.formatWarning("Failed to find location for RT tools (in %s plugin, in <installation>/%s)", TOOLS_PLUGIN, RSA_RT.toString());
            }
                
        } else {
            toolsContainer = Paths.get(variables.get("RTToolsVariable"));
        }
        
        Path perlPath = null;
        if (toolsContainer!=null) {
            // putIfAbsent keeps any value the user already gave; only missing entries are filled
            // from the tools container.
            variables.putIfAbsent("rtsetup", toolsContainer.resolve(TOOLS__rtsetup).toString());
            variables.putIfAbsent("RTSetupVariable", toolsContainer.resolve(TOOLS__rtsetup).toString());
            variables.putIfAbsent("RTCDRUNVariable", toolsContainer.resolve(TOOLS__cdrun).toString());
            variables.putIfAbsent("RTDependVariable", toolsContainer.resolve(TOOLS__rtcppdep).toString());
            if (IS_WIN) {
                perlPath = toolsContainer.resolve("tools/win32/rtperl.exe");
            } else if (IS_LINUX) {
                perlPath = toolsContainer.resolve("tools/linux/rtperl");
            }
        }

        
        // When no bundled rtperl exists, or the OS is neither Windows nor Linux, the plain command
        // name "perl" is stored.
        String rtperlValue = (perlPath!=null && Files.exists(perlPath))?perlPath.toString():"perl";
        variables.putIfAbsent("rtperl", rtperlValue);
        variables.putIfAbsent(RTPerlVariable, rtperlValue);
        
    }
    
    /**
     * Find folder with the highest version name 
     * @param root
     * @param name
     * @return
     */
    Path findPlugin(Path root, String name) {
        // A null root returns null, so callers need not check whether a plugins folder was found.
        if (root==null)
            return null;
        List<Path> paths = new ArrayList<Path>();
        try (Stream<Path> visitor = Files.list(root)) {
            // Matching is by name prefix, so a longer name that starts with the same text also
            // counts as a candidate.
            visitor.filter(path -> path.getFileName().toString().startsWith(name)) //$NON-NLS
                   .forEach(path->paths.add(path));
        } catch (IOException e) {
            // A folder that cannot be listed gives null, the same result as no match.
            e.printStackTrace();
            return null;
        }
        if (!paths.isEmpty()) {
            // Paths sort as text, not by version number, so "p_1.9" sorts after "p_1.10" and is
            // the one returned.
            Collections.sort(paths);
            return paths.get(paths.size()-1); //use the highest version
        }
        return null;
    }

    
    public String getenv(String key) {
        return variables.get(key);
    }
    
    public String getenv(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }
    

    /**
     * @return the environment variables
     */
    public Map<String,String> getenv() {
        // This is a read-only view, so later changes to variables show through it.
        return Collections.unmodifiableMap(variables);
    }
    
    public static final String RTPerlVariable="RTPerlVariable";

    
    /**
     * @return the value of the RTPerlVariable variable
     */
    public String getRTPerlVariable() {
        return variables.get(RTPerlVariable);
    }

    
    /**
     * @return the value of the RTToolsVariable variable
     */
    public String getRTToolsVariable() {
        return variables.get("RTToolsVariable");
    }
    
    /**
     * @return the value of the RTSetupVariable variable,
     * or it will be calculated using RTToolsVariable variable
     */
    public String getRTSetupVariable() {
        String value = variables.get("RTSetupVariable");
        String rttools = getRTToolsVariable();
        if (value==null && rttools!=null) {
            // Used only when RTSetupVariable is absent. A tools value of /t gives /t/rtsetup.pl.
            return Paths.get(rttools).resolve("rtsetup.pl").toString();
        }
        return value;
    }
    
    /**
     * @return the value of the RTCDRUNVariable variable
     */
    public String getRTCDRUNVariable() {
        return variables.get("RTCDRUNVariable");
    }
    
    /**
     * @return the value of the RTDependVariable variable
     */
    public String getRTDependVariable() {
        return variables.get("RTDependVariable");
    }
    
    /**
     * @return the make mode
     */
    public MakeMode getMakeMode() {
        // A missing or unknown RTMakeMode value means Recursive.
        return MakeMode.parse(variables.get("RTMakeMode"));
    }
    
    /**
     * @return the global link order
     */
    public String getGlobalLinkOrder() {
        return variables.getOrDefault("RTLinkOrder", DEFAULT_LINK_ORDER);
    }
    
    /**
     * Sets the output location setting to be the workspace location. It can only be set once
     */
    public void setOutputLocation(Path path) {
        // The first value wins, including one already read from a file or the system environment;
        // later calls are ignored.
        if (!variables.containsKey(workspace_loc)) {
            variables.put(workspace_loc, path.toString());
        }
    }
    
    /**
     * @return if auto deps support is enabled
     */
    public boolean isAutoDepsEnabled() {
        // parseBoolean is true only for "true" in any case; every other value, or absence, gives
        // false.
        return Boolean.parseBoolean(variables.get("RTAutoDeps")); //default is false
    }
    
    /**
     * @return if validate missing sources is disabled
     */
    public boolean isValidateMissingSourcesDisabled() {
        // Unlike the other flags, absence means enabled, and any value other than "true" disables
        // it, so "yes" disables.
        String value = variables.get("RTValidateMissingSources");
        if (value==null) {
            return false; // not disabled by default
        }
        if (Boolean.parseBoolean(value))
            return false; //"true" keeps it enabled
        
        return true; //any other value disables it
    }
    
    /**
     * @return if missing outgoing transition support is enabled
     */
    public boolean isMissgingOutgoingTransitionsEnabled() {
        return Boolean.parseBoolean(variables.get("RTMissingOutgoingTransitions")); //default is false
    }
    
    /**
     * @return if the transition cycle detection is enabled
     */
    public boolean isDetectTransitionCyclesEnabled() {
        return Boolean.parseBoolean(variables.get("RTDetectTransitionCycles")); //default is false
    }
    
    /**
     * @return if context sensitive data access should be used
     */
    public boolean isContextSensitiveEnabled() {
        return Boolean.parseBoolean(variables.get("RTContextSensitive")); //default is false
    }
    
    public boolean isAutoDepsLogEnabled() {
        return Boolean.parseBoolean(variables.get("RTAutoDepsLog"));
    }
    
    public boolean isComplexTypeDescriptorsEnabled() {
        return Boolean.parseBoolean(variables.get("RTComplexTypeDescriptors"));
    }
    
    public boolean isMArrayAccessOptimized () {
        return Boolean.parseBoolean(variables.get("RTOptimizeMArrays"));
    }
        
    
    public boolean allowCyclicDependencies () {
        // The environment variable counts if it is present with any value. It is read from the
        // process environment, not from variables.
        if (Boolean.parseBoolean(variables.get("RTAllowCyclicDependencies")) 
                || System.getenv("MODEL_COMPILER_SUPPORT_TC_DEP_CYCLE") != null) {
            return true;
        }
        return false;
    }
    
    /**
     * @return if codan support is enabled
     */
    public boolean isCodanSupportEnabled() {
        return Boolean.parseBoolean(variables.get("RTCodanSupport")); //default is false
    }
    
    /**
     * @return if all warnings should be reported as errors
     */
    public boolean reportWarningsAsErrors() {
        return Boolean.parseBoolean(variables.get("RTReportWarningsAsErrors")); //default is false
    }
    
    public String getPropertySetsDefaultsModelURI() {
        return variables.get("RTPropertySetsDefaultsModel");
    }
    
    /**
     * @return the full path to the model compiler
     */
    public static Path getModelCompilerPath() {
    	// The custom path is read from the process environment once, at class load, and wins over
    	// the jar location.
    	if (MC_CUSTOM_PATH != null) {
    		return Paths.get(MC_CUSTOM_PATH);
    	}
        Class<?> clazz = Env.class;
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();    
        File jarFile = null;
        try {
            // When the code source has no location, the path is cut out of the class resource URL.
            // For "file:/opt/mc.jar!/…" the text between the first ':' and '!' gives
            // "/opt/mc.jar", and %-escapes are then decoded.
            if( codeSource.getLocation() != null ) {  
                jarFile = new File(codeSource.getLocation().toURI());
            }  
            else {  
                String path = clazz.getResource(clazz.getSimpleName() + ".class").getPath();
                String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));
                jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
                jarFile = new File(jarFilePath);
            }
            return jarFile.toPath().toAbsolutePath();
        } catch(Exception e) { 
            e.printStackTrace();  
        }     
        return null;
    }
    
    /**
     * @param line
     * @return a arguments list
     */
    public static String[] argumentsToArray(String line) {
        // Null or blank input gives an empty array, and the quoting rules follow the host OS.
        if (line==null)
            return new String[0];
        line = line.trim();
        if (line.length()==0)
            return new String[0];

        if (IS_WIN) {
            return argumentsToArrayWindowsStyle(line);
        }

        // Unix and Mac
        return argumentsToArrayUnixStyle(line);
    }

    /**
     * Converts argument string to a list of arguments. Handles single and double quotes, escape
     * characters, and single and double quoted strings.
     * 
     * @param line
     * @return a arguments list
     */
    public static String[] argumentsToArrayUnixStyle(String line) {
        if (line == null)
            line = ""; //$NON-NLS-1$
        char[] array = line.trim().toCharArray();

        ArrayList<String> aList = new ArrayList<String>();
        StringBuilder buffer = new StringBuilder();
        // State:
        // 0-start of argument
        // 1-double quoted string
        // 2 - escape sequence in the double quoted string
        // 3 - escape sequence in the argument
        // 4-single quoted string
        // 5-regular argument
        int state = 0; 

        for (int i = 0; i < array.length; i++) {
            char c = array[i]; 
            switch (state) {
            case 0: //start of argument
            case 5: //regular argument
                if (Character.isWhitespace(c)) {
                    if (state == 0) {
                        // extra white spaces
                        continue;
                    }
                    state = 0;
                    // save argument
                    String arg = buffer.toString();
                    buffer = new StringBuilder();
                    aList.add(arg);
                    continue;
                }
                // Check for escape
                switch (c) {
                // Outside quotes a backslash is dropped and the next character is taken literally,
                // so "a\ b" stays one argument "a b".
                case '\\':
                    state = 3; //saw \ in the argument
                    continue;
                case '"':
                    state = 1;
                    buffer.append(c);
                    continue;
                case '\'':
                    state = 4;
                    continue;
                }
                state = 5;
                buffer.append(c);
                continue;
            case 1:
                switch (c) {
                case '\\':
                    state = 2;
                    continue;
                case '"':
                    state = 5;
                    buffer.append(c);
                    continue;
                }
                // simply append
                buffer.append(c);
                continue;
            // Inside double quotes only \\, \" and \n are translated; any other pair, such as \t,
            // keeps both characters.
            case 2:
                switch (c) {
                case '\\':
                case '"':
                    buffer.append(c);
                    break; // append escaped char
                case 'n':
                    buffer.append("\n"); //$NON-NLS-1$
                    break; // append new line
                default:
                    // with escape sequence
                    buffer.append('\\').append(c);
                }
                state = 1;
                break;
            case 3: //saw \ in argument
                buffer.append(c);
                state = 5;
                break;
            case 4: //single quoted string
                switch (c) {
                // Everything up to the closing single quote is literal, backslashes included.
                case '\'':
                    state = 5;
                    continue;
                }
                buffer.append(c);
                break;
            }
        }
        // An unfinished quote or a trailing backslash still ends the last argument. An empty
        // quoted pair, '' or "", yields an argument, while plain extra whitespace never does.
        if (state != 0) {
            // save argument
            aList.add(buffer.toString());
        }
        return aList.toArray(new String[aList.size()]);
    }

    /**
     * Converts argument string to a list of arguments. Handles double quotes, escape character, and
     * double quoted strings.
     * 
     * @param line
     * @return a arguments list
     */
    public static String[] argumentsToArrayWindowsStyle(String line) {
        if (line == null)
            line = ""; //$NON-NLS-1$
        char[] array = line.trim().toCharArray();

        ArrayList<String> aList = new ArrayList<String>();
        StringBuilder buffer = new StringBuilder();
        // States:
        // 0-start of argument
        // 1- double quoted string
        // 2 - escape sequence in the double quoted string
        // 3 - escape sequence in the argument
        // 5-regular argument
        int state = 0; 

        for (int i = 0; i < array.length; i++) {
            char c = array[i]; 
            switch (state) {
            case 0:
            case 5:
                if (Character.isWhitespace(c)) {
                    if (state == 0) {
                        // extra white spaces
                        continue;
                    }
                    state = 0;
                    // save argument
                    String arg = buffer.toString();
                    buffer = new StringBuilder();
                    aList.add(arg);
                    continue;
                }
                // Check for escape
                switch (c) {
                case '\\':
                    state = 3;
                    continue;
                case '"':
                    state = 1;
                    buffer.append(c);
                    continue;
                }
                state = 5;
                buffer.append(c);
                continue;
            case 1: //inside a double quoted string
                switch (c) {
                case '\\':
                    state = 2;
                    continue;
                case '"':
                    state = 5;
                    buffer.append(c);
                    continue;
                }
                //otherwise, append
                buffer.append(c);
                continue;
            case 2: //escape sequence in the double quoted string
                // Only \" is an escape inside double quotes; "\\" keeps both backslashes.
                switch (c) {
                case '"':
                    buffer.append(c);
                    break; // append double quote
                default:
                    // with escape sequence
                    buffer.append('\\').append(c);
                }
                state = 1;//back to double quoted string
                break;
            case 3: //escape sequence in a string
                state = 5;
                // Outside quotes only \" and "\ " lose the backslash; every other pair is kept as
                // written.
                switch (c) {
                case '"':
                case ' ':
                    buffer.append(c);
                    break; // append escaped char
                default:
                    buffer.append('\\').append(c);
                }
                break;
            }
        }
        if (state != 0) {
            // save argument
            aList.add(buffer.toString());
        }
        return aList.toArray(new String[aList.size()]);
    }
    
    
    /**
     * @return the current working directory (CWD).
     */
    public Path getCWD() {
        return Paths.get(CWD);
    }
    
    /**
     * The string is stored as given and is not made absolute, unlike the Path overload.
     */
    public void setCWD(String v) {
        CWD = v;
    }
    
    public void setCWD(Path path) {
        // A null path is ignored, and a relative one is made absolute against the process
        // directory at the time of the call.
        if (path!=null)
            CWD = path.toAbsolutePath().toString();
    }
    
    /**
     * Convert the provided path string into a Path.
     * 
     * The provided path string (after variable resolution) could be either a relative path or an
     * absolute path. The former will be resolved to CWD directory. 
     * 
     * Path separator will be resolved to current file system.
     * @param messages
     * @param path
     * @return the absolute path
     */
    public Path getPath(MessageList messages, String path) {
        Path parsed_path = null; 
        try {
            // Variables are replaced before parsing, so the existence check and the error text use
            // the resolved path.
            String resolved  = VarReplacer.resolveString(this, path);
            parsed_path = Paths.get(resolved);
            if(!parsed_path.isAbsolute()) {
                parsed_path = getCWD().resolve(resolved);
            }
            parsed_path = parsed_path.normalize();
            if(!Files.exists(parsed_path)) {
                messages.formatError("Path does not exist: %s", 
                                     StringUtils.toForwardSlashes(parsed_path.toString()));
                // A path that does not exist is reported and gives null, the same as a parse
                // failure.
                parsed_path = null;
            }
        } catch(InvalidPathException e) {
            // The error shows the unresolved input string.
            messages.formatError("Invalid path format: %s", path);
        } catch(SecurityException e) {
            messages.formatError("Path is not accessible: %s", path);
        }
        return parsed_path;
    }
   
    /**
     * Same as the getPath() but will not return it.
     * @param messages
     * @param path
     * @return true if the path is valid
     */
    public boolean validatePath(MessageList messages, String path) {
        // It reports the same errors as getPath.
        if(getPath(messages, path) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Line separator to be used
     * @return
     */
    public String codeLineSeparator() {
        // The value is worked out once and cached, so changing RTLineSeparator later has no
        // effect.
        if (lineSeparator==null) {
            String override = variables.get("RTLineSeparator");
            if (override==null) {
                lineSeparator = System.lineSeparator();
            } else {
                // The setting holds the escape as literal text: the four characters \r\n become CR
                // LF. Any other text is used as it stands.
                if ("\\r\\n".equals(override))//$NON-NLS-N$
                    lineSeparator = "\r\n";
                else if ("\\n".equals(override)) //$NON-NLS-N$
                    lineSeparator = "\n";
                else
                    lineSeparator = override;
            }
        }
        return lineSeparator;
    }
    
    /**
     * Returns path with '/' in case of windows
     * @param path
     */
    public static String toUnixPath(Path path) {
        if(IS_WIN) {
            // replaceAll takes a regex; "\\\\" matches one backslash.
            return path.toString().replaceAll("\\\\", "/"); //$NON-NLS-1$
        }
        return path.toString();
    }
    
    /**
     * @return file name without extension.  Extension is string after first dot in the file name 
     * @param uri
     */
    public static String fileNameNoExt(URI uri) {
        if(uri==null)
            return null;
        String name = uri.lastSegment();
        // Cut at the first dot: "a.tar.gz" gives "a". A leading dot (index 0) keeps the whole
        // name, so ".project" stays ".project".
        int sep = name.indexOf('.');
        return sep>0 ? name.substring(0,sep) : name;
    }
    
    
    /**
     * @return file name without extension.  Extension is string after first dot in the file name 
     * @param path
     */
    public static String fileNameNoExt(Path path) {
        if(path==null)
            return null;
        String name = path.getFileName().toString();
        int sep = name.indexOf('.');
        return sep>0 ? name.substring(0,sep) : name;
    }
    
    /**
     * @return the RTEServerPort value, or -1 if it is not set
     */
    public int getRTEServerPort() {
        String v = variables.get(RTE_SERVER_PORT);
        if (v!=null)
          return Integer.parseInt(v);
        else
          return -1;
    }
    
    /**
     * Set the file system
     * @param fs
     */
    public Env setFileSystem(IRTFileSystem fs) {
        this.fileSystem = fs;
        return this;
    }
    
    
    /**
     * @return the file system. It should only be use to read information
     */
    public IRTFileSystem getFileSystem() {
        return fileSystem;
    }
    
    
    
    /**
     * Set the message list
     * @param messages
     * @return
     */
    public Env setMessageList(MessageList messages) {
        this.messages = messages;
        return this;
    }
    
    
    /**
     * @return the message list
     */
    public MessageList getMessageList() {
        return messages;        
    }

    
    /**
     * Sets the resolver to resolve pathmap references
     * The function takes the reference string and returns an InputStream. It is the responsibility of the caller to close the stream.
     * @param resolver
     * @return
     */
    public Env setPathmapResolver(Function<String,InputStream> resolver) {
        this.pathmapResolver = resolver;
        return this;
    }
    
    
    
    /**
     * Opens a pathmap reference
     * @param ref
     * @return pathmap input stream. It is the responsibility of the caller to close the stream.
     * The pathmap reference (e.g. "pathmap://ATC_LOC/livingObservability/obs.rs") is resolved to a physical stream
     */
    public InputStream openPathmap(String ref) {
        // Without a resolver every reference gives null.
        if (ref==null || pathmapResolver==null)
            return null;
        
        return pathmapResolver.apply(ref);
    }
    
    public Map<String, String> getArtPathVariables() {
        return Collections.unmodifiableMap(artPathVariables);
    }
    
    /*
     * Initialize the default art compiler location. 
     * The ART_COMPILER variable stores the location of the art compiler files. This method
     * must be called to let the model compiler know about the art compiler.
     */
    public void initArtPathVariables()
    {  
        // Once ART_COMPILER has been accepted, later calls do nothing.
        if(artPathVariables.containsKey(ART_COMPILER))
            return;
                
        if(variables.containsKey(ART_COMPILER)) {
           // The value must be non-blank and name an existing path; otherwise the same error is
           // reported as when it is missing.
           if( (!variables.get(ART_COMPILER).isBlank()) && (Files.exists(Paths.get(variables.get(ART_COMPILER)))))
           {
               artPathVariables.put(ART_COMPILER, variables.get(ART_COMPILER));
               return;
           }
        }
        messages.formatError("Failed to find location for ART_COMPILER");
    }
    
    public void updateArtPathVariables(String key, String value, String suffix)
    {
        if(value != null && !value.isEmpty())
        {
            // Key "X" with LOC_SUFFIX gives "ART_X_LOC". A null or empty value adds nothing, and a
            // repeated key replaces the earlier value.
            String envKey = ART_PREFIX + key + suffix;
            artPathVariables.put(envKey, value);
        }
    }
  
}
