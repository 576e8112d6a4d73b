/*
 * Loads a build variants JavaScript file into a script engine and exposes this object to it as
 * "BVF", so the script's initBuildVariants(tc) function can register variants, common utility
 * scripts and predefined configurations. Configuration strings such as "OS=win;DEBUG" are then
 * parsed against those variants into enabled values and enabled scripts. Every info, warning and
 * error goes into one message list, and errors are counted to drive isOk(). initialize must run
 * before the parsing and lookup methods, because it clears old state, evaluates the file and fills
 * variants and configs. In UI mode an inner helper maps configuration strings to names and
 * workspace files to active configuration names, and stores both as "key=value" lines in two files
 * under a metadata folder.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IBuildVariant;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Build Variants operations facade.
 * 
 */
public class BuildVariants implements IBuildVariants {

	/**
	 * Keyed by variant name in insertion order, so maps built by newEnabledVariants list variants
	 * in the order the script added them.
	 */
	final Map<String, IBuildVariant>		variants = new LinkedHashMap<String, IBuildVariant>();
	/**
	 * Holds absolute, normalized paths of utility scripts that existed when added; the set drops
	 * repeated additions.
	 */
	final Set<Path>							utils = new LinkedHashSet<Path>();

	/**
	 * Holds script-defined predefined configurations and, in UI mode, user, implicit and "New
	 * configuration from build variants ..." entries, all keyed by name.
	 */
	final Map<String, PredefConfig>			configs = new LinkedHashMap<String, PredefConfig>();
	String									defaultConfigName = null;

	/**
	 * Keeps the "<eval>" placeholders until evaluateScript stores the real path and file name used
	 * in messages.
	 */
	String									scriptPathString = "<eval>"; //$NON-NLS-1$
	String									scriptFileName = "<eval>"; //$NON-NLS-1$
	ScriptEngine							engine;	
	Object									initFunction = null;
	
	/**
	 * Base for resolving relative utility and variant script paths; evaluateScript replaces it
	 * with the evaluated file's parent folder.
	 */
	public Path								buildVariantsFolder;
	
	final List<EvalError>					messages = new ArrayList<EvalError>();
	/**
	 * Starts at 1, so isOk() is false on a new instance until clear() (called by initialize)
	 * resets it to 0.
	 */
	int										errorCount = 1;
	
	/**
	 * Set by evaluateScript before evaluation, so it stays true even when evaluation fails;
	 * clear() does not reset it.
	 */
	boolean                                 initialized = false; // original build variants file has been loaded
	
	/**
	 * Appended to by parseBuildConfig and emptied only by clear(), so repeated parses accumulate
	 * scripts.
	 */
	final List<IBuildVariant.BuildVariantScript>	enabledScripts = new ArrayList<IBuildVariant.BuildVariantScript>();
	
	/**
	 * Null outside UI mode; the UI-only methods throw UnsupportedOperationException while it is
	 * null.
	 */
	BuildVariantsUIInfo						uiInfo = null;

	final BVScriptHelper helper = new BVScriptHelper(this); 
	
	static final String strNULL = "null"; //$NON-NLS-1$
	/**
	 * File name the engine reports for frames of evaluated script code; used to find the script
	 * position in Java stack traces.
	 */
	static final String EVAL = "<eval>"; //$NON-NLS-1$
	
	public BuildVariants() {
		this.buildVariantsFolder = TCJSFacade.getCWD();
	}
	
	public BuildVariants(Path cwd) {
		this.buildVariantsFolder = cwd;
	}
	
	/**
	 * Called from the script as BVF.add(...). A null element only logs a warning, and a non-Map
	 * element logs an error; both let the loop go on. A duplicate name logs an error and returns,
	 * so objects after it in the same call are not added.
	 */
	@Override
	public void add(Object... objects) {
		// Configurations are parsed against the variants known at that moment, so a variant added
		// afterwards would be absent from them; the error is recorded but adding continues.
		if (!this.configs.isEmpty())
			formatError("All build variants must be added before calling TCF.addPredefConfigs()"); //$NON-NLS-1$

		for (Object object : objects) {
			if (object == null) {
				formatWarning("NULL object is passed to BVF.add(%s);", helper.objectsToString(objects)); //$NON-NLS-1$
				continue;
			}

			if (!(object instanceof Map)) {
				formatError("Object of wrong type %s passed to BVF.add(...) : %s", object.getClass().getName(), helper.objectToString(object)); //$NON-NLS-1$
			}
			else {
				IBuildVariant buildVariant = new BuildVariant(this, (Map<String,Object>)object);
				String bvName = buildVariant.getName();
				
				if (this.variants.containsKey(bvName)) {
					formatError("Duplicate name '%s' for build variant",bvName); //$NON-NLS-1$
					return;
				}
					
				this.variants.put(bvName, buildVariant);
			}
		}
	}
	
	/**
	 * A relative script path is resolved against buildVariantsFolder, which is the evaluated
	 * file's folder. Missing files log an error and are not added; a null element is skipped
	 * without a message.
	 */
	@Override
	public void addCommonUtils(Map<String, Object> ... objects) {
		for (Map<String,Object> object : objects) {
			if (object != null) {
				helper.checkFields(object, BVScriptHelper.commonUtilsFields);

				Path script = helper.getScriptPath(object);
				
				if (script == null) {
					helper.formatWarning("Script with common utils is not specified for %s", helper.mapToString(object)); //$NON-NLS-1$
				} else {
					if (!script.isAbsolute())
						script = this.buildVariantsFolder.resolve(script).normalize();
					// Forward slashes are used only in messages; the stored path keeps platform
					// separators.
					String pathForwardSlashes = script.toString().replace("\\", "/");  //$NON-NLS-1$//$NON-NLS-2$					
					if (!Files.exists(script))
						helper.formatError("Script with common utils does not exist: %s", pathForwardSlashes); //$NON-NLS-1$
					else {
						this.utils.add(script);
						helper.formatInfo("Using the following script with common utils: %s", pathForwardSlashes); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Each config string is parsed against the variants defined so far, starting from their
	 * defaults. The name check comes after parsing, so a string with errors is reported and
	 * skipped even when its name is also a duplicate. The first configuration with a given name
	 * wins.
	 */
	@Override
	public void addPredefConfigs(Map<String, Object> ... objects) {
		for (Map<String,Object> object : objects) {
			if (object != null) {
				helper.checkFields(object, BVScriptHelper.configFields);

				String configName = helper.getName(object); // name = configName

				if (configName == null) {
					this.formatError("Name must be specified for predefined build configuration %s", helper.mapToString(object)); //$NON-NLS-1$
					continue;
				}

				String buildConfig = helper.getConfig(object);

				if (buildConfig == null) {
					this.formatError("Config string must be specified for predefined build configuration %s", helper.mapToString(object)); //$NON-NLS-1$
					continue;
				}

				// Starts from default values, so variants left out of the config string keep their
				// defaults in the stored configuration.
				Map<String,String> enabledVariants = newEnabledVariants();

				List<EvalError> errors = this.parse(buildConfig, "predefined", enabledVariants); //$NON-NLS-1$

				if (errors.isEmpty()) {
					if (this.configs.containsKey(configName)) {
						this.formatError("Predefined build configuration with name '%s' has already been added", configName); //$NON-NLS-1$
						continue;
					}

					this.configs.put(configName, new PredefConfig(configName, enabledVariants, helper.getDescription(object)));
				} else {
					// Each parse error goes through addMessage, so every one raises errorCount and
					// makes isOk() false.
					errors.forEach(error -> addMessage(error));
				}
			}
		}
	}

	@Override
	public void setDefaultConfig(Object config) {
		// Only the name is stored; evaluateScript checks after initBuildVariants that a
		// configuration with this name exists.
		defaultConfigName = helper.getName(config);
	}

	@Override
	public void validate(Map<String, Object> ... objects) {		
		// Each object is built as a BuildVariant and discarded, so it never enters variants; it is
		// built only for the checks its construction performs.
		for (Map<String,Object> object : objects)
			if (object != null) {
				// build variant validation
				new BuildVariant(this, object);
			}
	}

	/**
	 * Resets everything loaded from a file, including the engine and messages, and sets errorCount
	 * to 0. uiInfo.clear() empties only cfg2name, so activeConfigs and the initialized flag
	 * survive.
	 */
	protected void clear() {
		this.variants.clear();
		this.utils.clear();
		this.configs.clear();
		this.defaultConfigName = null;

		if (this.uiInfo != null)
			this.uiInfo.clear();
		
		this.engine = null;
		this.enabledScripts.clear();
		
		this.messages.clear();
		this.errorCount = 0;
	}

	/**
	 * Drops only what the script registered; the engine, messages, error count and enabled scripts
	 * are kept.
	 */
	protected void clearVariants() {
		this.variants.clear();
		this.utils.clear();
		this.configs.clear();
		this.defaultConfigName = null;
	}
	
	/**
	 * Returns null after logging when no engine is available. Putting "BVF" in engine scope is
	 * what lets script calls like BVF.add(...) reach this object; each registered descriptor can
	 * then add its own bindings.
	 */
	protected ScriptEngine configureEngine() {
		ScriptEngine engine = JSEngineFactory.getInstance().createJSEngine();
		
		if (engine == null) {
			formatError("Failed to get nashorn JavaScript engine: javax.script.ScriptEngineManager.getEngineByName(\"nashorn\") returned NULL"); //$NON-NLS-1$
			formatInfo("Please, check your installation: java.version = %s, java.home = %s, java.vendor = %s", System.getProperty("java.version"), System.getProperty("java.home"), System.getProperty("java.vendor")); //$NON-NLS-1$
			formatInfo("Java version should be 1.8.0_144 or higher"); //$NON-NLS-1$
			return null; // fail
		}
		
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		bindings.put("BVF", this); //$NON-NLS-1$
		
		TCJSFacade.getDescriptors().forEach(descr-> descr.contributeBindings(bindings));
		
		return engine;
	}

	@Override
	public void initialize(String scriptPathString, IJSTransformConfiguration tc) {
		// clear() runs before the path checks, so an invalid or missing path leaves a single error
		// and isOk() false.
		clear();
		
		this.scriptPathString = scriptPathString;

		Path scriptPath;
		
		try {
			scriptPath = Paths.get(scriptPathString);
		} catch (InvalidPathException e) {
			formatError("Build variants file path is invalid: %s", e.getLocalizedMessage()); //$NON-NLS-1$
			return;
		}
		
		if (!Files.exists(scriptPath)) {
			formatError("Build variants file '%s' does not exist", scriptPathString); //$NON-NLS-1$
			return;
		}
		
		evaluateScript(scriptPath, tc);
	}
	
	@Override
	public void initialize(Path scriptPath, IJSTransformConfiguration tc) {
		// A null path returns before clear(), leaving any earlier loaded state untouched.
		if (scriptPath == null) // no script specified
			return;
		
		clear();
		
		evaluateScript(scriptPath, tc);
	}
	
	/**
	 * The order matters. Path fields are set first so messages and relative script paths use this
	 * file. Top-level eval defines the script's functions. initBuildVariants then registers
	 * variants and configurations. The default name is checked last, and uiInfo is initialized
	 * last because it reads the finished configs and variants.
	 */
	public void evaluateScript(Path scriptPath, IJSTransformConfiguration tc) {
		scriptPathString = scriptPath.toString().replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		scriptFileName = scriptPath.getFileName().toString();
		buildVariantsFolder = scriptPath.getParent();
		
		initialized = true;
		
		formatInfo("Evaluating build variants file %s", scriptPathString); //$NON-NLS-1$
		
		try {
			PathStreamAccessor accessor = new PathStreamAccessor(scriptPathString, scriptPath);
			// The file text goes through TCJSFacade.preprocess before evaluation, so the engine
			// sees the preprocessed text rather than the raw file.
			String script = TCJSFacade.preprocess(accessor.openStream());
			
			this.engine = configureEngine();
			
			if (this.engine == null) {
				formatError("Failed to configure JavaScript engine for '%s' evaluation", scriptPathString); //$NON-NLS-1$
				return;
			}

			engine.eval(script);
			
		} catch (ScriptException e) {
			addMessage(new EvalError(e, scriptPathString));
		} catch (IOException e) {
			addMessage(new EvalError(e));
		}
		
		// Fails on any error logged since clear(), including engine setup failures and script
		// exceptions caught above.
		if (!isOk()) {
			formatError("Failed to evaluate build variants from %s", scriptPathString); //$NON-NLS-1$
			return;
		}

		// Only a non-null global named initBuildVariants is required, so "var initBuildVariants =
		// myInit;" also passes, as the hint messages below show.
		if (isFunctionDeclared("initBuildVariants")) { //$NON-NLS-1$
			initBuildVariants(tc);

			if (!isOk()) {
				formatError("Failed to initialize build variants with '%s' function", "initBuildVariants"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}

			// Without a default, the UI's "New configuration from build variants ..." entry
			// becomes the default name.
			if (defaultConfigName == null)
				defaultConfigName = "New configuration from build variants ..."; //$NON-NLS-1$
			else if (!configs.containsKey(defaultConfigName))
				formatError("Configuration '%s' specified as default is not defined", defaultConfigName); //$NON-NLS-1$
			
			if (uiInfo != null) // UI mode
				uiInfo.initialize();
			return;
		}

		formatError("function %s(tc) must be declared in global scope in %s", "initBuildVariants", scriptPathString); //$NON-NLS-1$ //$NON-NLS-2$
		formatInfo("For example:"); //$NON-NLS-1$
		formatInfo("function %s(tc) { BVF.add(...); BVF.addPredefConfigs(...); BVF.setDefaultConfig(configName); }", "initBuildVariants"); //$NON-NLS-1$ //$NON-NLS-2$
		formatInfo("  OR  "); //$NON-NLS-1$
		formatInfo("function myInit(tc) { ... }"); //$NON-NLS-1$
		formatInfo("var %s = myInit;", "initBuildVariants"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Anything the top-level eval added through BVF is reported and then discarded by
	 * clearVariants, so only additions made inside initBuildVariants(tc) count.
	 */
	protected void initBuildVariants(Map<Object, Object> tc) {
		if (!variants.isEmpty()) {
			formatWarning("Build variants added in global scope are ignored: %s", variants.keySet().toString()); //$NON-NLS-1$
			formatWarning("Use BVF.add(...) only inside function %s(tc) { ... }", "initBuildVariants"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (!configs.isEmpty()) 
			formatWarning("Predefined configurations added to BVF in global scope are ignored: %s", configs.keySet().toString()); //$NON-NLS-1$
		
		if (!utils.isEmpty()) 
			formatWarning("Scripts with common utils added to BVF in global scope are ignored: %s", utils.toString()); //$NON-NLS-1$
		
		clearVariants();
		
		formatInfo("Invoking function %s(tc)", "initBuildVariants"); //$NON-NLS-1$ //$NON-NLS-2$

		if (tc == null) {
			formatError("tc == NULL passed to %s function call", "initBuildVariants"); //$NON-NLS-1$ //$NON-NLS-2$
			return;	
		}
		
		try {
			Invocable inv = (Invocable) engine;
			inv.invokeFunction("initBuildVariants", tc); //$NON-NLS-1$
		} catch (NoSuchMethodException e) {
			addMessage(new EvalError(e));
		} catch (ScriptException e) {
			addMessage(new EvalError(e, scriptPathString));
		} catch (Throwable e) {
			StackTraceElement[] stackTrace = e.getStackTrace();
			
			formatError("%s occured while evaluating %s function", e.toString(), "initBuildVariants"); //$NON-NLS-1$ //$NON-NLS-2$
			
			for (StackTraceElement stackTraceElement : stackTrace) {
				if (EVAL.equals(stackTraceElement.getFileName())) {
					formatInfo("\tat %s(%s:%d)", "initBuildVariants", scriptFileName, stackTraceElement.getLineNumber()); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
				formatInfo("\tat %s", stackTraceElement.toString().replace(BuildVariants.class.getName(), "BVF")); //$NON-NLS-1$//$NON-NLS-2$
			}
		}
	}

	/**
	 * Creates Map<String,String> with variant names as keys and their default values as
	 * values setting only the variants with more than one value to default.
	 * 
	 * @return new <variant name> -> <null|value> mapping 
	 */
	protected Map<String,String> newEnabledVariants() {
		// Example: variant "OS" with scripts for "win" and "linux" and default "linux" maps to
		// "OS"->"linux", while "DEBUG" with one script maps to "DEBUG"->null, so single-valued
		// variants are off unless named.
		Map<String,String> enabledVariants = new LinkedHashMap<String,String>();
		
		variants.values().forEach(variant -> {
			if (variant.getAllScripts().size() > 1)
				enabledVariants.put(variant.getName(), variant.getDefaultValue()); // set only the variants with more than one value to default
			else // do not set the default value for variants with only one value
				enabledVariants.put(variant.getName(), null);
		});
		
		return enabledVariants;
	}

	@Override
	public void parseBuildConfig(String config) {

		// Parsing starts from the defaults, so multi-valued variants enable their default script
		// even when the string does not name them.
		Map<String, String> enabledVariants = newEnabledVariants();

		List<EvalError> errors = this.parse(config, "specified", enabledVariants); //$NON-NLS-1$

		// Scripts are enabled only when the whole string parsed without errors. A null value means
		// the variant is off, and only non-null entries are looked up.
		if (errors.isEmpty()) {
			// Store active scripts
			enabledVariants.forEach((name, value) -> {
				if (value != null) { // not null if defined
					IBuildVariant.BuildVariantScript script = variants.get(name).getScript(value);
					// Message text: "DEBUG" when the value equals the name, else "OS = win".
					String setting = name.equals(value) ? name : name + " = " + value; //$NON-NLS-1$
					// A script whose file is missing is logged by checkScript and left out, while
					// the other variants are still enabled.
					if (checkScript(script, setting))
						enabledScripts.add(script);
				}
			});
		} else {
			errors.forEach(error -> addMessage(error));
		}
	}

	/**
	 * Parse build configuration string and put parsed values to map as parameter.
	 * Returns the list errors.
	 * 
	 * @param config
	 * @param configDescription used in error messages
	 * @param enabledVariants Map<String,String> variant name -> value, shown in UI or 'null'
	 * @return list of parse errors, empty if none
	 */
	protected List<EvalError> parse(String config, String configDescription, Map<String,String> enabledVariants) {

		// Trace for "OS = win; DEBUG; ;": "OS = win" has '=' at index 3, giving name "OS" and
		// value "win". "DEBUG" has no '=', so the value is also "DEBUG". The blank piece is
		// skipped. Bad settings are collected and skipped while valid ones still go into the map,
		// so callers must check the returned list before using it. A later setting for the same
		// name overwrites an earlier one.
		List<EvalError> errors = new ArrayList<EvalError>();
		
		// A null or blank string yields no errors and leaves the map at its defaults.
		if (config == null
				|| config.trim().isEmpty()) // nothing to parse
			return errors;
		
		try (Scanner scanner = new Scanner(config)) {
			scanner.useDelimiter(";"); //$NON-NLS-1$

			while (scanner.hasNext()) {
				String setting = scanner.next().trim();

				if (setting.length() > 0) {
					
					String name, value;
					
					int equalsPos = setting.indexOf('=');
					
					// A leading '=' (index 0) is not treated as a separator, so "=x" becomes a
					// name "=x" and is reported as undefined.
					if (equalsPos > 0) {
						name = setting.substring(0, equalsPos).trim();
						value = setting.substring(equalsPos + 1).trim();
					} else {
						name = setting.trim();
						value = name; // without '=' the value is the name itself
					}

					IBuildVariant variant = variants.get(name);

					if (variant == null) {

						String text = String.format("Build variant '%s' referenced from %s build configuration is not defined", name, configDescription); //$NON-NLS-1$
						
						errors.add(new EvalError(text));
						continue;
					}

					IBuildVariant.BuildVariantScript script = variant.getScript(value);

					if (script == null) { 
						String text = String.format("Build variant '%s' does not have value '%s'", name, value); //$NON-NLS-1$
						errors.add(new EvalError(text));
						continue;
					}
					
					enabledVariants.put(name, value);
				}
			}
		}

		return errors;
	}

	/**
	 * Rewrites a relative script path in place to an absolute, normalized one under
	 * buildVariantsFolder, so later readers of the enabled script see the resolved path. A null
	 * script path counts as valid.
	 */
	protected boolean checkScript(IBuildVariant.BuildVariantScript bvScript, String variant) {
		boolean status = true;
		if (bvScript.script != null) {
			if (!bvScript.script.isAbsolute())
				bvScript.script = this.buildVariantsFolder.resolve(bvScript.script).normalize();
				
			if (!Files.exists(bvScript.script)) {
				formatError("Script specified for variant '%s' does not exist: %s", variant, bvScript.script.toString()); //$NON-NLS-1$
				status = false;
			}
		}
		return status;
	}
	
	@Override
	public List<EvalError> grabMessages() {
		// Copies and then empties the list; errorCount is not reset, so isOk() stays false after
		// errors are drained.
		List<EvalError> currentMessages = new ArrayList<EvalError>(messages);
		messages.clear();
		return currentMessages;
	}
	
	@Override
	public List<EvalError> getMessages() {
		// Returns a read-only view of the live list, so it shows messages added later.
		return Collections.unmodifiableList(messages);
	}
	
	@Override
	public boolean isOk() {
		if (errorCount == 0)
			return true;
	
		return false;
	}

	@Override
	public Map<String, IBuildVariant> getDefinedVariants() {
		return Collections.unmodifiableMap(variants);
	}

	@Override
	public List<IBuildVariant.BuildVariantScript> getEnabledScripts() {
		return Collections.unmodifiableList(enabledScripts);
	}
	
	@Override
	public Set<Path> getUtilityScripts() {
		return Collections.unmodifiableSet(utils);
	}

	@Override
	public void addMessage(EvalError mess) {
		messages.add(mess);
		// Only ERROR messages are counted; info and warnings never affect isOk().
		if (mess.kind == EvalError.Kind.ERROR)
			errorCount++;
	}
	
	@Override
	public String getScriptPathString() {
		return scriptPathString;
	}

	@Override
	public String getBuildVariantsFolder() {
		return buildVariantsFolder.toString();
	}
	
	protected String getTextWithPosition(String text) {
		for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
			if (EVAL.equals(stackTraceElement.getFileName())) {
				text = String.format("%s\tat %s(%s:%d)", text, stackTraceElement.getMethodName(), scriptFileName, stackTraceElement.getLineNumber()); //$NON-NLS-1$
				break;
			}
		}
		return text;
	}
	
	@Override
	public void formatInfo(String format, Object... args) {
		// A null format becomes "null". Without args the format is used as is, so a '%' in it is
		// not interpreted. Info messages carry no script position.
		String text = ( format == null ? strNULL : args.length > 0 ? String.format(format, args) : format ); //$NON-NLS-1$
		EvalError info = new EvalError(text);
		info.kind = EvalError.Kind.INFO;
		addMessage(info);
	}
	
	@Override
	public void formatError(String format, Object... args) {
		String text = ( format == null ? strNULL : args.length > 0 ? String.format(format, args) : format ); //$NON-NLS-1$
		addMessage(new EvalError(getTextWithPosition(text)));
	}

	@Override
	public void formatWarning(String format, Object... args) {
		String text = ( format == null ? strNULL : args.length > 0 ? String.format(format, args) : format ); //$NON-NLS-1$
		EvalError warning = new EvalError(getTextWithPosition(text));
		warning.kind = EvalError.Kind.WARNING;
		addMessage(warning);
	}

	/**
	 * API call from UI: invokes the script's predefConfigs(tc) function and returns
	 * the configuration strings of the predefined configurations it names.
	 * 
	 * @param tc 
	 * @return set of build configuration strings
	 */
	@Override
	public Set<String> getPredefConfigs(Map<Object, Object> tc) {
		// Calls the script's predefConfigs(tc) and reads the values of the returned map. Each
		// value must resolve to the name of an already added configuration, whose config string is
		// collected. A non-map result yields an empty set. Script and missing-function exceptions
		// are logged rather than thrown.
		Set<String> configSet = new LinkedHashSet<String>();

		try {
			Invocable inv = (Invocable) engine;
			Object result = inv.invokeFunction("predefConfigs", tc); //$NON-NLS-1$

			if (result instanceof Map<?, ?>) {

				for (Object obj : ((Map<?, ?>) result).values()) {
					String configName = helper.getName(obj); 
					if (configName != null) {
						PredefConfig config = configs.get(configName);
						if (config == null) // referenced configuration must have been added already
							formatError("Predefined build configuration '%s' is not defined", obj); //$NON-NLS-1$
						else
							configSet.add(IBuildVariants.getBuildConfiguration(config.enabledVariants));
					}
					else {
						formatError("Wrong type of value returned by BVF.%s: %s", "predefConfigs", obj); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		} catch (NoSuchMethodException e) {
			addMessage(new EvalError(e));
		} catch (ScriptException e) {
			addMessage(new EvalError(e));
		}
		return configSet;
	}
		
	@Override
	public Collection<PredefConfig> getPredefConfigs() {
		return Collections.unmodifiableCollection(configs.values());		
	}
	
	@Override
	public boolean isFunctionDeclared(String name) {
		// Any non-null global with that name counts, whether or not it is a function.
		if (engine != null && engine.get(name) != null)
			return true;
		
		return false;
	}

	@Override
	public PredefConfig getConfig(String configName) {
		if (configName == null)
			return null;
		
		// Implicit names carry their own string: "[ OS=win ]" is parsed to "OS=win" over defaults.
		// Parse errors are dropped, and the result is not added to configs.
		if (isImplicitName(configName)) {
			Map<String,String> enabledVariants = newEnabledVariants();
			parse(getConfigStringFromImplicitName(configName), "active", enabledVariants); //$NON-NLS-1$
			return new ImplicitConfig("New configuration from build variants ...", enabledVariants, "Active implicit build configuration"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return configs.get(configName);
	}
	
	@Override
	public PredefConfig getDefaultConfig() {
		// Returns null when the default name has no entry; the "New configuration from build
		// variants ..." entry exists only after uiInfo.initialize.
		return configs.get(defaultConfigName);
	}
	
	@Override
	public String grabMessagesToString() {
		StringBuilder sb = new StringBuilder();
		
		// Drains messages; each one becomes a "timestamp : KIND : message" line.
		grabMessages(). forEach(err->{
			sb.append(err.timestamp);
			sb.append(" : "); //$NON-NLS-1$
			sb.append(err.kind.toString());
			sb.append(" : "); //$NON-NLS-1$
			sb.append(err.message);
			sb.append('\n');
		});
		
		return sb.toString();
	}
	
	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * UI-only part - working with workspace files
	 */
	class BuildVariantsUIInfo {
		/**
		 * wsStatusFile_active and activeConfigs hold workspace path -> configuration name;
		 * wsStatusFile_userConfigs holds user configuration name -> config string. cfg2name maps
		 * config strings back to names, giving one name per string.
		 */
		public final Path wsStatusFile_active, wsStatusFile_userConfigs;
		final Map<String,String> cfg2name = new LinkedHashMap<String,String>(); 
		final Map<String,String> activeConfigs = new LinkedHashMap<String,String>();
		
		BuildVariantsUIInfo(String tmpDataFolder) {
			wsStatusFile_active = Paths.get(tmpDataFolder,".buildvariants.active"); //$NON-NLS-1$
			wsStatusFile_userConfigs = Paths.get(tmpDataFolder,".buildvariants.userConfigs"); //$NON-NLS-1$
		}

		/**
		 * Registers each script configuration's string. A repeated string logs an error and keeps
		 * the first name. readStatus then adds saved user and active entries, and the entry with
		 * every variant's default is added last, single-valued variants included, unlike
		 * newEnabledVariants.
		 */
		void initialize() {
			for (PredefConfig config : configs.values()) {
				String configString = IBuildVariants.getBuildConfiguration(config.enabledVariants);
				String definedName = cfg2name.get(configString);
						
				if (definedName == null)
					cfg2name.put(configString, config.pcName);
				else
					formatError("Build configuration '%s' has already been added under name '%s'", config.pcName, definedName); //$NON-NLS-1$
			}

			readStatus();
			
			Map<String,String> enabledVariantsByDefault = new LinkedHashMap<String,String>();
			
			variants.forEach((bvName,buildVariant)-> {
				enabledVariantsByDefault.put(bvName, buildVariant.getDefaultValue());
			});
			
			configs.put("New configuration from build variants ...",  //$NON-NLS-1$
					new PredefConfig("New configuration from build variants ...", enabledVariantsByDefault, null)); //$NON-NLS-1$
		}
		
		/**
		 * Splits each line at the first '=', so config names containing '=' such as "[ OS=win ]"
		 * survive. Lines with no key are skipped and read failures are ignored. Unlike readStatus,
		 * names are not checked against configs.
		 */
		void initializeActiveConfigs() {
			if (Files.exists(wsStatusFile_active)) {
				activeConfigs.clear();
				
				try(BufferedReader br = new BufferedReader(new FileReader(wsStatusFile_active.toString()))) {
					for (String line; (line = br.readLine()) != null; ) {
						int index = line.indexOf("="); //$NON-NLS-1$
						
						if (index < 1)
							continue;
						
						String tcFileName = line.substring(0, index);
						String configName = line.substring(index + 1);

						activeConfigs.put(tcFileName, configName);
					}
				} catch (Throwable e) {}
			}
		}
		
		void clear() {
			cfg2name.clear();
		}
	}
	
	@Override
	public void initUIMode(String metadataFolder) {
		
		// Created only on the first call; later calls with another folder keep the original files.
		if (uiInfo == null)
			uiInfo = new BuildVariantsUIInfo(metadataFolder);
	}
	
	@Override
	public void initializeActiveConfigs() {
		if (uiInfo == null)
			throw new UnsupportedOperationException();
		uiInfo.initializeActiveConfigs();
	}
	
	@Override
	public String getConfigName(String configString) {
		if (uiInfo != null)
			return uiInfo.cfg2name.get(configString);
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getActiveBuildConfig(String tcFullPathInWorkspace) {
		if (uiInfo != null)
			return uiInfo.activeConfigs.get(tcFullPathInWorkspace);
		
		throw new UnsupportedOperationException();
	}

	@Override
	public String getConfigString(String configName) {
		// Named configurations return their generated string. Otherwise an implicit name is
		// stripped of its brackets, and any other unknown name gives null.
		PredefConfig config = configs.get(configName);
		if (config != null)
			return IBuildVariants.getBuildConfiguration(config.enabledVariants);
		
		return getConfigStringFromImplicitName(configName);
	}
	
	@Override
	public void saveActiveBuildConfig(String tcFullPathInWorkspace, Map<String, String> enabledVariants) {
		if (uiInfo != null) {
			// An unseen config string gets the implicit name "[ string ]" and an ImplicitConfig
			// entry, so every active file points at a name in configs before the status files are
			// rewritten.
			String configString = IBuildVariants.getBuildConfiguration(enabledVariants);

			String name = uiInfo.cfg2name.get(configString);
			
			if (name == null) {
				name = makeImplicitName(configString);
				uiInfo.cfg2name.put(configString, name);
				configs.put(name, new ImplicitConfig(name, enabledVariants, "Implicit build configuration")); //$NON-NLS-1$
			}

			uiInfo.activeConfigs.put(tcFullPathInWorkspace, name);
			saveStatus();
		} else
			throw new UnsupportedOperationException();
	}
	
	@Override
	public String[] getPredefConfigNamesArray() {
		// Names follow configs insertion order.
		return configs.keySet().toArray(new String[configs.size()]);
	}
	
	protected String makeImplicitName(String configString) {
		// "OS=win" becomes "[ OS=win ]"; getConfigStringFromImplicitName reverses this by removing
		// one character at each end and trimming.
		return "[ " + configString + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected boolean isImplicitName(String configName) {
		if (configName.startsWith("[") && configName.endsWith("]")) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		return false;
	}
	
	protected String getConfigStringFromImplicitName(String configName) {
		if (configName.startsWith("[") && configName.endsWith("]")) //$NON-NLS-1$ //$NON-NLS-2$
			return configName.substring(1, configName.length()-1).trim();
		return null;
	}
	
	@Override
	public void newUserDefinedNamedConfig(String newName, String configString, Map<String, String> enabledVariants) {
		if (uiInfo != null) {
			configs.put(newName, new UserConfig(newName, enabledVariants, "User-defined named build configuration")); //$NON-NLS-1$
			
			// Map.put returns the name previously bound to this string. That configuration is
			// removed and files that used it are pointed at the new name.
			String previousName = uiInfo.cfg2name.put(configString, newName);
			if (previousName != null) { // rule is to replace the previous configuration by the new user one with the same config
				// remove previous configuration
				configs.remove(previousName);
				// change the name of the configuration in active configs
				uiInfo.activeConfigs.forEach((tcFile, configName) -> {
					if (configName.equals(previousName)) {
						uiInfo.activeConfigs.put(tcFile, newName);
					}
				});
			}
			
			saveStatus();
		} else
			throw new UnsupportedOperationException();
	}
	
	@Override
	public void renameUserDefinedNamedConfig(String oldName, String configString, String newName) {
		if (uiInfo != null) {
			// Remove-then-put moves the configuration to the end of configs order; the
			// PredefConfig object itself is renamed.
			PredefConfig config = configs.remove(oldName);
			config.pcName = newName; // renamed and updated
			
			configs.put(newName, config);
			
			uiInfo.cfg2name.put(configString, newName);
			
			uiInfo.activeConfigs.forEach((tcFile,configName)->{
				if (configName.equals(oldName)) {
					uiInfo.activeConfigs.put(tcFile, newName);
				}
			});
			
			saveStatus();
		} else
			throw new UnsupportedOperationException();
	}

	@Override
	public void removeUserDefinedNamedConfig(String removedName, String configString, Map<String, String> enabledVariants) {
		if (uiInfo != null) {
			configs.remove(removedName);
			uiInfo.cfg2name.remove(configString);
			
			// Files that used the removed name fall back to the implicit name of the same string,
			// so they keep their variant values; that name is resolved again through
			// isImplicitName when loaded.
			String newImplicitName = makeImplicitName(configString);
			
			uiInfo.activeConfigs.forEach((tcFile,configName)->{
				if (configName.equals(removedName)) {
					uiInfo.activeConfigs.put(tcFile, newImplicitName);
				}
			});
			
			saveStatus();
		} else
			throw new UnsupportedOperationException();
	}

	/**
	 * User configurations are read before active entries, because an active name is kept only if
	 * it is in configs or parses as an implicit name. Entries whose strings no longer parse, for
	 * example after a variant was removed, are not loaded, and the next saveStatus rewrites the
	 * files without them. Read failures are ignored.
	 */
	protected void readStatus() {
		if (uiInfo == null)
			throw new UnsupportedOperationException();

		Set<String> outdated = new LinkedHashSet<String>();
		
		if (Files.exists(uiInfo.wsStatusFile_userConfigs)) {
			
			try(BufferedReader br = new BufferedReader(new FileReader(uiInfo.wsStatusFile_userConfigs.toString()))) {
				for (String line; (line = br.readLine()) != null; ) {
					int index = line.indexOf("="); //$NON-NLS-1$
					
					if (index < 1)
						continue;
					
					String configName = line.substring(0, index);
					String configString = line.substring(index + 1);
					
					Map<String, String> enabledVariants = newEnabledVariants();
					List<EvalError> errors = parse(configString, "predefined", enabledVariants); //$NON-NLS-1$
					
					if (errors.isEmpty()) {
						configs.put(configName, new UserConfig(configName, enabledVariants, "User-defined named build configuration")); //$NON-NLS-1$
						uiInfo.cfg2name.put(IBuildVariants.getBuildConfiguration(enabledVariants), configName);
					}
					else
						outdated.add(configName);
				}
			} catch (Throwable e) { // no such file or something, the file is created at the first customization
			}
		}

		if (Files.exists(uiInfo.wsStatusFile_active)) {
			uiInfo.activeConfigs.clear();
			
			try(BufferedReader br = new BufferedReader(new FileReader(uiInfo.wsStatusFile_active.toString()))) {
				for (String line; (line = br.readLine()) != null; ) {
					int index = line.indexOf("="); //$NON-NLS-1$
					
					if (index < 1)
						continue;
					
					String tcFileName = line.substring(0, index);
					String configName = line.substring(index + 1);

					if (configs.containsKey(configName))
						uiInfo.activeConfigs.put(tcFileName, configName);
					else {
						if (isImplicitName(configName)) {
							String configString = getConfigStringFromImplicitName(configName);
							List<EvalError> errors = parse(configString, "active", newEnabledVariants()); //$NON-NLS-1$
							if (errors.isEmpty()) {
								uiInfo.activeConfigs.put(tcFileName, configName);
								uiInfo.cfg2name.put(configString, configName);
							}
							else
								outdated.add(configName);
						} else
							outdated.add(configName);
					}
				}
			} catch (Throwable e) { // no such file or something, the file is created at the first customization
			}
		}
	}

	/**
	 * The active file is written through Map.Entry toString, which gives the "key=value" form
	 * readStatus parses. Only UserConfig entries go to the user file, since script configurations
	 * come from the script and implicit names carry their own strings. Write failures are ignored.
	 */
	protected void saveStatus() {
		if (uiInfo == null)
			throw new UnsupportedOperationException();
		
		try (PrintWriter writer = new PrintWriter(uiInfo.wsStatusFile_active.toString())) {
			for (Map.Entry<String,String> entry : uiInfo.activeConfigs.entrySet())
				writer.println(entry);
		} catch (Throwable e) {
		}

		try (PrintWriter writer = new PrintWriter(uiInfo.wsStatusFile_userConfigs.toString())) {
			configs.values().
				stream().
				filter(config -> config instanceof UserConfig).
				forEach(config -> {writer.print(config.pcName); writer.print("="); writer.println(IBuildVariants.getBuildConfiguration(config.enabledVariants));}); //$NON-NLS-1$
		} catch (Throwable e) {
		}
	}

	@Override
	public boolean hasUserDefinedConfigs() {
		// True when configs holds a UserConfig, or any entry that is neither an ImplicitConfig nor
		// the "New configuration from build variants ..." entry, which includes configurations
		// added by the script.
		return configs.values().stream().anyMatch((config)-> {
			return config instanceof UserConfig || 
				!(config instanceof ImplicitConfig) &&
				(!config.pcName.equals("New configuration from build variants ..."));}); //$NON-NLS-1$
	}
}
