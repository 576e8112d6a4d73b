/*
 * Drives one model-compiler run: it reads options, an environment file and an options file, checks
 * a license, then loads models, generates C++ code and can build the generated code. The first
 * constructor serves a ModelCompilerCall task in server mode. There, arguments and some input
 * files come from the task, and named binary results are gathered in taskResult instead of being
 * written to disk. The second constructor serves the command line and may exit the JVM for help,
 * version or a license failure. The Option fields are shared state: they are filled by parsing and
 * read by run, configureGenerator and loadModels. A StateStore of file digests lets run skip
 * loading and generation when nothing changed since the last successful run.
 */
package com.ibm.xtools.modelcompiler.driver;

import com.hcl.common.license.LicenseKeyChecker;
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
import com.hcl.xtools.transform.tcjs.impl.EvalError;
import com.hcl.xtools.transform.tcjs.server.ModelCompilerCall;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.xtools.modelcompiler.common.license.LicenseCheck;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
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
import com.ibm.xtools.modelcompiler.driver.impl.TCJSMessageList;
import com.ibm.xtools.modelcompiler.driver.impl.TCWriter;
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
 * Implements IBindingsContributor so that, once registered with TCJSFacade, contribute exposes
 * this instance's messages to scripts as MSG. The command-line constructor registers itself, and
 * runModelCompilerTask registers the server-mode instance and unregisters it when the task ends.
 */
public final class ModelCompiler implements IBindingsContributor {
	final static String TITLE = "RT Model Compiler. " + "(C) Copyright HCL Technologies Ltd. 2016, 2025. All Rights Reserved.";

	/**
	 * Prints usage text and ends the JVM with status 0, so a call to it never returns to the
	 * caller.
	 */
	public void usage() {
		new Usage(this).usage();
		System.exit(0);
	}

	/**
	 * Looks only at the first argument, so it must not be called with an empty array; the
	 * constructor's condition checks args.length == 0 first and short-circuits before reaching it.
	 */
	private boolean isHelpArgument(String[] args) {
		if ("/?".equals(args[0]) || "/h".equals(args[0]) || "-h".equals(args[0]) || "-help".equals(args[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Server-mode constructor. A license failure is logged and rethrown instead of exiting the
	 * JVM, so the server process keeps running. It ends by throwing InvalidOptions if parsing or
	 * configuration loading recorded any error.
	 */
	public ModelCompiler(DriverMessageList messageList, ModelCompilerCall task, IRTFileSystem fs) throws LicenseException {
		this.task = task;
		this.messages = messageList;
		this.args = this.task.getArguments();
		this.modelCompilerId = task.getId();
		this.fileSystem = fs;
		this.environment.setFileSystem(fileSystem);

		this.environment.setMessageList(messages);
		this.serverMode = true;

		// debugLog is set before parsing so the mc.tracing system property turns on tracing;
		// setEnableTracing below reads it.
		if (Boolean.getBoolean("mc.tracing")) {
			this.debugLog.setValue("true");
		}

		// The StateStore handler is static, so it is pointed at this task's messages here and
		// reset to null by runModelCompilerTask when the task finishes.
		StateStore.setExceptionHandler((m, e) -> messages.add(new Message(m, e)));

		// In server mode env and root hold the text of files sent with the task, not paths:
		// loadConfiguration passes env to readFromString, and loadModels passes root to
		// setRootMap.
		this.env.setValue(task.getTextFile("env"));
		this.root.setValue(task.getTextFile("root"));

		messageList.setEnableTracing(debugLog.isSet());

		// The parser fills the Option fields listed in options and returns the remaining
		// arguments; these are kept as the input files.
		Set<String> tmp = new OptionParser(options).parse(messageList, args);

		info(ModelCompiler.TITLE);
		info("Version : 12.1.3.v20250616_1015" + " (backend 2.0.1.20250616_1015)");

		files.addAll(tmp);
		if (showMakeLog.isSet()) {
			messages.showLogInConsole(Boolean.valueOf(showMakeLog.getValue()));
		}

		// The stream is registered as the "messages" task result before export starts, so exported
		// messages reach the caller through getTaskResult.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		setTaskResult("messages", bout);
		messages.startExport(bout, getMessagesExportLocation());

		LicenseCheck.setMessageList(messageList);
		// License precedence: --licenseKey, which becomes a "key:"-prefixed --license value, then
		// --license, and only then the environment variable read here.
		String env_lic = environment.getenv("RSARTE_MODEL_COMPILER_LICENSE");
		if (licenseKey.isSet()) {
			license.setValue(String.format("key:%s", licenseKey.getValue()));
		}
		info("Acquiring license...");
		try {
			LicenseCheck.validateLicense(license.isSet() ? license.getValue() : env_lic, null);
		} catch (LicenseException e) {
			error(e.getMessage());
			throw e;
		}
		info("License is available");

		// Configuration is loaded only after the license check. The resulting working directory is
		// then shared with TCJSFacade.
		loadConfiguration();
		TCJSFacade.setCWD(environment.getCWD().toString());

		if (messageList.wereErrors()) {
			throw new InvalidOptions();
		}
		// Set last, from the environment as loadConfiguration left it.
		messageList.reportWarningsAsErrors(environment.reportWarningsAsErrors());
	}

	/**
	 * Command-line constructor. It exits with 0 for help, no arguments, --version or
	 * --genInternalLicense, and with 1 on a license failure. It throws InvalidOptions when parsing
	 * or configuration recorded errors.
	 */
	public ModelCompiler(DriverMessageList messageList, String[] args) {
		this.messages = messageList;
		this.task = null;
		this.args = args;
		this.serverMode = false;
		this.modelCompilerId = 0;
		this.fileSystem = new DefaultFileSystem(null);
		this.environment.setFileSystem(fileSystem);
		this.environment.setMessageList(messages);
		TCJSFacade.registerBindingsContributor(this);

		Set<String> tmp = new OptionParser(options).parse(messageList, args);

		// In this mode the digest store location comes only from --stateStore. wereChanges and
		// updateChecksums both do nothing useful while StateStore.isSet() is false.
		if (stateStore.isSet()) {
			StateStore.setLocation(URI.createURI(stateStore.getValue()));
		}

		if (verbose.isSet()) {
			messages.setVerbose(verbose.getValue());
		}

		// Shows usage for --help, for no arguments, or for a first argument of /?, /h, -h or
		// -help; usage exits, so nothing below runs.
		if (help.isSet() || args.length == 0 || isHelpArgument(args)) {
			usage();
		}

		info(TITLE);
		info("Version : 12.1.3.v20250616_1015" + " (backend 2.0.1.20250616_1015)");
		// --version stops after the banner, before input files, license or configuration are
		// handled.
		if (version.isSet()) {
			System.exit(0);
		}

		files.addAll(tmp);

		// The --cwd value is expanded before loadConfiguration runs, so variables from the --env
		// file are not yet available to it.
		if (cwd.isSet()) {
			VarReplacer replacer = new VarReplacer(environment);
			String v = replacer.replace(cwd.getValue());
			environment.setCWD(v);
			TCJSFacade.setCWD(v);
		}

		messageList.setEnableTracing(debugLog.isSet());

		if (showMakeLog.isSet()) {
			messages.showLogInConsole(Boolean.valueOf(showMakeLog.getValue()));
		}

		// Here messages are exported only with --exportMsg, tagged with the input file list. The
		// location is resolved against the working directory as set just above.
		if (exportMsg.isSet()) {
			messages.startExport(files.toArray(new String[files.size()]), getMessagesExportLocation());
		}

		LicenseCheck.setMessageList(messageList);
		String env_lic = environment.getenv("RSARTE_MODEL_COMPILER_LICENSE");
		if (licenseKey.isSet()) {
			license.setValue(String.format("key:%s", licenseKey.getValue()));
		}
		info("Acquiring license...");
		try {
			LicenseCheck.validateLicense(license.isSet() ? license.getValue() : env_lic, this.getClass());
			// The internal key is printed only after a successful license check, and the JVM then
			// exits with 0.
			if (genInternalLicense.isSet()) {
				info("Internal license key: %s", LicenseKeyChecker.getInternalKey());
				System.exit(0);
			}
		} catch (LicenseException e) {
			error(e.getMessage());
			System.exit(1);
		}
		info("License is available");

		loadConfiguration();

		if (messageList.wereErrors()) {
			throw new InvalidOptions();
		}
		messageList.reportWarningsAsErrors(environment.reportWarningsAsErrors());
	}

	/**
	 * Reads environment variables, then the options file, then initializes RT variables from
	 * --rteSharedLoc or null. In command-line mode --env is a path, and a value that getPath
	 * cannot turn into a path resets the option so no env file is read. The options file may set
	 * --env itself; if the value differs from the one already read, the new file is read as well.
	 * For example, --env=a.env on the command line and env=b.env in the options file reads a.env
	 * and then b.env. An IOException becomes a message, so the constructor's wereErrors check
	 * turns it into InvalidOptions.
	 */
	void loadConfiguration() {
		Path envPath = null;
		if (env.isSet() && !isServerMode()) {
			envPath = environment.getPath(messages, env.getValue());
			if (envPath == null) {
				env.reset();
			}
		}

		try {
			// Remembers which env file was already read, so the options file causes a second read
			// only when it names a different one.
			String oldEnv = "";
			if (isServerMode() && env.isSet()) {
				environment.readFromString(messages, env.getValue());
			} else if (env.isSet()) {
				oldEnv = env.getValue();
				messages.formatInfo("Loading env variables from: %s", env.getValue());
				environment.read(messages, envPath);
			}

			// The options file is ignored in server mode. Its path is expanded with VarReplacer,
			// and a relative result is resolved against the working directory.
			if (optionsFile.isSet() && !isServerMode()) {
				messages.formatInfo("Loading configuration from: %s", optionsFile.getValue());
				String resolved = VarReplacer.resolveString(environment, optionsFile.getValue());
				Path path = Paths.get(resolved);
				if (!path.isAbsolute()) {
					path = environment.getCWD().resolve(path).normalize();
				}
				// Loading can set more Option values and add input files to files.
				OptionManager.load(path, options, files);
				if (env.isSet() && !oldEnv.equals(env.getValue())) {
					envPath = environment.getPath(messages, env.getValue());
					if (envPath != null) {
						environment.read(messages, envPath);
					}
				}
			}

			environment.initRTVariables(rteSharedLoc.isSet() ? rteSharedLoc.getValue() : null);

			if (dumpEnv.isSet()) {
				trace("Dumping env variables");
				environment.getenv().forEach((k, v) -> messages.formatText("%s = %s", k, v));
			}
		} catch (IOException e) {
			messages.add(new Message(e));
		}
	}

	/**
	 * Only one run may be active per instance: a second call while the running flag is set throws
	 * IllegalStateException. Paths are expanded first, then one of four things happens: xml2js
	 * conversion; model loading and generation; reuse of stored build entries when nothing
	 * changed; or an early return for testLoad, inspect or tcGraph. The finally block always logs
	 * the summary, sets the exit code to the error count when there were errors, releases the flag
	 * and clears the converted-model cache. It returns this so the caller can chain getExitCode.
	 */
	public ModelCompiler run() {
		if (!running.compareAndSet(false, true)) {
			throw new IllegalStateException("This model compiler instance is busy");
		}

		IPlatformURIResolver resolver = null;

		try {
			start();

			// The defaults come from the fields declared in IMessages, and the --ruleConfiguration
			// file is applied after them.
			messages.configure(IMessages.class.getDeclaredFields());
			if (ruleConfiguration.isSet()) {
				messages.configure(ruleConfiguration.getValue());

			}

			info("Expanding paths");

			PathConverter converter = new PathConverter(environment);
			if (!isServerMode()) { // in server mode paths are resolved through the root map
				resolver = ModelCompilerCore.createPlatformURIResolver(environment, getRoots());
			}
			converter.setResolver(resolver);

			// paths is kept in a field because wereChanges, updateChecksums and the StateStore
			// calls below all work per root path.
			this.paths = converter.convert(messages, files);

			// Exit code 1 is set here, but the finally block then replaces it with the error
			// count, which is at least 1 after this error.
			if (files.isEmpty()) {
				error("No input file(s) specified.");
				exitCode.set(1);
			} else {
				// xml2js only converts configurations; loading, generation, StateStore saving and
				// building are all skipped. Server mode passes the root map text, and command-line
				// mode passes getRoots().
				if (xml2js.isSet()) {
					info("Converting transformation configuration to JS format");
					if (isServerMode()) {
						new XML2JS(messages, ModelCompilerCore.createPlatformURIResolver(environment, root.getValue()))
								.convert(this.paths);
					} else {
						new XML2JS(messages, ModelCompilerCore.createPlatformURIResolver(environment, getRoots()))
								.convert(paths);
					}
				} else {
					// buildCode starts from --build and is cleared later for export modes or after
					// generation errors.
					boolean buildCode = build.isSet();
					Collection<IBuildInfo.Entry> buildRoots = Collections.emptyList();

					// Loading is skipped only when --build is given, none of testLoad, inspect,
					// tcGraph or organizeSources is set, and wereChanges() returns false. Because
					// || short-circuits, the digest check runs only when the flags do not already
					// force loading. For example, --build with unchanged digests goes to the else
					// branch and builds from stored entries.
					if (testLoad.isSet() || inspect.isSet() || genTCGraph.isSet() || organizeSources.isSet()
							|| !buildCode || wereChanges()) {
						// The mode is detected even when --tcGraph is unset. loadModels restricts
						// loading whenever the mode is not OFF.
						TCWriter.Mode tcGraphMode = TCWriter.Mode.detect(genTCGraph.getValue());
						loadModels(this.paths, resolver, tcGraphMode);
						ArtModelCompilerUtil.initializeArtModelConversion(paths, this.resourceSet,
								loader.getPlatformURIResolver());

						// A load failure returns here, but the finally block still runs done() and
						// sets the exit code from the error count.
						if (messages.wereErrors()) {
							exitCode.set(messages.errorsCount());
							return this;
						}
						messages.setResolver(loader.getPlatformURIResolver());

						if (testLoad.isSet()) {
							exitCode.set(0);
							return this;
						}

						// Inspection runs a script against the loaded models and returns before
						// any generation.
						if (inspect.isSet()) {
							messages.formatInfo("Executing script '%s' on loaded models", inspect.getValue());
							new Inspector(loader, Paths.get(inspect.getValue())).inspect();
							exitCode.set(0);
							return this;
						}

						// In server mode, EVAL and TARGETS output goes to in-memory streams
						// registered as the "eval" or "targets" task result. Other modes, and
						// command-line mode, use the default factory, which creates a stream for
						// each path.
						if (genTCGraph.isSet()) {
							TCWriter tcWriter = new TCWriter(messages, loader, genTCGraph.getValue());
							TCWriter.Mode mode = tcWriter.getMode();
							TCWriter.IStreamFactory factory;
							if (isServerMode()) {
								factory = new TCWriter.IStreamFactory() {
									@Override
									public OutputStream create(Path path) throws IOException {
										if (mode == TCWriter.Mode.EVAL || mode == TCWriter.Mode.TARGETS) {
											ByteArrayOutputStream bout = new ByteArrayOutputStream();
											ModelCompiler.this.setTaskResult(
													mode == TCWriter.Mode.EVAL ? "eval" : "targets", bout);
											return bout;
										}
										return TCWriter.IStreamFactory.DEFAULT.create(path);
									}

									@Override
									public String getStreamId() {
										if (mode == TCWriter.Mode.EVAL) {
											return String.format("ModelCompilerCall '%s' result", "eval");
										}
										if (mode == TCWriter.Mode.TARGETS) {
											return String.format("ModelCompilerCall '%s' result",
													"targets");
										}
										return TCWriter.IStreamFactory.DEFAULT.getStreamId();
									}
								};
							} else {
								factory = TCWriter.IStreamFactory.DEFAULT;
							}
							// DOTFILE output always returns before generation. In server mode the
							// node count, edge count and maximum out-edges are also returned, as
							// three ints in a GZIP stream, under "tcGraphSize".
							if (mode == TCWriter.Mode.DOTFILE) {
								tcWriter.writeToDotFile(tcGraphOpts);
								if (isServerMode()) {
									ByteArrayOutputStream bout = new ByteArrayOutputStream();
									// Closing the DataOutputStream finishes the GZIP data. The
									// bytes are read from bout later, in getTaskResult.
									try (DataOutputStream dout = new DataOutputStream(new GZIPOutputStream(bout))) {
										dout.writeInt(tcWriter.nodeCount);
										dout.writeInt(tcWriter.edgeCount);
										dout.writeInt(tcWriter.maxOutEdges);
									} catch (IOException e) {
									}
									setTaskResult("tcGraphSize", bout);
								}

								return this;
							}

							tcWriter.write(factory);

							// Only the OFF mode falls through to code generation after writing the
							// graph.
							if (mode != TCWriter.Mode.OFF) {
								return this;
							}
						}

						// The warning count is taken before generation so that only warnings
						// raised by generation decide the codegen status below.
						int nWarnings = messages.warningsCount();

						generate();

						// ArtTCConverter writes one converted configuration for each build task of
						// the loader into the generator's output location.
						if (exportArt.isSet()) {
							ArtTCConverter artTCs = new ArtTCConverter(messages, generator.getOutputLocation(), loader);
							messages.formatInfo("Exported transformation configuration to %s",
									generator.getOutputLocation().toString());
							for (IModelBuildTask task : loader.getBuildTasks()) {
								artTCs.generateArtTC(task);
							}
						}

						// Export modes never build. On errors the codegen status is marked as
						// problematic and the build is cancelled. Without errors, new warnings
						// mark the status too. Otherwise checksums are updated unless generateMode
						// is NONE, which configureGenerator also sets for --organizeSources. Build
						// roots come from the generator whenever there were no errors.
						if (generateForExport.isSet() || exportArt.isSet()) {
							buildCode = false;
						} else {
							if (messages.wereErrors()) {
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
						}
					} else {
						// Nothing is loaded. Each root's build entry comes from StateStore, and a
						// root with no stored entry is warned about and left out of the build.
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

					// Reached after generation or after stored entries were read, and before the
					// build step.
					StateStore.save(messages);

					// Roots are built in order. A non-zero Builder status stops the remaining
					// roots unless --keepBuilding is set. The exit code reflects a build only
					// through errors added to messages, because it is set solely from the error
					// count.
					if (buildCode) {
						info("Building generated code...");
						messages.startBuildLog(files.toArray(new String[files.size()]));
						for (IBuildInfo.Entry entry : buildRoots) {
							messages.formatInfo("Building %s", entry.getLocation());
							int status = new Builder(environment, messages, entry).build();
							if (status != 0 && !keepBuilding.isSet()) {
								break;
							}
							messages.formatInfo("Done %s", entry.getLocation());
						}
					}
				}
			}
		} finally {
			// Runs even when an exception escapes, so the summary and the export end are always
			// written and the instance can be run again.
			done();
			if (messages.wereErrors()) {
				exitCode.set(messages.errorsCount());
			}
			running.set(false);
			ArtModelCompilerUtil.clearConvertedModelCache();
		}

		return this;
	}

	/**
	 * Returns true as soon as any reason to regenerate is found, checked in this order: no state
	 * store, missing digest data files, any root whose codegen status is not 3, a changed build
	 * configuration, and any root without digests or with a changed file. It returns false only
	 * when every root passes every check. For example, with two roots where the second has status
	 * 2, it reports the failed previous run and returns true without checking configurations or
	 * files.
	 */
	boolean wereChanges() {
		if (!StateStore.isSet()) {
			return true;
		}
		if (!StateStore.digestDataFilesExist(paths)) {
			return true;
		}

		messages.formatInfo(
				"File digest : Checking status of previous code generation and detecting changes in model files...");

		for (Path rootConfig : paths) {
			byte codegenStatus = StateStore.getCodegenStatus(rootConfig, messages);
			// Status 2 is reported as a failed previous generation; any other value except 3 is
			// reported as no information.
			if (codegenStatus != 3) {
				if (codegenStatus == 2) {
					messages.formatInfo("File digest : Previous code generation did not succeed");
				} else {
					messages.formatInfo("File digest : There is no information about previous code generation");
				}
				return true;
			}
		}

		for (Path rootConfig : paths) {
			String bvConfig = StateStore.getBuildVariantsConfig(rootConfig, messages);
			// Example: a stored config of "debug" with --buildConfig=release is a change; a stored
			// "debug" with no --buildConfig is also a change; no stored value and no option is
			// not.
			if (buildConfig.isSet()) {
				if (!buildConfig.getValue().equals(bvConfig)) {
					messages.formatInfo("File digest : Detected change in build variants configuration");
					return true;
				}
			} else if (bvConfig != null) {
				messages.formatInfo("File digest : Detected change in build variants settings");
				return true;
			}
		}

		for (Path rootConfig : paths) {
			FSChangeUtils.FileDigest[] digest = StateStore.getFileDigest(rootConfig, messages);
			if (digest == null || digest.length == 0) {
				messages.formatInfo("File digest : There is no information about model files");
				return true;
			}

			// The list of modified files is built only for tracing; the decision itself uses
			// isAnyChanged below.
			if (messages.isTraceEnabled()) {
				trace("Detecting modified files");
				FSChangeUtils.detectChangedFiles(digest).forEach((p) -> trace("Modified file %s", p));
			}

			Path changedFile = FSChangeUtils.isAnyChanged(digest);
			if (changedFile != null) {
				messages.formatInfo("File digest (%s) : Detected changes in %s", rootConfig.getFileName(), changedFile);
				return true;
			}
		}

		messages.formatInfo(
				"File digest : Previous code generation succeeded, build info and model files did not change, code generation can be skipped");

		return false;
	}

	/**
	 * Switches the general, TC and source validation flags together to the same value.
	 */
	void setAllDisableValidationOptions(ICPPGenerator generator, boolean value) {
		generator.setOption(ICPPGenerator.Option.DISABLE_VALIDATION, value);
		generator.setOption(ICPPGenerator.Option.DISABLE_TC_VALIDATION, value);
		generator.setOption(ICPPGenerator.Option.DISABLE_SOURCE_VALIDATION, value);
	}

	/**
	 * Needs loader from loadModels. parseGenerateMode runs first because several options below
	 * depend on generateMode. The output location is also pushed into the resolver's environment.
	 * Returns the same generator so generate() can chain generate() on it.
	 */
	ICPPGenerator configureGenerator(ICPPGenerator generator) {
		parseGenerateMode();

		Path outputLocation = getOutputLocation();
		loader.getPlatformURIResolver().getEnv().setOutputLocation(outputLocation);

		// Makefiles are generated for ALL and MAKE, sources for ALL and SOURCE. CDT project info
		// is null when the mode is NONE. A CPPGenFilter is installed only when --genSource or
		// --genUnit is given.
		generator
				.setMessageList(messages)
				.setModelLoader(this.loader)
				.setOption(ICPPGenerator.Option.WRITE_MAP_INFO, exportModelMapping.getValue())
				.setOption(ICPPGenerator.Option.EXPORT_ART, exportArt.isSet())
				.setOption(ICPPGenerator.Option.GENERATE_CDT_PROJECT_INFO, generateMode == GenerateMode.NONE ? null
						: genCDTProjectInfo.getValue())
				.setOption(ICPPGenerator.Option.GENERATE_STD_INCLUDE_PATHS, genStdIncludePaths.isSet())
				.setOption(ICPPGenerator.Option.GENERATE_MAKEFILES,
						generateMode == GenerateMode.ALL || generateMode == GenerateMode.MAKE)
				.setOption(ICPPGenerator.Option.GENERATE_SOURCES,
						generateMode == GenerateMode.ALL || generateMode == GenerateMode.SOURCE)
				.setOption(ICPPGenerator.Option.GENERATE_FOR_EXPORT, generateForExport.isSet())
				.setOption(ICPPGenerator.Option.OUTPUT_LOCATION, outputLocation)
				.setOption(ICPPGenerator.Option.INCLUSIVE_MAKEFILE, inclusiveBatch.isSet())
				.setOption(ICPPGenerator.Option.GENERATE_BUILD_INFO, build.isSet())
				.setOption(ICPPGenerator.Option.SOURCE_OVERWRITE, forceOverwrite.isSet())
				.setOption(ICPPGenerator.Option.GENERATE_SYNC_MAP, syncMap.getValue())
				.setOption(ICPPGenerator.Option.CODE_COMPLIANCE_CLANG_TIDY,
						codeCompliance.isSet() && codeCompliance.getValue().equalsIgnoreCase("clang-tidy"))
				.setOption(ICPPGenerator.Option.AUTO_COMPUTE_ABSTRACT_PROPERTY,
				        autoComputeAbstractProperty.isSet())
				.setFilter(((!genSource.isSet()) && (!genUnit.isSet())) ? null
						: new CPPGenFilter(environment, messages, genSource.getValue(), genUnit.getValue()));

		// An option given without a value gets a default: build "all", genModelRules "full",
		// genBuildInfoRules "js", list "TCs".
		if (build.isSet()) {
			String value = build.getValue();
			if (value == null) {
				value = "all";
			}
			generator.setOption(ICPPGenerator.Option.BUILD, value);
		}

		// With --pathmap set, --genModelRules is reported as an error and not passed to the
		// generator.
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

		// "off" disables all three validations and makes the message list ignore errors. Any other
		// value first enables all three, then applies +name or -name tokens, where only tc and
		// sources are recognized. For example, "-tc+sources" leaves general and source validation
		// on and turns TC validation off.
		if (validate.isSet()) {
			String value = validate.getValue();
			if (!"off".equals(value)) {
				setAllDisableValidationOptions(generator, false);
				// A token is a + or - followed by word characters; find skips any text between
				// tokens.
				Pattern pattern = Pattern.compile("((\\+|\\-)(\\w+))");
				Matcher m = pattern.matcher(value);
				while (m.find()) {
					boolean enable = m.group(2).equals("+");
					boolean disable = m.group(2).equals("-");
					if (disable || enable) {
						String rule = m.group(3);
						if ("tc".equals(rule)) {
							generator.setOption(ICPPGenerator.Option.DISABLE_TC_VALIDATION, disable);
						} else if ("sources".equals(rule)) {
							generator.setOption(ICPPGenerator.Option.DISABLE_SOURCE_VALIDATION, disable);
						}
					}
				}
			} else {
				messages.setIgnoreErrors(true);
				setAllDisableValidationOptions(generator, true);
			}
		}

		// In server mode, checksum info is written through a GZIP stream into the "checksums" task
		// result; in command-line mode only an info message is logged.
		if (exportModelMapping.isSet()) {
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

		// generateMode is set to NONE after the makefile and source options above were already
		// computed. run() reads it after generation, so checksums are not updated in this case.
		// Output goes to System.out on the command line or to the "organizedSources" result in
		// server mode.
		if (organizeSources.isSet()) {
			generateMode = GenerateMode.NONE;
			if (!isServerMode()) {
				generator.setOption(ICPPGenerator.Option.ORGANIZE_SOURCES, System.out);
			} else {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				generator.setOption(ICPPGenerator.Option.ORGANIZE_SOURCES, bout);
				setTaskResult("organizedSources", bout);
			}
		}

		if (cplusplusCodeStd.isSet()) {
			generator.setOption(ICPPGenerator.Option.CPLUSPLUS_CODE_STD_DEFAULT,
			        cplusplusCodeStd.getValue());
		}
		else {
            // Default
            generator.setOption(ICPPGenerator.Option.CPLUSPLUS_CODE_STD_DEFAULT, "c++17");			
		}


		// In server mode the data starts from the task's "refactor" binary file, otherwise from
		// null. generate() puts the collected data into the "refactor" result.
		MCRefactoringData refactorData = MCRefactoringData.create(messages,
				task != null ? task.getBinaryFile("refactor") : null);
		generator.setOption(ICPPGenerator.Option.COLLECT_REFACTOR_DATA, refactorData);

		// Both options must be set, the same condition configureBuildVariants uses before loading
		// variants.
		if (buildConfig.isSet() && buildVariants.isSet()) {
			generator.setOption(ICPPGenerator.Option.BUILD_VARIANT_SCRIPT, buildVariants.getValue());
			generator.setOption(ICPPGenerator.Option.BUILD_CONFIG, buildConfig.getValue());
		}

		return generator;
	}

	/**
	 * Without --out the working directory is used. Otherwise variables are expanded and a relative
	 * path is resolved against the working directory, so --out=gen with a working directory of
	 * /work gives /work/gen.
	 */
	Path getOutputLocation() {
		if (!outputLocation.isSet()) {
			return environment.getCWD();
		}

		String resolved = VarReplacer.resolveString(environment, outputLocation.getValue());
		Path path = Paths.get(resolved);
		if (!path.isAbsolute()) {
			path = environment.getCWD().resolve(path).normalize();
		}
		return path;
	}

	/**
	 * Returns null without --exportMsg. Unlike --out, the value gets no variable expansion.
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
	 * The default is SOURCE with --exportArt and ALL otherwise. Values are matched without case,
	 * so --generate=MAKEFILE gives MAKE. An unknown value is reported as an error and leaves
	 * generateMode unchanged.
	 */
	void parseGenerateMode() {
		GenerateMode defaultMode = exportArt.isSet() ? GenerateMode.SOURCE : GenerateMode.ALL;

		if (!generate.isSet()) {
			generateMode = defaultMode;
			return;
		}

		String value = generate.getValue();
		if (value == null) {
			generateMode = defaultMode;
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
			error("Invalid generate mode" + " --generate=%s", value);
		}
	}

	/**
	 * Does nothing without a state store. All loaded model files and all generated makefiles are
	 * digested together, and that one array is stored for every root path with the current
	 * --buildConfig. A build entry is stored only when the generator has a location and a command
	 * for that root. If digesting throws, a null digest is stored.
	 */
	void updateChecksums() {
		if (!StateStore.isSet()) {
			return;
		}

		info("File digest : Updating checksums and build info after successful code generation...");

		List<Path> affectedFiles = new ArrayList<>(loader.getAllLoadedFiles());
		affectedFiles.addAll(generator.getMakefiles());

		Path[] locations = affectedFiles.toArray(new Path[0]);

		FSChangeUtils.FileDigest[] digest = null;
		try {
			digest = FSChangeUtils.digest(locations);
		} catch (IOException e) {
			e.printStackTrace();
			digest = null;
		}

		for (Path path : paths) {
			IBuildInfo.Entry buildEntry = generator.getBuildInfo().getBuildEntry(path);
			if (buildEntry == null || buildEntry.getLocation() == null || buildEntry.getCommand() == null) {
				warning("File digest : Can not find build information for %s", path);
				StateStore.updateFileDigest(path, digest, buildConfig.isSet() ? buildConfig.getValue() : null, null);
			} else {
				StateStore.updateFileDigest(path, digest, buildConfig.isSet() ? buildConfig.getValue() : null,
						new StateStore.BuildEntry(buildEntry.getLocation()
								.toString(),
								buildEntry.getCommand(), buildEntry.getArguments()));
			}
		}
	}

	/**
	 * A new generator is created on each call. The loaded files become StateStore's preload queue,
	 * which runModelCompilerTask hands to the next task's file system.
	 */
	void generate() {
		generator = CPPGeneratorFacade.createCPPGenerator();
		configureGenerator(this.generator).generate();
		StateStore.setPreloadQueue(loader.getAllLoadedFiles());
		setTaskResult("refactor", MCRefactoringData.get(generator));
	}

	/**
	 * Records the start time that done() subtracts to get the elapsed time.
	 */
	void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * The elapsed time is shortened from ISO-8601 form; for example, 75.5 seconds, "PT1M15.5S",
	 * becomes "1 min 15.5 s". endExport closes the message export in both modes.
	 */
	void done() {
		long end = System.currentTimeMillis() - startTime;
		Duration dur = Duration.ofMillis(end);
		info("Model Compiler completed with %d error(s) and %d warning(s)", messages.errorsCount(),
				messages.warningsCount());
		info("Done. Elapsed time %s", dur.toString()
				.replace("PT", "")
				.replace("H", " h ")
				.replace("M", " min ")
				.replace("S", " s"));
		if (timing.isSet()) {
			writeTiming(dur);
		}
		messages.endExport();
	}

	/**
	 * Appends one line for each run, with fields separated by two spaces: milliseconds, the
	 * shortened duration, the resource count (0 when no models were loaded), then the input files.
	 * Any exception is caught and ignored, so timing output never ends a run.
	 */
	private void writeTiming(Duration dur) {
		try {
			Path path = Paths.get(timing.getValue());
			try (PrintWriter writer = new PrintWriter(
					Files.newBufferedWriter(path, StandardOpenOption.APPEND, StandardOpenOption.CREATE));) {
				writer.print(dur.toMillis());
				writer.print("  ");
				writer.print(dur.toString()
						.replace("PT", "")
						.replace("H", " h ")
						.replace("M", " min ")
						.replace("S", " s"));
				writer.print(" " + (resourceSet != null ? resourceSet.getResources()
						.size() : 0));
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
	 * A new loader is created on each call. Server mode resolves through the root map, and
	 * command-line mode through the resolver and getRoots(). Any TC graph mode loads only
	 * transformation configurations, and DOTFILE also ignores unresolved references. Build
	 * variants and the output location are set before load.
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
				loader.getLoadOptions()
						.put("loadOnlyTCs", true);
			}
			if (mode == TCWriter.Mode.DOTFILE) {
				loader.getLoadOptions()
						.put("ignoreUnresolvedRefs", true);
			}

			configureBuildVariants(loader, paths);

			loader.setOutputLocation(getOutputLocation());

			try {
				loader.load(paths);
			} catch (Resource.IOWrappedException e) {
				List<Path> affectedFiles = new ArrayList<>(loader.getAllLoadedFiles());
				for (Path path : affectedFiles) {
					String str = path.toString();
					if (str.contains("emx")) {
						this.messages.add(new Message(MessageKind.WARNING,
								"The resource "
										+ URI.createPlatformResourceURI(path.toString(), true)
												.toString()
										+ " was found to have EClass and/or EStructuralFeature entries that do not exist in the schema. Was it saved in a newer version of the tool? The unrecognized content will be ignored."));
					}
				}
			}
			resourceSet = loader.getResourceSet();
		} catch (IOException e) {
			handleException(e);
		}
	}

	/**
	 * In server mode the pathmap comes only from the task's "pathmap" binary file, so --pathmap is
	 * consulted only when there is no task. --tcLoad=strict turns off conversion of prerequisite
	 * configurations.
	 */
	void configureLoader(IRTModelLoader loader) {
		if (fileSystem instanceof RTRemoteFileSystem) {
			((RTRemoteFileSystem) fileSystem).setResolver(loader.getPlatformURIResolver());
		}

		if (tcLoad.isSet() && "strict".equals(tcLoad.getValue())) {
			trace("Loading of prerequisite transformation configurations is disabled.");
			loader.getLoadOptions()
					.put("ITransformConfigConverter.CONVERT", 0);
		}

		if (tcFormat.isSet()) {
			loader.getLoadOptions()
					.put("TCFormat", ModelCompilerCore.TCFormat.parse(tcFormat.getValue()));
		}

		if (task != null) {
			byte[] pathmap = (byte[]) task.getFiles()
					.get("pathmap");
			if (pathmap != null) {
				loader.loadPathmap(new ByteArrayInputStream(pathmap), IRTModelLoader.PathmapFileFormat.BINARY);
			}
		} else if (this.pathmap.isSet()) {
			String resolved = VarReplacer.resolveString(environment, this.pathmap.getValue());
			Path path = Paths.get(resolved);
			if (!path.isAbsolute()) {
				path = environment.getCWD().resolve(path).normalize();
			}
			loader.loadPathmap(path);
		}

		loader.setTrackResouces(true);

		if (exportArt.isSet()) {
			loader.getLoadOptions().put("exportArt", true);
		}
	}

	/**
	 * Converts build-variant messages to message kinds; any kind other than ERROR or WARNING is
	 * added as INFO.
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
	 * Acts only when both --buildVariants and --buildConfig are set and there is at least one
	 * path. The variants file must end in .js. Only the first input path is previewed to get its
	 * configuration. The build variants are handed to the loader before initialization, so they
	 * stay attached even when a later step fails and returns. Each of the two stages, initialize
	 * and parseBuildConfig, is followed by reporting its messages and checking isOk.
	 */
	void configureBuildVariants(IRTModelLoader loader, Path[] paths) {
		if (this.buildVariants.isSet() && buildConfig.isSet()) {
			if (paths.length == 0) {
				return;
			}

			Path path = getPathFromCommandLineOption(this.buildVariants);
			if (path == null) {
				return;
			}
			if (!path.getFileName()
					.toString()
					.endsWith(".js")) {
				messages.formatError("JavaScript file *.js is expected for --%s option", this.buildVariants.name);
				return;
			}
			messages.formatInfo("Loading build variants from %s", path.toString());

			IJSPreviewer previewer = TCJSFacade.getJSPreviewer();
			String pathString = paths[0].toString();
			previewer.addFile(pathString);
			previewer.execute();
			IBuildVariants buildVariants = TCJSFacade.createBuildVariants(environment.getCWD());
			loader.setBuildVariants(buildVariants);
			buildVariants.initialize(path, previewer.getTC(pathString));

			reportBuildVariantsMessages(buildVariants);
			if (!buildVariants.isOk()) {
				messages.formatError("Failed to load build variants from JavaScript file: %s", path.toString());
				return;
			}

			String config = buildConfig.getValue();
			messages.formatInfo("Build configuration: %s", config);
			buildVariants.parseBuildConfig(config);

			reportBuildVariantsMessages(buildVariants);
			if (!buildVariants.isOk()) {
				messages.formatError("Failed to load build configuration: %s", config);
				return;
			}
		}
	}

	/**
	 * Expands variables, then rejects an empty result or an invalid path by returning null. A
	 * relative path is resolved against the working directory. A path that does not exist is
	 * reported as an error but still returned.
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
			messages.formatError("File path specified for --%s is invalid: %s", option.name, e.getLocalizedMessage());
			return null;
		}
		if (!path.isAbsolute()) {
			path = environment.getCWD().resolve(path).normalize();
		}
		if (!Files.exists(path)) {
			messages.formatError("--%s points to non-existing file or directory: %s", option.name, path);
		}
		return path;
	}

	/**
	 * Falls back to the working directory as the only root, with a warning, when --root is absent.
	 */
	String[] getRoots() {
		if (root.isSet()) {
			return root.values();
		}
		messages.formatWarning("--root option is missing. Current working dir will be used instead");
		return new String[] { environment.getCWD().toString() };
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

	public boolean isRunning() {
		return running.get();
	}

	public int getExitCode() {
		return exitCode.get();
	}

	public IRTModelLoader getLoader() {
		return loader;
	}

	/**
	 * ModelCompilerServer decides from the arguments whether to serve tasks or run once.
	 */
	public static void main(String[] args) {
		if (ModelCompilerServer.isServerMode(args)) {
			ModelCompilerServer.runServer(args);
		} else {
			runModelCompiler(args);
		}
	}

	/**
	 * Copies results into a TreeMap so they are encoded in key order. Streams are read at this
	 * moment, so data written after registration is included. Values that are neither streams nor
	 * byte arrays are left out, and null means there are no results at all.
	 */
	public byte[] getTaskResult() {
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
	 * Ignored in command-line mode and for a null id or result; a repeated id replaces the earlier
	 * result.
	 */
	public void setTaskResult(String id, Object result) {
		if (!isServerMode()) {
			return;
		}
		if (id != null && result != null) {
			taskResult.put(id, result);
		}
	}

	/**
	 * Creates a message list, silent or logging to a file, and stores it in the caller's map under
	 * the task id. It builds a server-mode compiler over a file system made from LINKED_RESOURCES,
	 * the StateStore preload queue and a tracer that prints only with mc.tracing. Errors are
	 * caught and added as messages, except InvalidOptions and LicenseException, which were already
	 * reported, and the method then returns null. The returned compiler has already been disposed,
	 * so getLoader returns null, while getTaskResult and getExitCode still work.
	 */
	public static ModelCompiler runModelCompilerTask(ModelCompilerCall task, Map<Long, MessageList> map, int rtePort)
			throws Exception {
		DriverMessageList messages = null;
		ModelCompiler compiler = null;
		try {
			messages = createMessageList(task);
			messages.setServerMode(true);
			map.put(task.getId(), messages);
			compiler = new ModelCompiler(messages, task,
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
			TCJSFacade.registerBindingsContributor(compiler);
			compiler.run();
			return compiler;
		} catch (Throwable e) {
			if (messages != null) {
				if (!(e instanceof InvalidOptions) && !(e instanceof LicenseException)) {
					messages.add(new Message(e));
				}
				messages.endExport();
			}
		} finally {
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
	 * Disposes the loader and, when it is an RTResourceSet, the resource set. Clearing loader
	 * makes a second call do nothing.
	 */
	void dispose() {
		if (this.loader != null) {
			this.loader.dispose();
			if (this.resourceSet instanceof RTResourceSet) {
				if (this.resourceSet.getResources() != null) {
					((RTResourceSet) this.resourceSet).dispose();
					this.resourceSet = null;
				}
			}
			this.loader = null;
		}
	}

	/**
	 * A silent task gets a message list with no log file.
	 */
	static DriverMessageList createMessageList(ModelCompilerCall task) throws IOException {
		if (task.isSilent()) {
			return new DriverMessageList();
		}
		ModelCompilerServer.logMCServer("DriverMessageList is printing to %s", task.getLogFilePath());
		return new DriverMessageList(task.getLogFilePath());
	}

	/**
	 * Exits with the error count when it is positive and otherwise returns normally. Any exception
	 * exits with 1, and InvalidOptions is not added again because its errors were already
	 * reported.
	 */
	public static void runModelCompiler(String[] args) {
		DriverMessageList messages = new DriverMessageList();
		try {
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
	 * The task id in server mode; 0 on the command line.
	 */
	@Override
	public String getId() {
		return String.valueOf(modelCompilerId);
	}

	@Override
	public void contribute(Bindings bindings) {
		bindings.put("MSG", new TCJSMessageList(messages));
	}

	public boolean isServerMode() {
		return serverMode;
	}

	/**
	 * Each Option carries its command-line name, which differs from the field name for a few
	 * fields, such as out, optionsfile, tcGraph and codeStandard. A field is seen by OptionParser
	 * and OptionManager only if it is listed in options.
	 */
	final Option help = new Option("help");

	final Option debugLog = new Option("debugLog");

	final Option testLoad = new Option("testLoad", 1);
	final Option tcLoad = new Option("tcLoad", 2);
	final Option root = new Option("root", 2);

	final Option timing = new Option("timing", 2);

	final Option license = new Option("license", 2);
	final Option licenseKey = new Option("licenseKey", 2);

	final Option optionsFile = new Option("optionsfile", 2);
	final Option outputLocation = new Option("out", 2);
	final Option env = new Option("env", 2);
	final Option build = new Option("build", 1);
	final Option generate = new Option("generate", 2);
	final Option generateForExport = new Option("generateForExport");
	final Option genSource = new Option("genSource", 2);
	final Option genUnit = new Option("genUnit", 2);
	final Option cwd = new Option("cwd", 2);

	final Option genModelRules = new Option("genModelRules", 1);
	final Option genBuildInfoRules = new Option("genBuildInfoRules", 1);
	final Option genCDTProjectInfo = new Option("genCDTProjectInfo", 2);
	final Option genStdIncludePaths = new Option("genStdIncludePaths");

	final Option list = new Option("list", 1);

	final Option inclusiveBatch = new Option("inclusiveBatch", 0);
	final Option verbose = new Option("verbose", 2);
	final Option forceOverwrite = new Option("forceOverwrite", 0);
	final Option dumpEnv = new Option("dumpEnv");
	final Option rteSharedLoc = new Option("rteSharedLoc", 2);
	final Option version = new Option("version");

	final Option validate = new Option("validate", 2);
	final Option exportArt = new Option("exportArt", 0);

	final Option exportMsg = new Option("exportMsg", 2);
	final Option exportModelMapping = new Option("exportModelMapping", 2);
	final Option inspect = new Option("inspect", 2);
	final Option showMakeLog = new Option("showMakeLog", 1);
	final Option tcFormat = new Option("tcFormat", 1);
	final Option xml2js = new Option("xml2js", 0);

	final Option genInternalLicense = new Option("genInternalLicense");

	final Option buildVariants = new Option("buildVariants", 2);
	final Option buildConfig = new Option("buildConfig", 2);
	final Option syncMap = new Option("syncMap", 2);

	final Option genTCGraph = new Option("tcGraph", 2);
	final Option tcGraphOpts = new Option("tcGraphOpts", 2);
	final Option pathmap = new Option("pathmap", 2);
	final Option stateStore = new Option("stateStore", 2);

	final Option keepBuilding = new Option("keepBuilding", 0);

	final Option organizeSources = new Option("organizeSources");

	final Option cplusplusCodeStd = new Option("codeStandard", 2);
    final Option codeCompliance = new Option("codeCompliance", 2);

    final Option autoComputeAbstractProperty = new Option("autoComputeAbstractProperty");
	
	final Option ruleConfiguration = new Option("ruleConfiguration", 2);

	final boolean serverMode;
	final long modelCompilerId;

	/**
	 * Concurrent map of named results. getTaskResult encodes only ByteArrayOutputStream and byte[]
	 * values.
	 */
	final Map<String, Object> taskResult = new ConcurrentHashMap<>();

	/**
	 * The set of options the parser and the options file can set; a new Option field must be added
	 * here to be recognized.
	 */
	final Option[] options = new Option[] { buildVariants, buildConfig, forceOverwrite, verbose, inclusiveBatch,
			generate, generateForExport, genModelRules, genBuildInfoRules, genCDTProjectInfo, genStdIncludePaths, list,
			cwd, help, debugLog, testLoad, root, tcLoad, timing, license, licenseKey, optionsFile, organizeSources,
			outputLocation, env, build, genSource, genUnit, dumpEnv, rteSharedLoc, version, validate, exportArt,
			exportMsg, exportModelMapping, inspect, showMakeLog, tcFormat, xml2js, genInternalLicense, syncMap,
			genTCGraph, pathmap, stateStore, keepBuilding, tcGraphOpts,
			cplusplusCodeStd, codeCompliance, autoComputeAbstractProperty, ruleConfiguration };
			
	final Env environment = new Env();
	final IRTFileSystem fileSystem;
	final DriverMessageList messages;
	final ModelCompilerCall task;

	/**
	 * Keeps input files in argument order and drops duplicate arguments.
	 */
	final Set<String> files = new LinkedHashSet<>();
	ResourceSet resourceSet;
	long startTime;
	/**
	 * Guards run against overlapping calls on one instance.
	 */
	final AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Read by callers through getExitCode; run sets it to the error count whenever errors were
	 * reported.
	 */
	final AtomicInteger exitCode = new AtomicInteger(0);
	final String[] args;
	Path[] paths;
	ICPPGenerator generator;
	IRTModelLoader loader;
	/**
	 * Starts as ALL and is replaced by parseGenerateMode during configureGenerator.
	 */
	GenerateMode generateMode = GenerateMode.ALL;

	/**
	 * ALL generates makefiles and sources, MAKE only makefiles, SOURCE only sources, and NONE
	 * neither, with no CDT project info and no checksum update after generation.
	 */
	enum GenerateMode {
		ALL, MAKE, SOURCE, NONE
	}

	/**
	 * Thrown after the option errors were already added to the message list, so both entry points
	 * skip adding it as another message.
	 */
	public static class InvalidOptions extends IllegalArgumentException {
		private static final long serialVersionUID = -2724793799085201556L;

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

}
