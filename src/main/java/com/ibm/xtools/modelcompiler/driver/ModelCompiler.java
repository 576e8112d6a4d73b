/*
 * Drives model compilation from the command line or as a server task: it parses options, reads
 * environment and options files, checks licensing, then loads models, runs the C++ generator and
 * optionally builds the generated code. The constructor parses options, sets up message export,
 * licensing and configuration. run() then expands the input paths and asks the state store whether
 * reloading is needed. It either loads models and generates code, or reuses recorded build
 * entries, and finally calls Builder for each build root. Fields such as loader, paths, generator
 * and resourceSet are filled during run and read by later steps, so loadModels must precede
 * generate and generate must precede updateChecksums. In server mode, outputs gather in taskResult
 * and are encoded by getTaskResult.
 */
package com.ibm.xtools.modelcompiler.driver;

import com.hcl.common.license.LicenseKeyChecker;
import com.hcl.common.license.LicenseStatus;
import com.hcl.common.license.ProductVersion;
import com.hcl.rtist.license.lib.internal.LicenseClient;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.hcl.xtools.modelcompiler.common.messages.IMessages;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.options.Option;
import com.hcl.xtools.modelcompiler.common.options.OptionManager;
import com.hcl.xtools.modelcompiler.common.options.OptionParser;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.DefaultFileSystem;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.IRTFileSystem;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IBindingsContributor;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSPreviewer;
import com.hcl.xtools.transform.tcjs.fschange.FSChangeUtils;
import com.hcl.xtools.transform.tcjs.fschange.FSChangeUtils.FileDigest;
import com.hcl.xtools.transform.tcjs.impl.EvalError;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore.TCFormat;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader.PathmapFileFormat;
import com.ibm.xtools.modelcompiler.core.storage.impl.RTResourceSet;
import com.ibm.xtools.modelcompiler.core.tc.impl.ArtTCConverter;
import com.ibm.xtools.modelcompiler.core.tc.impl.XML2JS;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.driver.impl.CPPGenFilter;
import com.ibm.xtools.modelcompiler.driver.impl.DriverMessageList;
import com.ibm.xtools.modelcompiler.driver.impl.Inspector;
import com.ibm.xtools.modelcompiler.driver.impl.ModelCompilerServer;
import com.ibm.xtools.modelcompiler.driver.impl.PathConverter;
import com.ibm.xtools.modelcompiler.driver.impl.RTRemoteFileSystem;
import com.ibm.xtools.modelcompiler.driver.impl.StateStore;
import com.ibm.xtools.modelcompiler.driver.impl.StateStore.BuildEntry;
import com.ibm.xtools.modelcompiler.driver.impl.TCJSMessageList;
import com.ibm.xtools.modelcompiler.driver.impl.TCWriter;
import com.ibm.xtools.modelcompiler.driver.impl.TCWriter.IStreamFactory;
import com.ibm.xtools.modelcompiler.driver.impl.TCWriter.Mode;
import com.ibm.xtools.modelcompiler.driver.make.Builder;
import com.ibm.xtools.modelcompiler.generator.cpp.CPPGeneratorFacade;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.MCRefactoringData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.script.Bindings;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * RT Model Compiler. The driver for model transformations and code generation.
 */
public final class ModelCompiler implements IBindingsContributor {

  /**
   * Feature name passed to the license client's check in initializeLicensing, after a license has
   * been obtained from the configured source.
   */
  public static final String HRTST_FLOATING_USER_FEATURE = "HRTST_Floating_User";
  public static final String HRTST_FLOATING_USER_VERSION = "1.0";
  /**
   * Banner logged as the first info message of every constructed instance, after option parsing.
   */
  static final String TITLE = "RT Model Compiler. (C) Copyright Example Corp. 2016, 2025. All Rights Reserved.";

	/**
	 * Invalid option(s) error. Thrown by {@link ModelCompiler} if the provided options are invalid.
	 */
	public static class InvalidOptions extends IllegalArgumentException {

    private static final long serialVersionUID = -2724793799085201556L;

		/**
		 * Carries only a generic text; the constructor and initializeLicensing throw this form
		 * after the real cause was already added to the message list, and both runModelCompiler
		 * and runModelCompilerTask skip adding InvalidOptions to the messages so the cause is not
		 * reported twice.
		 */
		public InvalidOptions() {
			this("Invalid option(s)");
		}

		public InvalidOptions(String message, Throwable cause) {
			super(message, cause);
		}

		public InvalidOptions(String s) {
			super(s);
		}

		public InvalidOptions(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * ALL produces makefiles and sources, MAKE only makefiles, SOURCE only sources; NONE produces
	 * neither, passes null for CDT project info, and makes run skip updateChecksums after a clean
	 * generation.
	 */
	enum GenerateMode {
    ALL, MAKE, SOURCE, NONE
  }

	// CHECKSTYLE OFF: ConstantName
  final Option help = new Option("help");
  /**
   * Also switched on by the system property mc.tracing in the constructor; its state enables
   * tracing on the message list.
   */
  final Option debugLog = new Option("debugLog");
  /**
   * When set, run stops right after models load without errors and reports exit code zero,
   * skipping generation and build.
   */
  final Option testLoad = new Option("testLoad", Option.OPT_ARG);
  /**
   * Only the value "strict" has an effect: configureLoader then puts 0 under the converter load
   * option, which the trace describes as disabling prerequisite configuration loading.
   */
  final Option tcLoad = new Option("tcLoad", Option.REQ_ARG);
  /**
   * In server mode its value is the task's "root" text file and goes to the loader's root map;
   * standalone, its values become the resolver roots, falling back to the current directory with a
   * warning.
   */
  final Option root = new Option("root", Option.REQ_ARG);
  /**
   * Path of a file that writeTiming appends one line to at the end of each run.
   */
  final Option timing = new Option("timing", Option.REQ_ARG);
  final Option licenseLocalServer = new Option("licenseServer", Option.REQ_ARG);
  final Option licenseBorrowInterval = new Option("licenseBorrowInterval", Option.REQ_ARG);
  final Option licenseKey = new Option("licenseKey", Option.REQ_ARG);
  /**
   * Path of an options file read by loadConfiguration through OptionManager into the same option
   * array and file set as the command line.
   */
  final Option optionsFile = new Option("optionsfile", Option.REQ_ARG);
  /**
   * Output location; relative values are resolved against the environment's current directory by
   * getOutputLocation.
   */
  final Option outputLocation = new Option("out", Option.REQ_ARG);
  /**
   * Standalone it names an environment file; in server mode it holds the environment text itself,
   * taken from the task.
   */
  final Option env = new Option("env", Option.REQ_ARG);
  /**
   * Optional value: when passed to the generator, a missing value becomes "all"; when set, run
   * also invokes Builder for each build root.
   */
  final Option build = new Option("build", Option.OPT_ARG);
  final Option generate = new Option("generate", Option.REQ_ARG);
  final Option generateForExport = new Option("generateForExport");
  /**
   * Together with genUnit, setting either one makes configureGenerator install a CPPGenFilter that
   * restricts generation.
   */
  final Option genSource = new Option("genSource", Option.REQ_ARG);
  final Option genUnit = new Option("genUnit", Option.REQ_ARG);
  final Option cwd = new Option("cwd", Option.REQ_ARG);
  /**
   * Value defaults to "full"; configureGenerator rejects it with an error when a pathmap is also
   * given.
   */
  final Option genModelRules = new Option("genModelRules", Option.OPT_ARG);
  /**
   * Value defaults to "js" when passed to the generator.
   */
  final Option genBuildInfoRules = new Option("genBuildInfoRules", Option.OPT_ARG);
  final Option genCDTProjectInfo = new Option("genCDTProjectInfo", Option.REQ_ARG);
  final Option genStdIncludePaths = new Option("genStdIncludePaths");
  /**
   * Value defaults to "TCs" when passed to the generator.
   */
  final Option list = new Option("list", Option.OPT_ARG);
  final Option inclusiveBatch = new Option("inclusiveBatch", Option.NO_ARGUMENT);
  final Option verbose = new Option("verbose", Option.REQ_ARG);
  final Option forceOverwrite = new Option("forceOverwrite", Option.NO_ARGUMENT);
  final Option dumpEnv = new Option("dumpEnv");
  final Option rteSharedLoc = new Option("rteSharedLoc", Option.REQ_ARG);
  final Option version = new Option("version");
  /**
   * "off" disables every validation and makes the message list ignore errors; any other value is
   * parsed as +rule or -rule tokens.
   */
  final Option validate = new Option("validate", Option.REQ_ARG);
  final Option exportArt = new Option("exportArt", Option.NO_ARGUMENT);
  /**
   * Message export location; see getMessagesExportLocation for how a relative path is resolved.
   */
  final Option exportMsg = new Option("exportMsg", Option.REQ_ARG);
  /**
   * Standalone, its value is passed as the map-info option; in server mode it also sends
   * gzip-compressed checksum info into the "checksums" task result.
   */
  final Option exportModelMapping = new Option("exportModelMapping", Option.REQ_ARG);
	final Option inspect = new Option("inspect", Option.REQ_ARG);
  /**
   * The value is parsed with Boolean.valueOf, so anything other than "true" (ignoring case),
   * including no value, turns console display of the log off.
   */
  final Option showMakeLog = new Option("showMakeLog", Option.OPT_ARG);
  final Option tcFormat = new Option("tcFormat", Option.OPT_ARG);
  /**
   * Makes run convert the input transformation configurations to JS format and return before any
   * model loading.
   */
  final Option xml2js = new Option("xml2js", Option.NO_ARGUMENT);
  final Option genInternalLicense = new Option("genInternalLicense");
	/**
	 * Build variant script; it takes effect only together with buildConfig, both when loading
	 * models and when configuring the generator.
	 */
	final Option buildVariants = new Option("buildVariants", Option.REQ_ARG);
  final Option buildConfig = new Option("buildConfig", Option.REQ_ARG);
  final Option syncMap = new Option("syncMap", Option.REQ_ARG);
	/**
	 * Its value selects a TCWriter mode; any mode other than OFF loads only transformation
	 * configurations and stops run before code generation.
	 */
	final Option genTCGraph = new Option("tcGraph", Option.REQ_ARG);
	final Option tcGraphOpts = new Option("tcGraphOpts", Option.REQ_ARG);
	/**
	 * Standalone-only pathmap file; in server mode configureLoader reads the pathmap from the
	 * task's binary files instead.
	 */
	final Option pathmap = new Option("pathmap", Option.REQ_ARG);
	final Option stateStore = new Option("stateStore", Option.REQ_ARG);
	/**
	 * Lets the build loop continue past a build root that returns a non-zero status.
	 */
	final Option keepBuilding = new Option("keepBuilding", Option.NO_ARGUMENT);
	/**
	 * Runs the generator's source organizing, forces generateMode to NONE, and writes the result
	 * to System.out or to the "organizedSources" task result.
	 */
	final Option organizeSources = new Option("organizeSources");
	/**
	 * Default C++ standard for the generator; "c++17" is used when this option is absent.
	 */
	final Option cplusplusCodeStd = new Option("codeStandard", Option.REQ_ARG);
	/**
	 * Only the value "clang-tidy", compared ignoring case, turns on the generator's clang-tidy
	 * compliance option.
	 */
	final Option codeCompliance = new Option("codeCompliance", Option.REQ_ARG);
	final Option autoComputeAbstractProperty = new Option("autoComputeAbstractProperty");
	/**
	 * Message rule settings applied in run after the defaults taken from the message constants, so
	 * they override those defaults.
	 */
	final Option ruleConfiguration = new Option("ruleConfiguration", Option.REQ_ARG);

	// CHECKSTYLE ON: ConstantName
  
  /**
   * Prints usage and exits with zero code.
   */
	public void usage() {
		// Ends the JVM with code zero right after printing, which is why the constructor only
		// calls it outside server mode.
		new Usage(this).usage();
		System.exit(0);
	}

	
	/**
	 * Looks only at the first argument and requires a non-empty array; the constructor checks
	 * args.length == 0 before calling it, and the short-circuit of || keeps an empty array from
	 * reaching here.
	 */
	private boolean isHelpArgument(String[] args) {
		if ("/?".equals(args[0]) || "/h".equals(args[0]) || "-h".equals(args[0]) || "-help".equals(args[0])) {
			return true;
		}
		return false;
	}

	final boolean serverMode;
	/**
	 * Id of the server task, or 0 without a task; getId returns it as text when this instance is
	 * registered as a bindings contributor.
	 */
	final long modelCompilerId;
  /**
   * Server-only results keyed by name; values are ByteArrayOutputStream or byte[], and
   * getTaskResult drops any other type.
   */
  final Map<String, Object> taskResult = new ConcurrentHashMap<>();
	/**
	 * Only options listed here are recognized by OptionParser and OptionManager.load; an Option
	 * field missing from this array can never be set from the command line or an options file.
	 */
	final Option[] options = { buildVariants,
														 buildConfig,
														 forceOverwrite,
														 verbose,
														 inclusiveBatch,
														 generate,
														 generateForExport,
														 genModelRules,
														 genBuildInfoRules,
														 genCDTProjectInfo,
														 genStdIncludePaths,
														 list,
														 cwd,
														 help,
														 debugLog,
														 testLoad,
														 root,
														 tcLoad,
														 timing,
														 licenseLocalServer,
														 licenseBorrowInterval,
														 licenseKey,
														 optionsFile,
														 organizeSources,
														 outputLocation,
														 env,
														 build,
														 genSource,
														 genUnit,
														 dumpEnv,
														 rteSharedLoc,
														 version,
														 validate,
														 exportArt,
														 exportMsg,
														 exportModelMapping,
														 inspect,
														 showMakeLog,
														 tcFormat,
														 xml2js,
														 genInternalLicense,
														 syncMap,
														 genTCGraph,
														 pathmap,
														 stateStore,
														 keepBuilding,
														 tcGraphOpts,
														 cplusplusCodeStd, 
														 codeCompliance,
														 autoComputeAbstractProperty,
														 ruleConfiguration
														};

	/**
	 * Holds variables, the current directory and derived RT variables; most relative paths in this
	 * class resolve against its current directory.
	 */
	final Env environment = new Env();
	final IRTFileSystem fileSystem;
	final DriverMessageList messages;

	/**
	 * The task to run.
	 */
	final ModelCompilerCall task;

	/**
	 * Constructs and initializes a Model Compiler instance
	 * 
	 * @param serverMode    {@code true}, if MC is running in server mode now.
	 * @param messageList   list of messages a client, calling {@link #run()}, will see. Not null.
	 * @param args          list of command line arguments. Not null.
	 * @param task          holds the arguments of the task to run as well as files we need to run
	 * @param fileSystem    file system abstraction to work with file system dependencies
	 * @throws InvalidOptions if the provided options are invalid
	 */
	public ModelCompiler(boolean serverMode, DriverMessageList messageList, String[] args, ModelCompilerCall task,
			          IRTFileSystem fileSystem) {

		// The environment gets the file system and message list before any option is parsed, so
		// variable replacement and path lookups during parsing and configuration report to this
		// instance's messages.
		this.task = task;
		this.messages = messageList;
		this.args = args;
		this.modelCompilerId = task != null ? task.getId() : 0;
		this.fileSystem = fileSystem;
		environment.setFileSystem(fileSystem);
		environment.setMessageList(messages);
		this.serverMode = serverMode;

		if (Boolean.getBoolean("mc.tracing")) {
      	debugLog.setValue("true");
    }
    // Class-level handler on StateStore, so the most recently constructed instance receives its
    // errors; runModelCompilerTask clears it in its finally block.
    StateStore.setExceptionHandler((m, e) -> messages.add(new Message(m, e)));

		// Server tasks provide the environment text and root map as files; they are stored here
		// before the arguments are parsed below.
		if (task != null) {
			env.setValue(task.getTextFile("env"));
			root.setValue(task.getTextFile("root"));
		}

		// Standalone instances register themselves now; in server mode runModelCompilerTask
		// registers after construction and unregisters in its finally block.
		if (!serverMode) {
			TCJSFacade.registerBindingsContributor(this);
		}

		// The returned strings are the non-option arguments; they are added to files below and
		// treated as input models.
		Set<String> tmp = new OptionParser(options).parse(messageList, args);

		// Standalone only: no arguments, -help, or a help token such as /? as the first argument
		// prints usage and exits the process.
		if (!serverMode && (help.isSet() || args.length == 0 || isHelpArgument(args))) {
			usage();
		}

		// DocAnchor endUsageTag

		messageList.setEnableTracing(debugLog.isSet());
		info(TITLE);
		info("Version : 12.1.5.v20251209_1609 (backend 2.1.2.20251209_1609)");

		// --version ends the process with code zero after the banner lines have been logged.
		if (!serverMode) {
			if (version.isSet()) {
				System.exit(0);
			}

			// Applied before licensing and configuration, because the options file, output,
			// pathmap and export locations all resolve relative paths against this directory.
			if (cwd.isSet()) {
				VarReplacer replacer = new VarReplacer(environment);
				String v = replacer.replace(cwd.getValue());
				environment.setCWD(v);
			}
		}

		if (showMakeLog.isSet()) {
			messages.showLogInConsole(Boolean.valueOf(showMakeLog.getValue()));
		}

		// Server messages are exported into an in-memory stream kept as the "messages" task
		// result, so the client receives them in the encoded result.
		if (serverMode) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			setTaskResult("messages", bout);
			messages.startExport(bout, getMessagesExportLocation());
		} else {
			if (exportMsg.isSet()) {
				messages.startExport(files.toArray(new String[files.size()]), getMessagesExportLocation());
			}
		}

		files.addAll(tmp);
		// Licensing runs before configuration; a bad license key throws at once, while other
		// license failures only add errors, which the wereErrors check below turns into
		// InvalidOptions.
		initializeLicensing();
		loadConfiguration();
		// Passes the final current directory, after any cwd option or options file, on to the JS
		// transformation facade.
		TCJSFacade.setCWD(environment.getCWD().toString());
		
		if (messageList.wereErrors()) {
			throw new InvalidOptions();
		}
		
		// Applied last, after the environment file has been read, because the setting comes from
		// the environment.
		messageList.reportWarningsAsErrors(environment.reportWarningsAsErrors());
    
	} 
	
	/**
	 * Constructs a Model Compiler instance in the server mode.
	 * 
	 * @param messageList   list of messages a client, calling {@link #run()}, will see. Not null.
	 * @param task          holds the arguments of the task to run as well as files we need to run
	 * @param fileSystem    file system abstraction to work with file system dependencies
	 * @throws InvalidOptions if the provided options are invalid
	 */
	public ModelCompiler(DriverMessageList messageList, ModelCompilerCall task, IRTFileSystem fileSystem) {
		// Server tasks carry their own argument array; serverMode is fixed to true.
		this(true, messageList, task.getArguments(), task, fileSystem);
	}

	/**
	 * Constructs a Model Compiler instance.
	 * 
	 * @param messageList   list of messages a client, calling {@link #run()}, will see. Not null.
	 * @param args          list of command line arguments. Not null.
	 * @throws InvalidOptions if the provided options are invalid
	 */
	public ModelCompiler(DriverMessageList messageList, String[] args) {
		// Standalone instances have no task, so modelCompilerId is 0 and no task files are read.
		this(false, messageList, args, null, new DefaultFileSystem(null));
	}

	/**
	 * Takes one of three paths. A license key is checked locally: failure logs an error and throws
	 * InvalidOptions, and success returns without contacting any server. A license server option
	 * configures the client with an optional borrow interval. Without either, the client keeps its
	 * default configuration. Both non-key paths then obtain and check the license, and any
	 * exception becomes an error message instead of propagating.
	 */
	private void initializeLicensing() {
	  LicenseClient licenseClient = new LicenseClient("Model Compiler");  // $NON-NLS-1$
	  ProductVersion productVersion = new ProductVersion("12.1.5.v20251209_1609");
	  
	  if (licenseKey.isSet()) {
	    licenseClient.configureLicenseKey(licenseKey.getValue());
	    
	    LicenseStatus authUserLicense = LicenseKeyChecker.checkLicenseKey(licenseKey.getValue(), productVersion);
	    messages.formatInfo(authUserLicense.getInfo());
	    if (authUserLicense.isOK()) {
	      messages.formatInfo(authUserLicense.getMessage());
	    } else {
	      messages.formatError(authUserLicense.getMessage());
	      throw new InvalidOptions();
	    }
	    
	    return;
	  } else if (licenseLocalServer.isSet()) {
	    // Stays 0 when parsing fails: for example, --licenseBorrowInterval=abc logs a warning and
	    // the server is configured with interval 0.
	    long borrowInterval = 0L;
	    
	    if (licenseBorrowInterval.isSet()) {
	      try {
	        borrowInterval = Long.parseLong(licenseBorrowInterval.getValue());
	      } catch (NumberFormatException e) {
	        messages.formatWarning("Error parsing --licenseBorrowInterval parameter. It will be ignored.");
	      }
	      
	      licenseClient.configureServer(licenseLocalServer.getValue(), borrowInterval);
	    } else {
	      licenseClient.configureServer(licenseLocalServer.getValue());
	    }
	  }
	  
    try {
      licenseClient.obtainLicense();
      licenseClient.checkLicense(HRTST_FLOATING_USER_FEATURE, productVersion.toString());
        
    } catch (Exception e) {
      messages.formatError("License error: " + e.getMessage()); // $NON-NLS-1$
    } 
	}

  /**
   * Reads environment sources in order: the env option, the options file, then an env value
   * changed by that file. After that it derives the RT variables and can dump them.
   */
  void loadConfiguration() {
    Path envPath = null;

    if (env.isSet() && !isServerMode()) {
      // Standalone, a path that cannot be resolved resets the option, so the read below is skipped
      // instead of failing on a null path.
      envPath = environment.getPath(messages, env.getValue());
		  
		  if (envPath == null) {
			  env.reset();
		  }
		}

		try {
			// Records the command-line env value so a different env set by the options file can be
			// detected; for example, env=a.env on the command line and env=b.env in the file makes
			// both files read, a.env first.
			String oldEnv = "";
			// Server tasks supply the environment as text, so no file path is involved.
			if (isServerMode() && env.isSet()) {
				environment.readFromString(messages, env.getValue());
			} else if (env.isSet()) {
				oldEnv = env.getValue();
				messages.formatInfo("Loading env variables from: %s", env.getValue());
				environment.read(messages, envPath);
			}

			if (optionsFile.isSet() && !isServerMode()) {
				messages.formatInfo("Loading configuration from: %s", optionsFile.getValue());
				// Variables in the options file path are expanded before it is resolved against
				// the current directory.
				String resolved = VarReplacer.resolveString(environment, optionsFile.getValue());
				Path path = Paths.get(resolved);

				if (!path.isAbsolute()) {
					path = environment.getCWD().resolve(path).normalize();
				}

	      OptionManager.load(path, options, files);

				// When env came only from the options file, oldEnv is the empty string, so any
				// value set there differs and its file is read now.
				if (env.isSet() && !oldEnv.equals(env.getValue())) {
					envPath = environment.getPath(messages, env.getValue());

					if (envPath != null) {
						environment.read(messages, envPath);
					}
				}
      }

			// Runs after every environment source has been read, so RT variables see the final
			// values; a null argument leaves the shared location unset.
			environment.initRTVariables(rteSharedLoc.isSet() ? rteSharedLoc.getValue() : null);

			if (dumpEnv.isSet()) {
				trace("Dumping env variables");
				environment.getenv().forEach((k, v) -> {
					messages.formatText("%s = %s", k, v);
				});
			}
    } catch (IOException e) {
	    messages.add(new Message(e));
    }
  }
  
  /**
   * The main method.
   */
  public static void main(String[] args) {

    // The server decides from the arguments whether to start a server loop or run one compilation
    // in this process.
    if (ModelCompilerServer.isServerMode(args)) {
      ModelCompilerServer.runServer(args);
    } else {
      runModelCompiler(args);
    }
  }
  
  /**
   * Returns result of the task, i.e. the collected output streams and data, encoded, or null if there is none.
   */
  public byte[] getTaskResult() {

    // Returns null when nothing was collected, which is always the case outside server mode.
    // Streams are copied at call time, and the TreeMap sorts keys, so "messages" is encoded before
    // "refactor" whatever the insertion order.
    if (taskResult.isEmpty()) {
      return null;
    }
    Map<String, byte[]> map = new TreeMap<>();
    taskResult.forEach((k, v) -> {
      byte[] bytes = null;

      if (v instanceof ByteArrayOutputStream) {
        bytes = ((ByteArrayOutputStream) v).toByteArray();

      } else if (v instanceof byte[]) {
        bytes = (byte[]) v;
      }

      if (bytes != null) {
        map.put(k, bytes);
      }
    });

    return ModelCompilerCall.encode(map);
  }

  /**
   * Ignored outside server mode and for null id or result; storing under an existing id replaces
   * the earlier value.
   */
  public void setTaskResult(String id, Object result) {

    if (!isServerMode()) {
      return;
    }

    if (id == null || result == null) {
      return;
    }
    taskResult.put(id, result);
  }

	/**
	 * Runs model compilation (server mode).
	 * 
	 * @param task           holds the arguments of the task to run as well as files we need to run
	 * @param map            Map of currently running tasks
	 * @param rtePort        current RTE port
	 * @return instance of {@link ModelCompiler} (not null) on success, null otherwise.
	 *         
	 *         If errors occured, the returned driver will contain the list of errors. 
	 *         In case of {@link InvalidOptions}, no errors are returned back in {@link #getTaskResult()}.
	 *         Such exceptions are not thrown.
	 */
  public static ModelCompiler runModelCompilerTask(ModelCompilerCall task, Map<Long, MessageList> map, int rtePort) 
  		                                                                                          throws Exception {
    ModelCompiler compiler = null;
    DriverMessageList messages = null;

    try {
      // The message list is registered in the shared map under the task id before construction, so
      // it is there even if construction fails.
      messages = createMessageList(task);
      messages.setServerMode(true);
      map.put(task.getId(), messages);

			// The file system is built from the task's LINKED_RESOURCES text. Its tracer checks
			// mc.tracing on every call and prints a message without format arguments unchanged, so
			// a '%' in such a message is not read as a format directive.
			compiler = new ModelCompiler(messages,
                    				 task,
    				     				     new DefaultFileSystem(task.getTextFile("LINKED_RESOURCES"))
    				     				          .setTracer((msg, args) -> {
    				     				        	  if (Boolean.getBoolean("mc.tracing")) {
    				     				        		  if (args.length == 0) {
    				     				        			  System.out.println(msg);
    				     				        		  } else {
    				     				        			  System.out.println(String.format(msg, args));
    				     				        		  }
    				     				        	  }
    				     				          })
															.setPreloadQueue(StateStore.getPreloadQueue()));  
      
			// Registered only after construction succeeds; the finally block unregisters even when
			// compiler is still null because construction threw.
			TCJSFacade.registerBindingsContributor(compiler);
			compiler.run();
			return compiler;
      
    } catch (Throwable e) {
      if (messages != null) {
      	if (! (e instanceof InvalidOptions)) {
      		messages.add(new Message(e));
      	}
      	messages.endExport();
      }
    } finally {
    	// Cleanup runs on success and failure alike: export is ended, the message list closed,
    	// models disposed and the StateStore handler cleared, so the next task starts without
    	// them.
    	TCJSFacade.unregisterBindingsContributor(compiler);
    	if (messages != null) {
    		messages.endExport();
    		messages.close();
    	}
      if (compiler != null) {
        compiler.dispose();
      }
      StateStore.setExceptionHandler(null);
    }
    return null;
  }

  /**
   * Does nothing when no models were loaded, for example when run stopped early; otherwise it
   * frees the loader and, for an RTResourceSet, the resource set.
   */
  void dispose() {
  	
    if (loader != null) {
      loader.dispose();
      if (resourceSet instanceof RTResourceSet && resourceSet.getResources() != null) {
      	((RTResourceSet)resourceSet).dispose();
      	resourceSet = null;
      }
      loader = null;
    }
  }
  
  /**
   * Silent tasks get a message list without a log file; others log to the task's log file path.
   */
  static DriverMessageList createMessageList(ModelCompilerCall task) throws IOException {

		if (task.isSilent()) {
			return new DriverMessageList();
		}

    ModelCompilerServer.logMCServer("DriverMessageList is printing to %s", task.getLogFilePath());
    return new DriverMessageList(task.getLogFilePath());
  }

	/**
	 * Runs model compilation and exits the process with a non-zero code on failure.
	 * 
	 * @param args           list of command line arguments. Not null.
	 */
	public static void runModelCompiler(String[] args) {
		// Exits with the compiler's exit code (the error count) when it is positive, exits with 1
		// when anything is thrown, and returns normally on success.
		DriverMessageList messages = new DriverMessageList();

		try {
			// DocAnchor mainTag

			ModelCompiler compiler = new ModelCompiler(messages, args).run();

			if (compiler.getExitCode() > 0) {
				System.exit(compiler.getExitCode());
			}
		} catch (Throwable e) {
			if (!(e instanceof InvalidOptions)) {
				messages.add(new Message(e));
			}

			messages.endExport();
			System.exit(1);

		} finally {
			messages.endExport();
		}
	}

	/**
	 * Loads models, validates them, runs model transformations and generates code.
	 */
	public ModelCompiler run() {

    // Only one run at a time per instance: a concurrent or nested call fails the compare-and-set
    // and ends in IllegalStateException.
    if (running.compareAndSet(false, true)) {

    	try {
    		start();
    		// Message rules start from the defaults defined by the fields of IMessages;
    		// ruleConfiguration is applied afterwards so it can override them.
    		messages.configure(IMessages.class.getFields());

    		if (ruleConfiguration.isSet()) {
    			messages.configure(ruleConfiguration.getValue());
    		}

    		info("Expanding paths");

    		IPlatformURIResolver resolver;
    		PathConverter converter = new PathConverter(environment);

    		// Standalone builds a resolver from the roots; in server mode it stays null here,
    		// because loadModels gives the loader the task's root map instead.
    		if (! isServerMode()) {
    			resolver = ModelCompilerCore.createPlatformURIResolver(environment, getRoots());
    		} else {
    			resolver = null;
    		}

    		converter.setResolver(resolver);
    		paths = converter.convert(messages, files);

    		// Checked after path conversion; with no inputs, run returns with exit code 1 and no
    		// models are loaded.
    		if (files.isEmpty()) {
    			error("No input file(s) specified.");
    			exitCode.set(1);
    			return ModelCompiler.this;
    		}

    		// A conversion-only mode that needs a resolver even in server mode, so one is built
    		// from the root option there.
    		if (xml2js.isSet()) {
    			info("Converting transformation configuration to JS format");

    			if (isServerMode()) {
    				resolver = ModelCompilerCore.createPlatformURIResolver(environment, root.getValue());
    			} else {
    				resolver = ModelCompilerCore.createPlatformURIResolver(environment, getRoots());
    			}

    			new XML2JS(messages, resolver).convert(paths);
    			return ModelCompiler.this;
    		}
    		boolean buildCode = build.isSet();
    		Collection<IBuildInfo.Entry> buildRoots = Collections.emptyList();

    		// Models load unless a build is requested, none of testLoad, inspect, tcGraph or
    		// organizeSources is set, and the state store reports no changes; wereChanges is
    		// evaluated last, so state-store checks run only when they decide the outcome.
    		if (testLoad.isSet() || inspect.isSet() || genTCGraph.isSet() || organizeSources.isSet()
    				|| !buildCode || wereChanges()) {
    			TCWriter.Mode tcGraphMode = TCWriter.Mode.detect(genTCGraph.getValue());
    			loadModels(paths, resolver, tcGraphMode);
    			// Prepares model conversion for the loaded inputs; the cache it fills is cleared
    			// in the finally block below.
    			ArtModelCompilerUtil.initializeArtModelConversion(paths, resourceSet, loader
    					.getPlatformURIResolver());

    			// Any error during loading stops here and sets the exit code to the error count.
    			if (messages.wereErrors()) { // fail fast - there is no need to continue when some tc were not loaded
    				exitCode.set(messages.errorsCount());
    				return ModelCompiler.this;
    			}
    			// Lets later messages refer to model elements through the loader's resolver.
    			messages.setResolver(loader.getPlatformURIResolver());

    			if (testLoad.isSet()) {
    				exitCode.set(0);
    				return ModelCompiler.this;
    			}

    			if (inspect.isSet()) {
    				messages.formatInfo("Executing script '%s' on loaded models", inspect.getValue());
    				new Inspector(loader, Paths.get(inspect.getValue())).inspect();
    				exitCode.set(0);
    				return ModelCompiler.this;
    			}

    			if (genTCGraph.isSet()) {
    				TCWriter tcWriter = new TCWriter(messages, loader, genTCGraph.getValue());
    				TCWriter.Mode mode = tcWriter.getMode();
    				TCWriter.IStreamFactory factory;

    				if (isServerMode()) {
    					// In server mode EVAL and TARGETS output goes to in-memory streams stored
    					// as "eval" and "targets" results; every other mode writes files through
    					// the default factory.
    					factory = new TCWriter.IStreamFactory() {

    						@Override
    						public OutputStream create(Path path) throws IOException {

    							if (mode == Mode.EVAL || mode == Mode.TARGETS) {
    								ByteArrayOutputStream bout = new ByteArrayOutputStream();
    								setTaskResult(mode == Mode.EVAL ? "eval" : "targets", bout);
    								return bout;
    							}
    							return IStreamFactory.DEFAULT.create(path);
    						}

    						@Override
    						public String getStreamId() {

    							if (mode == Mode.EVAL) {
    								return String.format("ModelCompilerCall '%s' result", "eval");
    							} else if (mode == Mode.TARGETS) {
    								return String.format("ModelCompilerCall '%s' result", "targets");
    							}
    							return IStreamFactory.DEFAULT.getStreamId();
    						}

    					};
    				} else {
    					factory = IStreamFactory.DEFAULT;
    				}

    				// DOTFILE ends the run here. In server mode, graph size goes out as three
    				// 4-byte big-endian ints (nodes, edges, maximum out-edges), gzip-compressed,
    				// under "tcGraphSize"; closing the stream in try-with-resources completes the
    				// gzip data.
    				if (mode == Mode.DOTFILE) {
    					tcWriter.writeToDotFile(tcGraphOpts);

    					if (isServerMode()) {
    						ByteArrayOutputStream bout = new ByteArrayOutputStream();

    						try (DataOutputStream dout = new DataOutputStream(new GZIPOutputStream(bout))) {
    							dout.writeInt(tcWriter.nodeCount);
    							dout.writeInt(tcWriter.edgeCount);
    							dout.writeInt(tcWriter.maxOutEdges);
    						} catch (IOException e) {
    						}
    						setTaskResult("tcGraphSize", bout);
    					}
    					return ModelCompiler.this;
    				}
    				tcWriter.write(factory);

    				// Any active graph mode ends the run after writing; only OFF falls through to
    				// code generation.
    				if (mode != Mode.OFF) {
    					return ModelCompiler.this;
    				}
    			}
    			// Baseline so the check below can tell whether generation itself added warnings.
    			int nWarnings = messages.warningsCount();

    			generate();

    			if (exportArt.isSet()) {
    				ArtTCConverter artTCs = new ArtTCConverter(messages, generator.getOutputLocation(), loader);

    				for (IModelBuildTask task : loader.getBuildTasks()) {
    					artTCs.generateArtTC(task);
    				}
    				ArtModelCompilerUtil.clearArtExporterCache();
    				messages.formatInfo("Exported transformation configuration to %s", generator.getOutputLocation()
    						.toString());
    			}

    			// Export runs never build. With errors, the inputs are marked as problematic and
    			// the build is skipped. Otherwise, new warnings mark them problematic so the next
    			// run regenerates, while a clean run updates checksums unless generateMode is
    			// NONE. In both error-free cases build roots come from the generator.
    			if (generateForExport.isSet() || exportArt.isSet()) {
    				buildCode = false;
    			} else if (messages.wereErrors()) {
    				StateStore.setCodegenProblemsStatus(paths);
    				if (buildCode) {
    					error("Skipping build step because of transformation errors");
    					buildCode = false;
    				}
    			} else {
    				if (messages.warningsCount() > nWarnings) {
    					StateStore.setCodegenProblemsStatus(paths);
    				} else if (generateMode != GenerateMode.NONE) {
    					updateChecksums();
    				}
    				buildRoots = generator.getBuildInfo().getRoots();
    			}
    		} else {
    			// Skips loading and generation; build roots are taken from the entries
    			// updateChecksums recorded in an earlier successful run, and inputs without an
    			// entry are only warned about.
    			info("No changes detected, skipping models loading and code generation");
    			info("File digest : Extracting build information");
    			buildRoots = new ArrayList<>();

    			for (Path path : paths) {
    				IBuildInfo.Entry entry = StateStore.getBuildEntry(path, messages);

    				if (entry != null) {
    					buildRoots.add(entry);
    				} else {
    					warning("File digest : Can not find build information for %s", path);
    				}
    			}
    		}
    		// Saves state on every path that reaches this line, including runs where loading was
    		// skipped.
    		StateStore.save(messages);

    		if (buildCode) {
    			info("Building generated code...");
    			messages.startBuildLog(files.toArray(new String[files.size()]));

    			// A non-zero status stops at that root unless keepBuilding is set, and "Done" is
    			// then not logged for it.
    			for (IBuildInfo.Entry entry : buildRoots) {
    				messages.formatInfo("Building %s", entry.getLocation());
    				int status = new Builder(environment, messages, entry).build();

    				if (status != 0 && !keepBuilding.isSet()) {
    					return ModelCompiler.this;
    				}
    				messages.formatInfo("Done %s", entry.getLocation());
    			}
    			return ModelCompiler.this;
    		}
    	} finally {
    		// Always logs the summary and ends message export; if errors were reported, the exit
    		// code becomes their count, replacing any value set earlier in run.
    		done();
    		
    		if (messages.wereErrors()) {
    			exitCode.set(messages.errorsCount());
    		}
    		running.set(false);
    		ArtModelCompilerUtil.clearConvertedModelCache();
    	}
    	return ModelCompiler.this;
    }
    throw new IllegalStateException("This model compiler instance is busy");
	}

	/**
	 * Returns true, meaning models must be reloaded, at the first reason found: no state store,
	 * missing digest data, a stored status other than success for any input, a changed build
	 * configuration, or missing or changed model file digests. Returns false only when every input
	 * passes every check.
	 */
	boolean wereChanges() {
		
		// 0. Stop if no stateStore
		if (! StateStore.isSet()) {
			return true;
		}
		
		// 0.1 Stop if sources do not exist
		if (! StateStore.digestDataFilesExist(paths)) {
		  return true;
		}
		
		messages.formatInfo("File digest : Checking status of previous code generation and detecting "
				                + "changes in model files...");
		
		// 1. Stop if there is no info or last generation failed or had issues 
		for (Path path : paths) {
			byte  statusValue = StateStore.getCodegenStatus(path, messages);
			
			// Any status other than CODEGEN_SUCCESS, including no recorded status at all, forces
			// reloading.
			if (statusValue != StateStore.CODEGEN_SUCCESS) { // previous code generation succeeded
				
				if (statusValue == StateStore.CODEGEN_PROBLEMS) { // previous code generation failed
					messages.formatInfo("File digest : Previous code generation did not succeed");
				} else {
					messages.formatInfo("File digest : There is no information about previous code generation");
				}
				return true;
			}
		}
		
		// 2. Stop if build variants setting changed
		// 2.1 Not set now but recorded after generation -> changed
		// 2.2 Set and value differs -> changed
		for (Path path : paths) {
			String bvConfig = StateStore.getBuildVariantsConfig(path, messages);
			
			// Example: --buildConfig=debug against a recorded null fails the equals check and
			// counts as a change; with no buildConfig now, any recorded value also counts as a
			// change.
			if (buildConfig.isSet()) {
				
				if (! buildConfig.getValue().equals(bvConfig)) {
					messages.formatInfo("File digest : Detected change in build variants configuration");
					return true;
				}
			} else if (bvConfig != null) {
				messages.formatInfo("File digest : Detected change in build variants settings");
				return true;
			}
		}
		
		// 3. Stop if model files were changed
		for (Path path : paths) {
			FileDigest[] digest = StateStore.getFileDigest(path, messages);
	
			// A null digest, which updateChecksums stores when digesting failed, lands here and
			// forces regeneration on the next run.
			if (digest == null || digest.length == 0) {
				messages.formatInfo("File digest : There is no information about model files");
				return true;
			}
	
			// Listing every modified file is only done when tracing; the check below stops at the
			// first changed file.
			if (messages.isTraceEnabled()) {
				trace("Detecting modified files");
				FSChangeUtils.detectChangedFiles(digest)
				             .forEach((p) -> trace("Modified file %s", p));
			}
			Path changedFile =  FSChangeUtils.isAnyChanged(digest);
			
			if (changedFile != null) {
				messages.formatInfo("File digest (%s) : Detected changes in %s", path.getFileName(), 
						                changedFile);
				return true;
			}
		}
    
		messages.formatInfo("File digest : Previous code generation succeeded, build info and model files "
				                + "did not change, code generation can be skipped");
		
		return false;
	}

	/**
	 * Sets the general, TC and source validation flags together; the validate option later
	 * overrides individual ones.
	 */
	void setAllDisableValidationOptions(ICPPGenerator generator, boolean value) {
		generator.setOption(ICPPGenerator.Option.DISABLE_VALIDATION, Boolean.valueOf(value));
		generator.setOption(ICPPGenerator.Option.DISABLE_TC_VALIDATION, Boolean.valueOf(value));
		generator.setOption(ICPPGenerator.Option.DISABLE_SOURCE_VALIDATION, Boolean.valueOf(value));
	}

	/**
	 * parseGenerateMode runs first because the makefile, source and CDT options below depend on
	 * generateMode. The output location goes to both the loader's environment and the generator.
	 * Options are only collected here; generation itself is started by generate().
	 */
	ICPPGenerator configureGenerator(ICPPGenerator generator) {
		parseGenerateMode();
		Path outputLocation = getOutputLocation();
		loader.getPlatformURIResolver()
					.getEnv()
					.setOutputLocation(outputLocation);
		generator.setMessageList(messages)
							  .setModelLoader(loader)
							  .setOption(ICPPGenerator.Option.WRITE_MAP_INFO, exportModelMapping.getValue())
							  .setOption(ICPPGenerator.Option.EXPORT_ART, Boolean.valueOf(exportArt.isSet()))
							  .setOption(ICPPGenerator.Option.GENERATE_CDT_PROJECT_INFO, 
							  		                                        generateMode == GenerateMode.NONE ? null
							  		                                        	: genCDTProjectInfo.getValue())
								.setOption(ICPPGenerator.Option.GENERATE_STD_INCLUDE_PATHS, Boolean.valueOf(genStdIncludePaths
										.isSet()))
							  .setOption(ICPPGenerator.Option.GENERATE_MAKEFILES,
										Boolean.valueOf(generateMode == GenerateMode.ALL || generateMode == GenerateMode.MAKE))
								.setOption(ICPPGenerator.Option.GENERATE_SOURCES,
										Boolean.valueOf(generateMode == GenerateMode.ALL || generateMode == GenerateMode.SOURCE))
								.setOption(ICPPGenerator.Option.GENERATE_FOR_EXPORT,
										Boolean.valueOf(generateForExport.isSet()))
								.setOption(ICPPGenerator.Option.OUTPUT_LOCATION, outputLocation)
								.setOption(ICPPGenerator.Option.INCLUSIVE_MAKEFILE, Boolean.valueOf(inclusiveBatch.isSet()))
								.setOption(ICPPGenerator.Option.GENERATE_BUILD_INFO, Boolean.valueOf(build.isSet()))
								.setOption(ICPPGenerator.Option.SOURCE_OVERWRITE, Boolean.valueOf(forceOverwrite.isSet()))
								.setOption(ICPPGenerator.Option.GENERATE_SYNC_MAP, syncMap.getValue())
								.setOption(ICPPGenerator.Option.CODE_COMPLIANCE_CLANG_TIDY, Boolean.valueOf(codeCompliance.isSet()
										&& codeCompliance.getValue().equalsIgnoreCase("clang-tidy")))
								.setOption(ICPPGenerator.Option.AUTO_COMPUTE_ABSTRACT_PROPERTY, 
												   Boolean.valueOf(autoComputeAbstractProperty.isSet()))
								.setFilter(!genSource.isSet() && !genUnit.isSet() ?
										null : new CPPGenFilter(environment, messages, genSource.getValue(), genUnit
											.getValue()));
		
		// A bare --build passes "all" as the build target.
		if (build.isSet()) {
			String value = build.getValue();

			if (value == null) {
				value = "all";
			}
			generator.setOption(ICPPGenerator.Option.BUILD, value);
		}

		// Combined with a pathmap, this only logs an error and does not set the option; the error
		// then counts towards the run's outcome.
		if (genModelRules.isSet()) {

			if (pathmap.isSet()) {
				error("Make-driven transformations (--%s) can not be used together with pathmaps (--%s)",
							genModelRules.name, pathmap.name);

			} else {
				String value = genModelRules.getValue();

				if (value == null) {
					value = "full";
				}
				generator.setOption(ICPPGenerator.Option.GENERATE_MODEL_RULES, value);
			}
		}

		if (genBuildInfoRules.isSet()) {
			String value = genBuildInfoRules.getValue();

			if (value == null) {
				value = "js";
			}
			generator.setOption(ICPPGenerator.Option.MAKEFILE_BUILD_INFO_RULES, value);
		}

		if (list.isSet()) {
			String value = list.getValue();

			if (value == null) {
				value = "TCs";
			}
			generator.setOption(ICPPGenerator.Option.LIST_TC_INFO, value);
		}
		// Parsed as +rule or -rule tokens after all three flags are cleared. For example
		// "+tc-sources" leaves TC validation enabled and disables source validation; rule names
		// other than tc and sources are ignored.
		if (validate.isSet()) {
			String value = validate.getValue();

			if (!"off".equals(value)) {
				setAllDisableValidationOptions(generator, false);

				Pattern pattern = Pattern.compile("((\\+|\\-)(\\w+))");
				Matcher m = pattern.matcher(value);

				while (m.find()) {
					boolean enable = m.group(2).equals("+");
					boolean disable = m.group(2).equals("-");

					if (!disable && !enable) {
						continue;
					}
					String rule = m.group(3);

					if ("tc".equals(rule)) {
						generator.setOption(ICPPGenerator.Option.DISABLE_TC_VALIDATION, Boolean.valueOf(disable));

					} else if ("sources".equals(rule)) {
						generator.setOption(ICPPGenerator.Option.DISABLE_SOURCE_VALIDATION,
									Boolean.valueOf(disable));
					}
				}

			} else {
				// "off" also makes the message list ignore errors, in addition to disabling all
				// validation.
				messages.setIgnoreErrors(true);
				setAllDisableValidationOptions(generator, true);
			}
		}

		if (exportModelMapping.isSet()) {

			// Server mode gives the generator a gzip stream over an in-memory buffer, exposed as
			// the "checksums" task result.
			if (!isServerMode()) {
				messages.formatInfo("Using internal option to export model to file mapping info");
			} else {
					try {
							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							GZIPOutputStream gzip = new GZIPOutputStream(bout);

							generator.setOption(ICPPGenerator.Option.GENERATE_CHECKSUM_INFO, gzip);
							setTaskResult("checksums", bout);
					} catch (IOException e) {
          			}
			}
		}

		if (organizeSources.isSet()) {
			// Forces NONE after the makefile and source options above were already set; in run
			// this later skips updateChecksums.
			generateMode = GenerateMode.NONE;

			if (isServerMode()) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				generator.setOption(ICPPGenerator.Option.ORGANIZE_SOURCES, bout);
				setTaskResult("organizedSources", bout);
			} else {
				generator.setOption(ICPPGenerator.Option.ORGANIZE_SOURCES, System.out);
			}
		}
		if (cplusplusCodeStd.isSet()) {
			generator.setOption(ICPPGenerator.Option.CPLUSPLUS_CODE_STD_DEFAULT, cplusplusCodeStd.getValue());
		} else {
			generator.setOption(ICPPGenerator.Option.CPLUSPLUS_CODE_STD_DEFAULT,
					"c++17");
		}
		// Server tasks may carry a "refactor" binary file; standalone passes null.
		MCRefactoringData refactorData = MCRefactoringData.create(messages, task != null ? task
				.getBinaryFile("refactor") : null);
		generator.setOption(ICPPGenerator.Option.COLLECT_REFACTOR_DATA, refactorData);
		
		// Build variants reach the generator only when both the script and the configuration are
		// given, matching configureBuildVariants.
		if (buildConfig.isSet() && buildVariants.isSet()) {
			generator.setOption(ICPPGenerator.Option.BUILD_VARIANT_SCRIPT,
			buildVariants.getValue());
			generator.setOption(ICPPGenerator.Option.BUILD_CONFIG,
			buildConfig.getValue());
		}

		return generator;
	}

	/**
	 * Without --out the current directory is used; otherwise variables are expanded and a relative
	 * result is resolved, for example "gen" with current directory /work gives /work/gen.
	 */
	Path getOutputLocation() {

		if (! outputLocation.isSet()) {
			return environment.getCWD();
		}
		String resolved = VarReplacer.resolveString(environment, outputLocation.getValue());
		Path path = Paths.get(resolved);

		if (! path.isAbsolute()) {
			path = environment.getCWD().resolve(path).normalize();
		}
		return path;
	}

	/**
	 * Returns null without exportMsg; a relative value resolves against the current directory as
	 * known at the time of the call.
	 */
	String getMessagesExportLocation() {

		if (exportMsg.isSet()) {
			Path path = Paths.get(exportMsg.getValue());

			if (!path.isAbsolute()) {
				path = environment.getCWD().resolve(path).normalize();
			}
			return path.toString();
		}
		return null;
	}

	/**
	 * Without an explicit value, the mode is SOURCE for exportArt runs and ALL otherwise. Values
	 * match ignoring case, so "--generate=Makefile" gives MAKE. An unknown value logs an error and
	 * leaves the previous mode unchanged.
	 */
	void parseGenerateMode() {
		GenerateMode defaultMode = exportArt.isSet() ?  GenerateMode.SOURCE : GenerateMode.ALL;
    if (! generate.isSet()) {
      generateMode =  defaultMode;
			return;
		}
		String value = generate.getValue();

		if (value == null) {
			generateMode =  defaultMode;
			return;
		}

		if ("all".equalsIgnoreCase(value)) {
			generateMode = GenerateMode.ALL;
		} else if ("makefile".equalsIgnoreCase(value)) {
			generateMode = GenerateMode.MAKE;
		} else if ("source".equalsIgnoreCase(value)) {
			generateMode = GenerateMode.SOURCE;
		} else if ("none".equalsIgnoreCase(value)) {
		  generateMode = GenerateMode.NONE;
		} else {
			error("Invalid generate mode --generate=%s", value);
		}
	}

	/**
	 * Digests every loaded model file together with the generated makefiles, and stores the same
	 * digest for each input path, along with the build configuration and, when it is complete, its
	 * build entry.
	 */
	void updateChecksums() {
		
		if (! StateStore.isSet()) {
			return;
		}
		info("File digest : Updating checksums and build info after successful code generation...");
		
		List<Path> affectedFiles = new ArrayList<>(loader.getAllLoadedFiles());
    affectedFiles.addAll(generator.getMakefiles());
			
		Path[] locations = affectedFiles.toArray(new Path[0]);
		FileDigest[] digest = null;
		
			try {
				// When digesting fails the trace is printed and a null digest is stored, which
				// forces regeneration on the next run.
				digest = FSChangeUtils.digest(locations);
		} catch (IOException e) {
			e.printStackTrace();
			digest = null;
		}
		
		for (Path path : paths) {
			IBuildInfo.Entry buildEntry = generator.getBuildInfo().getBuildEntry(path);
			
			// An incomplete build entry still stores the digest, with a null entry, and that input
			// is later reported as lacking build information.
			if (buildEntry == null || buildEntry.getLocation() == null || buildEntry.getCommand() == null) {
				warning("File digest : Can not find build information for %s", path);
				StateStore.updateFileDigest(path, digest, buildConfig.isSet() ? buildConfig.getValue() : null, 
						                        null);
			} else {
				StateStore
						.updateFileDigest(path, digest, buildConfig.isSet() ? buildConfig.getValue() : null,
								 new BuildEntry(buildEntry.getLocation().toString(), buildEntry.getCommand(), buildEntry
									.getArguments()));
			}
		}		
	}
  
  /**
   * Creates a new generator on each call, configures and runs it, then records the loaded files as
   * the state store's preload queue and stores refactoring data (kept only in server mode).
   */
  void generate() {
    generator = CPPGeneratorFacade.createCPPGenerator();
    configureGenerator(generator).generate();
		StateStore.setPreloadQueue(loader.getAllLoadedFiles());
		setTaskResult("refactor", MCRefactoringData.get(generator));
  }

  void start() {
    startTime = System.currentTimeMillis();
  }

	/**
	 * Duration text drops the "PT" prefix and spells out the units: PT1M5.3S becomes "1 min 5.3
	 * s", and PT1H2M3S becomes "1 h 2 min 3 s".
	 */
	void done() {
		long end = System.currentTimeMillis() - startTime;
		Duration dur = Duration.ofMillis(end);

		info("Model Compiler completed with %d error(s) and %d warning(s)", messages.errorsCount(), messages
				.warningsCount());
		info("Done. Elapsed time %s", dur.toString().replace("PT", "").replace("H", " h ").replace("M", " min ")
				.replace("S", " s"));

		if (timing.isSet()) {
			writeTiming(dur);
		}
		messages.endExport();

	}

  /**
   * Appends one line: elapsed milliseconds, the formatted duration, the number of loaded resources
   * (0 without a resource set), then each input file, all space-separated; any failure is ignored.
   */
  private void writeTiming(Duration dur) {
    try {
      Path path = Paths.get(timing.getValue());

      try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(path, StandardOpenOption.APPEND,
                                                                                 StandardOpenOption.CREATE))) {
        writer.print(dur.toMillis());
        writer.print("  ");
        writer.print(dur.toString().replace("PT", "").replace("H", " h ").replace("M", " min ").replace("S", " s"));
        writer.print(" " + (resourceSet != null ? resourceSet.getResources().size() : 0));

        for (String file : files) {
          writer.print("  ");
          writer.print(file);
        }
        writer.println();
        writer.flush();
      }
    } catch (Exception e) {
    }
  }

	/**
	 * Server mode uses the task's root map; standalone uses the resolver and roots. A graph mode
	 * other than OFF loads only transformation configurations, and DOTFILE also ignores unresolved
	 * references. Build variants must be attached before loading.
	 */
	void loadModels(Path[] paths, IPlatformURIResolver resolver, TCWriter.Mode mode) {

		try {
			info("Found %d models to load.", paths.length);
			info("Loading models...");
			loader = ModelCompilerCore.createModelLoader();
			loader.setEnv(environment);
			loader.setMessageList(messages);

			if (isServerMode()) {
				loader.setRootMap(root.getValue());
			} else {
				loader.setPlatformURIResolver(resolver);
				loader.setRoots(getRoots());
			}
			configureLoader(loader);

			if (mode != TCWriter.Mode.OFF) {
				loader.getLoadOptions().put("loadOnlyTCs", true);
			}

			if (mode == TCWriter.Mode.DOTFILE) {
				loader.getLoadOptions().put("ignoreUnresolvedRefs", true);
			}
			configureBuildVariants(loader, paths);
			loader.setOutputLocation(getOutputLocation());
			try {
				loader.load(paths);

			} catch (Resource.IOWrappedException e) {
				// A wrapped I/O failure becomes a warning for each loaded file whose path contains
				// "emx", and the resource set is still recorded afterwards.
				List<Path> affectedFiles = new ArrayList<>(loader.getAllLoadedFiles());

				for (Path path : affectedFiles) {

					if (path.toString().contains("emx")) {
						messages
								.add(new Message(
										MessageKind.WARNING,
										"The resource "
												+ URI.createPlatformResourceURI(path.toString(), true)
														.toString()
												+ " was found to have EClass and/or EStructuralFeature entries that do not exist in the schema. Was it saved in a newer version of the tool? The unrecognized content will be ignored."));
					}
				}
			}
			resourceSet = loader.getResourceSet();
		} catch (IOException e) {
			// Other I/O failures are recorded as messages, and resourceSet then keeps its previous
			// value.
			handleException(e);
		}
	}

	/**
	 * A remote file system receives the loader's resolver. The pathmap comes from the task's
	 * binary "pathmap" file whenever a task exists, so the pathmap option is only read standalone.
	 */
	void configureLoader(IRTModelLoader loader) {

		if (fileSystem instanceof RTRemoteFileSystem) {
			((RTRemoteFileSystem)fileSystem).setResolver(loader.getPlatformURIResolver());
		}

		if (tcLoad.isSet() && "strict".equals(tcLoad.getValue())) {
			trace("Loading of prerequisite transformation configurations is disabled.");
			loader.getLoadOptions().put("ITransformConfigConverter.CONVERT",
					0);
		}

		if (tcFormat.isSet()) {
			loader.getLoadOptions().put("TCFormat",
					TCFormat.parse(tcFormat.getValue()));
		}
		
		if (task != null) {
			byte[] pathmap = (byte[]) task.getFiles().get("pathmap");
	
			if (pathmap != null) {
				loader.loadPathmap(new ByteArrayInputStream(pathmap), PathmapFileFormat.BINARY);
			}
		} else if (this.pathmap.isSet()) {
				String resolved = VarReplacer.resolveString(environment, this.pathmap.getValue());
				Path path = Paths.get(resolved);

				if (! path.isAbsolute()) {
					path = environment.getCWD().resolve(path).normalize();
				}
    		loader.loadPathmap(path);
		}

		// Resource tracking is enabled for every load.
		loader.setTrackResouces(true);

		if (exportArt.isSet()) {
			loader.getLoadOptions().put("exportArt", true);
		}
	}

	/**
	 * Maps ERROR and WARNING script messages to the same message kinds; every other kind is
	 * reported as info.
	 */
	void reportBuildVariantsMessages(IBuildVariants buildVariants) {

		for (EvalError mess : buildVariants.grabMessages()) {

			if (mess.kind == EvalError.Kind.ERROR) {
				messages.add(new Message(MessageKind.ERROR, mess.message));
        
			} else if (mess.kind == EvalError.Kind.WARNING) {
        messages.add(new Message(MessageKind.WARNING, mess.message));
        
			} else {
        messages.add(new Message(MessageKind.INFO, mess.message));
			}
		}
	}

	/**
	 * Needs both buildVariants and buildConfig and at least one input path. The script must be a
	 * .js file. Only the first input is previewed to supply its transformation configuration.
	 * Script messages are reported after initialization and again after the configuration is
	 * parsed, and a failure at either step logs an error.
	 */
	@SuppressWarnings("resource")
  void configureBuildVariants(IRTModelLoader loader, Path[] paths) {

		if (! buildVariants.isSet() || ! buildConfig.isSet()) {
			return;
		}

		if (paths.length == 0) {
			return;
		}
		Path path = getPathFromCommandLineOption(buildVariants);

		if (path == null) {
			return;
		}

		if (! path.getFileName().toString().endsWith(".js")) {
			messages.formatError("JavaScript file *.js is expected for --%s option", buildVariants.name);
			return;
		}
		messages.formatInfo("Loading build variants from %s", path.toString());

		// Assuming there is one single file to start with 
		IJSPreviewer previewer = TCJSFacade.getJSPreviewer();
		String pathString = paths[0].toString();
		previewer.addFile(pathString);
		previewer.execute();

		// Create the build variants, attach them to the loader and evaluate the script
		IBuildVariants buildVariants = TCJSFacade.createBuildVariants(environment.getCWD());
		loader.setBuildVariants(buildVariants);
		buildVariants.initialize(path, previewer.getTC(pathString));

		reportBuildVariantsMessages(buildVariants);

		if (! buildVariants.isOk()) {
			messages.formatError("Failed to load build variants from JavaScript file: %s", path.toString());
			return;
		}
		String config = buildConfig.getValue();
		messages.formatInfo("Build configuration: %s", config);

		buildVariants.parseBuildConfig(config);
    reportBuildVariantsMessages(buildVariants);

		if (! buildVariants.isOk()) {
			messages.formatError("Failed to load build configuration: %s", config);
		}
	}

	/**
	 * Expands variables and resolves relative paths against the current directory. An empty result
	 * or an invalid path logs an error and returns null. A path that does not exist logs an error
	 * but is still returned.
	 */
	Path getPathFromCommandLineOption(Option option) {
		String resolved = VarReplacer.resolveString(environment, option.getValue());
    
    if (resolved.isEmpty()) {
      messages.formatError("Argument '%s' specified for --%s is empty after environment substitution",
    		                     option.getValue(), 
                           option.name);
      return null;
    }
		Path path;

		try {
			path = Paths.get(resolved);
		} catch (InvalidPathException e) {
			messages.formatError("File path specified for --%s is invalid: %s", option.name, e
				.getLocalizedMessage());
			return null;
		}
		
		if (! path.isAbsolute()) {
			path = environment.getCWD().resolve(path).normalize();
		}
		
		if (! Files.exists(path)) {
			messages.formatError("--%s points to non-existing file or directory: %s",  option.name, path);
		}
		return path;
	}

	/**
	 * Multiple root values are returned as given; without the option, the current directory
	 * becomes the only root.
	 */
	String[] getRoots() {

		if (root.isSet()) {
			return root.values();
		}
		messages.formatWarning("--root option is missing. Current working dir will be used instead");
		return new String[] {environment.getCWD().toString() };
	}

	void handleException(Throwable e) {
		messages.add(new Message(e));
	}

	void info(String format, Object... args) {
		messages.formatInfo(format, args);
	}

	void warning(String format, Object... args) {
		messages.formatWarning(format, args);
	}

	void error(String format, Object... args) {
		messages.formatError(format, args);
	}

	void trace(String format, Object... args) {
		messages.trace(format, args);
	}

	/**
	 * @return {@code true} if the Model Compiler is currently running, {@code false} if it is not.
	 */
	public boolean isRunning() {
		return running.get();
	}

	/**
	 * @return exit code upon completion. Zero means the completion was successful, non-zero - errors.
	 * 
	 * The result is meaningful only if {@link #isRunning()} returns {@code false}.
	 * Initially it is zero.
	 */
	public int getExitCode() {
		return exitCode.get();
	}

	/**
	 * @return model loader to access loaded models. Could be {@code null} if {@link #run()} wasn't called.
	 */
	public IRTModelLoader getLoader() {
		return loader;
	}

  /**
   * Returns true if this {@link ModelCompiler} is running in the server mode.
   */
  public boolean isServerMode() {
    return serverMode;
  }

	@Override
	public String getId() {
		return String.valueOf(modelCompilerId);
	}

	/**
	 * Gives transformation scripts a binding named "MSG" that reports into this compiler's message
	 * list.
	 */
	@Override
	public void contribute(Bindings bindings) {
		bindings.put("MSG", new TCJSMessageList(messages));
	}

	/**
	 * Input files in first-seen order; a file passed twice, on the command line or in an options
	 * file, is kept once.
	 */
	final Set<String> files = new LinkedHashSet<>();
  ResourceSet resourceSet;
	long startTime;
	final AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Starts at zero and is set by run: 1 for no inputs, the error count on errors, otherwise left
	 * at zero.
	 */
	final AtomicInteger exitCode = new AtomicInteger(0);
	final String[] args;
	Path[] paths;
	/**
	 * Replaced by parseGenerateMode each time the generator is configured, and by organizeSources.
	 */
	GenerateMode generateMode = GenerateMode.ALL;
	ICPPGenerator generator;
	IRTModelLoader loader;
}
