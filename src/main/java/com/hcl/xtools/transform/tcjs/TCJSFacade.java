/*
 * Serves as the static entry point for the TCJS transformation-configuration machinery and holds
 * its process-wide state: the working folder, registries of descriptors and bindings contributors
 * keyed by their ids, an optional converter, an IDE-mode flag and a lazily created shared
 * build-variants object. Lookups of descriptors go through getDescriptors first, which adds the
 * two built-in C++ descriptors exactly once. The factory methods for loaders, previewers and build
 * variants build a new object on each call. The JS engine factory comes from
 * JSEngineFactory.getInstance.
 */
package com.hcl.xtools.transform.tcjs;

import com.hcl.xtools.transform.tcjs.api.IBindingsContributor;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.api.IJSEngineFactory;
import com.hcl.xtools.transform.tcjs.api.IJSLoader;
import com.hcl.xtools.transform.tcjs.api.IJSPreviewer;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.api.ITCConverter;
import com.hcl.xtools.transform.tcjs.api.ITCDescriptor;
import com.hcl.xtools.transform.tcjs.impl.BuildVariants;
import com.hcl.xtools.transform.tcjs.impl.JSEngineFactory;
import com.hcl.xtools.transform.tcjs.impl.JSLoader;
import com.hcl.xtools.transform.tcjs.impl.JSPreprocessor;
import com.hcl.xtools.transform.tcjs.impl.JSPreviewer;
import com.hcl.xtools.transform.tcjs.impl.cpp.ArtCPPDescriptor;
import com.hcl.xtools.transform.tcjs.impl.cpp.CPPDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TCJSFacade {

  /**
   * Current working folder; defaults to the "user.dir" system property.
   */
  static String CWD = System.getProperty("user.dir", "");

  /**
   * Shared object handed out by getBuildVariants and created on its first call;
   * createBuildVariants never stores into it.
   */
  static IBuildVariants buildVariantsInstance = null;

  /**
   * Stored as given with no check; an unparsable folder string only fails later, when getCWD
   * passes it to Paths.get, which throws InvalidPathException.
   */
  public static void setCWD(String folder) {
    CWD = folder;
  }

  public static Path getCWD() {
    return Paths.get(CWD);
  }

  public static IJSEngineFactory createJSEngineFactory() {
    return JSEngineFactory.getInstance();
  }

  /**
   * Try-with-resources closes the preprocessor after process returns or throws.
   */
  public static String preprocess(String sourceCode) throws IOException {
    try (JSPreprocessor jsp = new JSPreprocessor(sourceCode)) {
      return jsp.process();
    }
  }

  public static String preprocess(InputStream sourceCodeStream) throws IOException {
    try (JSPreprocessor jsp = new JSPreprocessor(sourceCodeStream)) {
      return jsp.process();
    }
  }

  /**
   * Files.newInputStream throws IOException, for example NoSuchFileException, before any
   * preprocessing when the file cannot be opened.
   */
  public static String preprocess(Path sourceTCJSPath) throws IOException {
    return preprocess(Files.newInputStream(sourceTCJSPath));
  }

  /**
   * @param d Transformation configuration descriptor.
   */
  public static void registerDescriptor(ITCDescriptor d) {
    if (d == null) {
      throw new IllegalArgumentException("Descriptor cannot be null");
    }
    // putIfAbsent makes the first registration for an id win, and later ones with the same id are
    // ignored silently. A descriptor registered before getDescriptors first runs therefore keeps
    // its id even if a built-in uses the same id.
    descriptors.putIfAbsent(d.getId(), d);
  }

  /**
   * @param bc Bindings contributor
   */
  public static void registerBindingsContributor(IBindingsContributor bc) {
    if (bc == null) {
      throw new IllegalArgumentException("Contributor cannot be null");
    }
    contributors.putIfAbsent(bc.getId(), bc);
  }

  /**
   * Removal is by id, so it drops whatever contributor is registered under that id, even when that
   * is a different instance from bc.
   */
  public static void unregisterBindingsContributor(IBindingsContributor bc) {
    if (bc == null) {
      return;
    }
    contributors.remove(bc.getId());
  }

  public static ITCDescriptor getDescriptor(String id) {
    // Makes sure the built-ins are present before the lookup; an unknown id yields null.
    getDescriptors(); // lazily register known descriptors;
    return descriptors.get(id);
  }

  public static IBindingsContributor getBindingsContributor(String id) {
    return contributors.get(id);
  }

  public synchronized static Collection<ITCDescriptor> getDescriptors() {
    // getAndSet(true) together with synchronized means the built-ins are added on the first call
    // only. The returned collection is a read-only live view that also shows later registrations.
    if (!builtinsRegistered.getAndSet(true)) {
      registerDescriptor(new CPPDescriptor());
      registerDescriptor(new ArtCPPDescriptor());
    }
    return Collections.unmodifiableCollection(descriptors.values());
  }

  public static Collection<IBindingsContributor> getBindingsContributors() {
    // With no contributors an immutable empty list is returned; otherwise a read-only live view of
    // the map values.
    if (contributors.isEmpty()) {
      return Collections.emptyList();
    }
    return Collections.unmodifiableCollection(contributors.values());
  }

  /**
   * @param pathOrName Path name to check.
   * @return true if path has the transformation configuration extension.
   */
  public static boolean isTransformationConfiguration(String pathOrName) {
    // Case-sensitive suffix match against FILE_EXT, so "a.tcjs" matches and "a.TCJS" does not.
    return pathOrName != null && pathOrName.endsWith(IJSTransformConfiguration.FILE_EXT);
  }

  /**
   * @param path Path name to check.
   * @return true if path has the transformation configuration extension.
   */
  public static boolean isTransformationConfiguration(Path path) {
    if (path == null) {
      return false;
    }
    return isTransformationConfiguration(path.toString());
  }

  /**
   * @return configuration loader.
   */
  public static IJSLoader createLoader() {
    return new JSLoader();
  }

  /**
   * @param conv converter
   */
  public static void setTCConverter(ITCConverter conv) {
    // Accepts null, which clears the converter, so getTCConverter can return null.
    converter.set(conv);
  }

  /**
   * @return converter
   */
  public static ITCConverter getTCConverter() {
    return converter.get();
  }

  /**
   * @param m IDE mode.
   */
  public static void setIDEMode(boolean m) {
    ideMode.set(m);
  }

  /**
   * @return IDE mode
   */
  public static boolean isIDEMode() {
    return ideMode.get();
  }

  /**
   * Static fields initialise in textual order after CWD; the methods above only touch these maps
   * at run time, so they are ready before any call.
   */
  final static Map<String, ITCDescriptor> descriptors = new ConcurrentHashMap<>();
  final static Map<String, IBindingsContributor> contributors = new ConcurrentHashMap<>();
  final static AtomicReference<ITCConverter> converter = new AtomicReference<>(null);
  final static AtomicBoolean ideMode = new AtomicBoolean(false);
  /**
   * Guards the one-time built-in descriptor registration in getDescriptors.
   */
  final static AtomicBoolean builtinsRegistered = new AtomicBoolean(false);

  /**
   * @return shared build variants instance, created on first use
   */
  public static IBuildVariants getBuildVariants() {
    if (buildVariantsInstance == null) {
      buildVariantsInstance = new BuildVariants();
    }
    return buildVariantsInstance;
  }
  
  public static IBuildVariants createBuildVariants(Path dPath) {
    return new BuildVariants(dPath);
  }
  

  /**
   * @return new previewer instance
   */
  public static IJSPreviewer getJSPreviewer() {
    return new JSPreviewer();
  }
}
