/*
 * Repeats the command-line compiler's steps for tests. copyResources puts a resource folder on
 * disk, one of the load overloads builds the environment and loader and loads the given models,
 * and createGenerator returns a C++ generator configured on that loader. Every public load variant
 * passes to the private load, filling the options it does not take with null or an empty map.
 * createGenerator refuses to run once the shared message list holds errors, and endRun clears the
 * converted-model cache between runs in one JVM.
 */
package com.ibm.xtools.modelcompiler.testutil;

import com.hcl.xtools.modelcompiler.common.messages.IMessages;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.metamodel.MMUtils;
import com.hcl.xtools.modelcompiler.common.utils.DefaultFileSystem;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.rtist.metamodel.MetaModelUML;
import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSPreviewer;
import com.hcl.xtools.transform.tcjs.impl.EvalError;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;
import com.ibm.xtools.modelcompiler.driver.ModelCompiler;
import com.ibm.xtools.modelcompiler.driver.impl.DriverMessageList;
import com.ibm.xtools.modelcompiler.generator.cpp.CPPGeneratorFacade;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator.Option;
import com.ibm.xtools.modelcompiler.generator.cpp.MCRefactoringData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Loads models and generates code as ModelCompiler.run() does after its constructor (the licence
 * gate), with default options: no pathmap, no build variants, no Art export.
 */
public final class McTestSupport {

	static {
		// The static block runs once, when the class is first used, so the UML metamodel is
		// registered before any load.
		MMUtils.registerMM("uml", new MetaModelUML()); // as MCRTist.main
	}

	private McTestSupport() {
	}

	/** Copies the test resource folder {@code dir} into {@code target} and returns the copy. */
	public static Path copyResources(String dir, Path target) throws Exception {
		// The resource folder must be a plain directory on the class path, because its URI is
		// turned into a file-system path.
		Path source = Paths.get(McTestSupport.class.getResource("/" + dir).toURI());
		try (Stream<Path> files = Files.walk(source)) {
			// Files.walk yields a folder before its contents, so each directory is created before
			// any file is copied into it.
			for (Path file : (Iterable<Path>) files::iterator) {
				// The relative part is passed as a string so that it resolves against target even
				// when the two paths use different file systems. For example,
				// rt/ws/RTProj/Model.emx becomes target/RTProj/Model.emx: the contents land
				// directly in target, which is the path returned.
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					// Files.copy with no options throws if the copy already exists, so target must
					// not already hold these files.
					Files.copy(file, copy);
				}
			}
		}
		return target;
	}

	/**
	 * The environment set up by the ModelCompiler constructor after the licence check, then run() up to
	 * loadModels + configureLoader + initializeArtModelConversion; {@code root} is --root and --cwd.
	 */
	public static IRTModelLoader load(MessageList messages, Path root, Path out, Path... files) throws Exception {
		return load(messages, root, out, null, null, null, Map.of(), files);
	}

	/** As {@link #load}, with --env={@code env}. */
	public static IRTModelLoader loadWithEnv(MessageList messages, Path root, Path out, Path env, Path... files)
			throws Exception {
		return load(messages, root, out, env, null, null, Map.of(), files);
	}

	/** As {@link #loadWithEnv}, with --buildVariants={@code script} --buildConfig={@code config}. */
	public static IRTModelLoader loadWithBuildVariants(MessageList messages, Path root, Path out, Path env, Path script,
			String config, Path... files) throws Exception {
		return load(messages, root, out, env, script, config, Map.of(), files);
	}

	/** As {@link #load}, with the load options configureLoader puts (e.g. "exportArt" for --exportArt). */
	public static IRTModelLoader load(MessageList messages, Path root, Path out, Map<String, Object> loadOptions,
			Path... files) throws Exception {
		return load(messages, root, out, null, null, null, loadOptions, files);
	}

	private static IRTModelLoader load(MessageList messages, Path root, Path out, Path envFile, Path script, String config,
			Map<String, Object> loadOptions, Path... files) throws Exception {
		// Env receives its file system and message list first, and the CWD is set before the env
		// file is resolved, so a relative env path is read against root.
		Env env = new Env().setFileSystem(new DefaultFileSystem(null)).setMessageList(messages);
		env.setCWD(root);
		Path envPath = envFile == null ? null : env.getPath(messages, envFile.toString()); // loadConfiguration
		if (envPath != null) {
			env.read(messages, envPath);
		}
		env.initRTVariables(null);
		TCJSFacade.setCWD(root.toString());
		// Any error from reading the env file stops the load here with InvalidOptions, before a
		// loader is built.
		if (messages.wereErrors()) {
			throw new ModelCompiler.InvalidOptions();
		}
		messages.reportWarningsAsErrors(env.reportWarningsAsErrors());
		messages.configure(IMessages.class.getFields()); // run()
		String[] roots = { root.toString() };
		IRTModelLoader loader = ModelCompilerCore.createModelLoader();
		loader.setEnv(env);
		loader.setMessageList(messages);
		// The resolver is built from the same env and the single root. The Art conversion, the
		// message list and createGenerator all reuse it later.
		loader.setPlatformURIResolver(ModelCompilerCore.createPlatformURIResolver(env, roots));
		loader.setRoots(roots);
		loader.setTrackResouces(true);
		loader.getLoadOptions().putAll(loadOptions);
		if (script != null) { // ModelCompiler.configureBuildVariants
			IJSPreviewer previewer = TCJSFacade.getJSPreviewer();
			// Only the first model file is previewed and its TC is handed to the variants, so
			// files must not be empty when a script is given.
			previewer.addFile(files[0].toString());
			previewer.execute();
			IBuildVariants variants = TCJSFacade.createBuildVariants(env.getCWD());
			// The variants are set on the loader before they are initialized. The build
			// configuration is parsed only if initialization succeeded, and errors from parsing
			// reach the message list while the load goes on either way.
			loader.setBuildVariants(variants);
			variants.initialize(script, previewer.getTC(files[0].toString()));
			if (isOk(messages, variants, "Failed to load build variants from JavaScript file: " + script)) {
				variants.parseBuildConfig(config);
				isOk(messages, variants, "Failed to load build configuration: " + config);
			}
		}
		loader.setOutputLocation(out);
		loader.load(files);
		ArtModelCompilerUtil.initializeArtModelConversion(files, loader.getResourceSet(), loader.getPlatformURIResolver());
		if (!messages.wereErrors() && messages instanceof DriverMessageList) { // run() stops on load errors
			((DriverMessageList) messages).setResolver(loader.getPlatformURIResolver());
		}
		return loader;
	}

	private static boolean isOk(MessageList messages, IBuildVariants variants, String failure) {
		// Only ERROR messages from the script are forwarded, and each text goes in as a %s
		// argument so that any % inside it is not read as a format directive.
		variants.grabMessages().stream().filter(m -> m.kind == EvalError.Kind.ERROR).forEach(m -> messages.formatError("%s", m.message));
		// The failure text is added after the forwarded errors, so the cause comes first and the
		// failed step follows.
		if (!variants.isOk()) {
			messages.formatError("%s", failure);
		}
		return variants.isOk();
	}

	/** What the end of ModelCompiler.run() clears for the next run in the same JVM. */
	public static void endRun() {
		ArtModelCompilerUtil.clearConvertedModelCache();
	}

	/** CPPGeneratorFacade.createCPPGenerator() configured as ModelCompiler.configureGenerator does for --generate=source (or all). */
	public static ICPPGenerator createGenerator(MessageList messages, IRTModelLoader loader, Path out, boolean makefiles) {
		// Like the driver, this never builds a generator on a list that already holds errors, so
		// callers either check first or get this exception.
		if (messages.wereErrors()) {
			throw new IllegalStateException("ModelCompiler.run() does not generate after load errors");
		}
		// The output location is written into the resolver's env and is also passed below as
		// OUTPUT_LOCATION.
		loader.getPlatformURIResolver().getEnv().setOutputLocation(out);
		// Only the makefile option varies between calls. Sources are on, while Art export, build
		// info and clang-tidy are off, c++17 is the default standard, and each generator gets a
		// fresh refactoring-data collector.
		return CPPGeneratorFacade.createCPPGenerator()
				.setMessageList(messages)
				.setModelLoader(loader)
				.setOption(Option.EXPORT_ART, Boolean.FALSE)
				.setOption(Option.GENERATE_STD_INCLUDE_PATHS, Boolean.FALSE)
				.setOption(Option.GENERATE_MAKEFILES, Boolean.valueOf(makefiles))
				.setOption(Option.GENERATE_SOURCES, Boolean.TRUE)
				.setOption(Option.GENERATE_FOR_EXPORT, Boolean.FALSE)
				.setOption(Option.OUTPUT_LOCATION, out)
				.setOption(Option.INCLUSIVE_MAKEFILE, Boolean.FALSE)
				.setOption(Option.GENERATE_BUILD_INFO, Boolean.FALSE)
				.setOption(Option.SOURCE_OVERWRITE, Boolean.FALSE)
				.setOption(Option.CODE_COMPLIANCE_CLANG_TIDY, Boolean.FALSE)
				.setOption(Option.AUTO_COMPUTE_ABSTRACT_PROPERTY, Boolean.FALSE)
				.setOption(Option.CPLUSPLUS_CODE_STD_DEFAULT, "c++17")
				.setOption(Option.COLLECT_REFACTOR_DATA, MCRefactoringData.create(messages, null));
	}
}
