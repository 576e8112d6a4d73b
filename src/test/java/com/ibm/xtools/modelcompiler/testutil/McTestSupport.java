package com.ibm.xtools.modelcompiler.testutil;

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
		MMUtils.registerMM("uml", new MetaModelUML()); // as MCRTist.main
	}

	private McTestSupport() {
	}

	/** Copies the test resource folder {@code dir} into {@code target} and returns the copy. */
	public static Path copyResources(String dir, Path target) throws Exception {
		Path source = Paths.get(McTestSupport.class.getResource("/" + dir).toURI());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		return target;
	}

	/**
	 * The environment set up by the ModelCompiler constructor after the licence check, then
	 * loadModels + configureLoader + initializeArtModelConversion; {@code root} is --root and the CWD.
	 */
	public static IRTModelLoader load(MessageList messages, Path root, Path out, Path... files) throws Exception {
		return loadWithBuildVariants(messages, root, out, null, null, files);
	}

	/** As {@link #load}, with --buildVariants={@code script} --buildConfig={@code config} when {@code script} is not null. */
	public static IRTModelLoader loadWithBuildVariants(MessageList messages, Path root, Path out, Path script, String config,
			Path... files) throws Exception {
		return load(messages, root, out, script, config, Map.of(), files);
	}

	/** As {@link #load}, with the load options configureLoader puts (e.g. "exportArt" for --exportArt). */
	public static IRTModelLoader load(MessageList messages, Path root, Path out, Map<String, Object> loadOptions,
			Path... files) throws Exception {
		return load(messages, root, out, null, null, loadOptions, files);
	}

	private static IRTModelLoader load(MessageList messages, Path root, Path out, Path script, String config,
			Map<String, Object> loadOptions, Path... files) throws Exception {
		Env env = new Env().setFileSystem(new DefaultFileSystem(null)).setMessageList(messages);
		env.setCWD(root);
		env.initRTVariables(null);
		TCJSFacade.setCWD(root.toString());
		String[] roots = { root.toString() };
		IRTModelLoader loader = ModelCompilerCore.createModelLoader();
		loader.setEnv(env);
		loader.setMessageList(messages);
		loader.setPlatformURIResolver(ModelCompilerCore.createPlatformURIResolver(env, roots));
		loader.setRoots(roots);
		loader.setTrackResouces(true);
		if (script != null) { // ModelCompiler.configureBuildVariants
			IJSPreviewer previewer = TCJSFacade.getJSPreviewer();
			previewer.addFile(files[0].toString());
			previewer.execute();
			IBuildVariants variants = TCJSFacade.createBuildVariants(env.getCWD());
			loader.setBuildVariants(variants);
			variants.initialize(script, previewer.getTC(files[0].toString()));
			variants.parseBuildConfig(config);
			variants.grabMessages().stream().filter(m -> m.kind == EvalError.Kind.ERROR).forEach(m -> messages.formatError("%s", m.message));
		}
		loader.setOutputLocation(out);
		loader.getLoadOptions().putAll(loadOptions);
		loader.load(files);
		ArtModelCompilerUtil.initializeArtModelConversion(files, loader.getResourceSet(), loader.getPlatformURIResolver());
		return loader;
	}

	/** CPPGeneratorFacade.createCPPGenerator() configured as ModelCompiler.configureGenerator does for --generate=source (or all). */
	public static ICPPGenerator createGenerator(MessageList messages, IRTModelLoader loader, Path out, boolean makefiles) {
		loader.getPlatformURIResolver().getEnv().setOutputLocation(out);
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
