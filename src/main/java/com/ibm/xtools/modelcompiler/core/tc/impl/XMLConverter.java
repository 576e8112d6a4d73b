/*
 * Reads a transformation configuration XML file event by event and builds a ModelBuildTask from
 * its property elements. Each start element is matched first by its id attribute against known
 * keys (threads, sources, parent configurations, prerequisites, top capsule, target container and
 * location), and otherwise by the metatype name found in its value attribute. The decoded value is
 * stored as a task property. Parent and prerequisite configurations are then converted recursively
 * through the same Converter, whose cache maps each path or URI to its task. A shared,
 * once-initialized RTComponent task answers references to the built-in RTComponent configuration.
 * Problems are reported to the message list, and the public convert returns null when an
 * IOException escapes.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.hcl.xtools.transform.tcjs.threads.AbstractThread;
import com.ibm.xtools.modelcompiler.core.storage.impl.FragmentHelper;
import com.ibm.xtools.modelcompiler.core.task.impl.ModelBuildTask;
import com.ibm.xtools.modelcompiler.core.task.impl.TransformationDefaults;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
import com.ibm.xtools.modelcompiler.core.tc.ITransformConfigConverter;
import com.ibm.xtools.modelcompiler.core.tc.threads.ThreadMetatype;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.emf.common.util.URI;

/**
 * Converts XML transformation configuration (.tc) files into model build tasks.
 *
 */
public class XMLConverter implements ITransformConfigConverter {
  /**
   * Attribute names read from each property element: id holds the property key, value holds the
   * metatype-tagged value text.
   */
  static final QName PROP_ID = new QName("id");
  static final QName PROP_VALUE = new QName("value");

  static final String CONTEXT_SOURCE = "CONTEXT_SOURCE";
  public static final String CONTEXT_TARGET_CONTAINER = "CONTEXT_TARGET_CONTAINER";
  static final String PARENT_CONFIG_URIS = "PARENT_CONFIG_URIS";
  static final String PREREQUISITES = "com.ibm.xtools.umldt.rt.transform.Prerequisites";
  /**
   * The leading '<' makes matchValue compare by suffix, so any id ending in ".TopCapsule" matches.
   */
  static final String TOP_CAPSULE = "<.TopCapsule";
  static final String TARGET_LOCATION = "com.ibm.xtools.umldt.rt.transform.TargetLocation";
  static final String THREADS = "com.ibm.xtools.umldt.rt.transform.cpp.Threads";
  static final QName TRANSFORMATION_CONFIGURATION = new QName("TransformationConfiguration");
  static final QName TRANSFORMATION_TYPE = new QName("forwardTransformation");
  static final String C_TYPE = "com.ibm.xtools.umldt.rt.transform.c.UML2CTransform";
  static final String MT_STRING = "com.ibm.xtools.transform.core.metatype.string";
  static final String MT_COLLECTION = "com.ibm.xtools.transform.core.metatype.Collection";
  static final String MT_BOOLEAN = "com.ibm.xtools.transform.core.metatype.boolean";
  static final String MT_PROJECT = "com.ibm.xtools.transform.core.metatype.project";
  static final String MT_FOLDER = "com.ibm.xtools.transform.core.metatype.folder";
  static final String MT_CHOICE = "com.ibm.xtools.transform.core.metatype.choice";

  /**
   * Shared task for the built-in RTComponent configuration; convert(URI) returns it instead of
   * reading a file, and its instance initializer fills in the transformation defaults.
   */
  public static final ModelBuildTask RTComponent = new ModelBuildTask(new Env(),
      URI.createURI("platform:/plugin/com.ibm.xtools.umldt.rt.cpp.core/RTComponent.tc"), null) {

    {
      TransformationDefaults.apply(properties);
    }
  };

  static final String RTComponentRef = RTComponent.getId().toString();

  static final AtomicBoolean rtComponentInitialized = new AtomicBoolean(false);

  /**
   * compareAndSet lets the property overrides run at most once, even when several converters are
   * constructed, possibly from different threads.
   */
  static void initRTComponent() {
    if (rtComponentInitialized.compareAndSet(false, true)) {
      RTComponent.setProperty("com.ibm.xtools.umldt.rt.transform.Environment", 1);
      RTComponent.setProperty("com.ibm.xtools.umldt.rt.transform.Type", 1);
      RTComponent.setProperty("com.ibm.xtools.umldt.rt.transform.cpp.GenerateClassInclusions", false);
      RTComponent.setProperty("com.ibm.xtools.umldt.rt.transform.cpp.IncludeFilename", "RTStructures.h");
    }
  }

  static String getPropertyId(StartElement element) {
    Attribute attr = element.getAttributeByName(PROP_ID);
    return attr != null ? attr.getValue() : null;
  }

  static boolean matchElement(StartElement element, String prop) {
    Attribute attr = element.getAttributeByName(PROP_ID);
    if (attr != null && matchValue(attr.getValue(), prop))
      return true;

    return false;
  }

  /**
   * A prop starting with '<' is a suffix pattern, so value "a.b.TopCapsule" matches "<.TopCapsule"
   * because it ends with ".TopCapsule"; any other prop needs exact equality, and null on either
   * side never matches.
   */
  static boolean matchValue(String value, String prop) {
    if (value != null && prop != null && prop.charAt(0) == '<') {
      return value.endsWith(prop.substring(1));
    } else if (prop != null && value != null && prop.equals(value)) {
      return true;
    }
    return false;
  }

  /**
   * Plain substring test: true when the metatype name occurs anywhere in value.
   */
  static boolean matchMetaType(String value, String type) {
    if (value != null && value.indexOf(type) >= 0)
      return true;
    return false;
  }

  /**
   * Values containing the Collection metatype name match only when Collection is asked for; for
   * any other type the type name must occur and the Collection name must not.
   */
  static boolean matchMetaType(StartElement element, String type) {
    String value = getValue(element);
    if (type.equals(MT_COLLECTION)) {
      return matchMetaType(value, type);
    }
    // Match types other than Collection.
    if (!matchMetaType(value, MT_COLLECTION) && matchMetaType(value, type))
      return true;

    return false;
  }

  static String getValue(StartElement element) {
    Attribute attr = element.getAttributeByName(PROP_VALUE);
    return attr != null ? attr.getValue() : null;
  }

  /**
   * Takes everything after the string metatype name and decodes it with CollectionParser.decode;
   * returns null when the value attribute is missing or holds no string metatype.
   */
  static String getStringValue(StartElement element) {
    String value = getValue(element);
    int sep = value != null ? value.indexOf(MT_STRING) : -1;

    if (sep >= 0) {
      return CollectionParser.decode(value.substring(sep + MT_STRING.length()));

    }
    return null;
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any case, so any other text after the
   * metatype yields false rather than an error.
   */
  static Boolean getBooleanValue(StartElement element) {
    String value = getValue(element);
    int sep = value != null ? value.indexOf(MT_BOOLEAN) : -1;

    if (sep >= 0) {
      String tmp = value.substring(sep + MT_BOOLEAN.length());
      return Boolean.parseBoolean(tmp);
    }
    return null;
  }

  /**
   * Integer.parseInt throws NumberFormatException on non-numeric text after the metatype; inside
   * Converter.convert that is wrapped as an IOException.
   */
  static Integer getChoiceValue(StartElement element) {
    String value = getValue(element);
    int sep = value != null ? value.indexOf(MT_CHOICE) : -1;

    if (sep >= 0) {
      String tmp = value.substring(sep + MT_CHOICE.length());

      return Integer.parseInt(tmp);
    }
    return null;
  }

  /**
   * Items are kept as their encodedItem text, in parse order, without decoding.
   */
  static List<String> getCollectionValue(StartElement element) {
    List<String> values = new ArrayList<>();
    CollectionParser parser = new CollectionParser(XMLConverter.getValue(element));
    parser.parse().items.forEach(item -> values.add(item.encodedItem));
    return values;
  }

  /**
   * Example: "x;y;platform:/resource/p/m.emx" becomes platform:/resource/p/m.emx; a ref with no
   * ';' is URI-decoded and used whole.
   */
  static URI createURI(String ref) {
    // only the part after the last ';' is the URI
    int sep = ref.lastIndexOf(';');
    if (sep >= 0) {
      ref = ref.substring(sep + 1);
    }
    return URI.createURI(URI.decode(ref));
  }

  /**
   * Holds the state of one top-level conversion: the flags, the env used to open resources, and a
   * cache so every configuration reached from the root is converted once.
   */
  protected class Converter {
    protected final int flags;
    protected final Path file; // transform config file being processed
    protected final Env env;
    protected final Set<Path> visited = new HashSet<>();
    /**
     * Keys are Path for files on disk and URI for plugin or pathmap resources, so one
     * configuration reached both ways gets two separate entries.
     */
    protected Map<Object, IModelBuildTask> cache = new HashMap<>();

    public Converter(Env env, int flags, Path path) {
      this.env = env;
      this.file = path;
      this.flags = flags;
    }

    public IModelBuildTask convert() throws IOException {
      return convert(file, null);
    }

    boolean testFlag(int flag) {
      if ((flags & flag) != 0)
        return true;
      return false;
    }

    /**
     * RTComponent is returned by identity without reading; plugin and pathmap URIs are opened
     * through env and cached by URI; anything else is mapped to a file path by the platform
     * resolver, which must be set beforehand.
     */
    public IModelBuildTask convert(URI uri) throws IOException {
      if (uri.equals(RTComponent.getId())) {
        return RTComponent;
      } else if (uri.isPlatformPlugin() || "pathmap".equals(uri.scheme())) {
        return convert(null, uri);
      } else {
        Path path = platformURIResolver.resolveAsPath(uri);
        return convert(path, uri);
      }
    }

    /**
     * Unlike createURI, this returns null when ref is null or has no ';', so such a top capsule
     * value is ignored.
     */
    URI parseTopCapsuleRef(String ref) {
      // only the part after the last ';' is the URI
      int sep = ref != null ? ref.lastIndexOf(';') : -1;
      if (sep >= 0) {
        ref = URI.decode(ref.substring(sep + 1));
        return URI.createURI(ref);
      }
      return null;
    }

    /**
     * strip metatype from path
     * 
     * @param value
     * @return the path after the project or folder metatype, or null
     */
    String getWorkspacePath(String value) {
      // The project metatype is tried first and the folder metatype only if the project one is
      // absent; "com.ibm.xtools.transform.core.metatype.projectMyProj" yields "MyProj".
      if (value == null)
        return null;

      int len = MT_PROJECT.length();
      int sep = value.indexOf(MT_PROJECT);
      if (sep < 0) {
        len = MT_FOLDER.length();
        sep = value.indexOf(MT_FOLDER);
      }
      return sep >= 0 ? value.substring(sep + len) : null;
    }

    /**
     * strip metatype from string
     * 
     * @param value
     * @return the text after the string metatype, or null
     */
    String getString(String value) {
      // Unlike getStringValue, the text after the metatype is returned without
      // CollectionParser.decode.
      if (value == null)
        return null;

      int sep = value.indexOf(MT_STRING);
      if (sep < 0)
        return null;
      return value.substring(sep + MT_STRING.length());
    }

    /**
     * A path takes precedence over uri; a URI is opened as a pathmap through env.
     */
    InputStream open(Path path, URI uri) throws IOException {
      if (path != null)
        return Files.newInputStream(path);
      if (uri != null)
        return env.openPathmap(uri.toString());

      throw new IOException("Cannot open " + path + " or " + uri);
    }

    /**
     * Convert transform config to a model build task.
     * 
     * @param path
     *          known file
     * @param uri
     *          pathmap URI
     * @return the converted task, or null if neither path nor uri is given
     * @throws IOException
     */
    public IModelBuildTask convert(Path path, URI uri) throws IOException {
      if (path == null && uri == null)
        return null;

      // The lookup and the put below both happen before parsing, so a configuration that refers
      // back to itself through parents or prerequisites gets this same, partially filled task
      // instead of recursing without end.
      IModelBuildTask cached = cache.get(path != null ? path : uri);
      if (cached != null)
        return cached;

      // Every task shares this converter's message list, so nested conversions report into one
      // list.
      ModelBuildTask task = path != null ? new ModelBuildTask(env, path, messages) : new ModelBuildTask(env, uri,
          messages);
      cache.put(path != null ? path : uri, task);

      InputStream in = null;
      XMLEventReader reader = null;

      // start collecting information needed for ModelBuildTask
      List<URI> sources = new ArrayList<>();
      // References are only gathered during the scan; processDependencies resolves them after the
      // reader is closed, so nested conversions do not keep this file open.
      List<URI> parents = new ArrayList<>();
      List<URI> prereqs = new ArrayList<>();
      List<AbstractThread> threads = new ArrayList<>();

      // Only the first TransformationConfiguration element is checked for the C transformation
      // type.
      boolean typeChecked = false;

      try {
        in = new BufferedInputStream(open(path, uri));
        reader = FragmentHelper.inputFactory.createXMLEventReader(in);

        while (reader.hasNext()) {
          XMLEvent next = reader.nextEvent();
          // Only start elements carry property data; text, end and other events are skipped.
          if (!next.isStartElement())
            continue;

          StartElement element = next.asStartElement();
          CollectionParser parser = null;

          if (!typeChecked && element.getName().equals(TRANSFORMATION_CONFIGURATION)) {
            typeChecked = true;
            Attribute attr = element.getAttributeByName(TRANSFORMATION_TYPE);
            if (attr != null && C_TYPE.equals(attr.getValue())) {
              if (path != null) {
                messages.formatError(new FileContext(path.toFile()), "C Transformations are not supported");
              } else {
                messages.formatError("C Transformation %s is not supported", uri);
              }
              // break ends the scan, but the task is still cached, gets dependencies and defaults,
              // and is returned.
              break;
            }
          }

          // Branch order matters: the known ids are tested before the generic metatype branches,
          // so a threads collection is decoded by ThreadMetatype instead of being stored as a
          // plain list.
          if (matchElement(element, THREADS)) {
            parser = new CollectionParser(getValue(element));
            parser.parse().items.forEach(item -> ThreadMetatype.decodeAndAdd(item.encodedItem, threads));
          } else if (matchElement(element, CONTEXT_SOURCE)) {
            parser = new CollectionParser(getValue(element));
            parser.parse().items.forEach(item -> sources.add(createURI(item.encodedItem)));
            task.markAsSet(CONTEXT_SOURCE);
          } else if (matchElement(element, PARENT_CONFIG_URIS)) {
            parser = new CollectionParser(getValue(element));
            parser.parse().items.forEach(item -> parents.add(createURI(item.encodedItem)));
          } else if (testFlag(CONVERT_PREREQUISITES)
              && matchElement(element, PREREQUISITES)) {
            // Reached only when the caller passed CONVERT_PREREQUISITES; without that flag such an
            // element falls through to the metatype branches below.
            task.markAsSet(PREREQUISITES);
            String strPrerequisites = getValue(element);
            TCRefParser refParser = new TCRefParser(strPrerequisites);
            refParser.parse().forEach(item -> prereqs.add(createURI(item)));
          } else if (matchElement(element, TOP_CAPSULE) &&
              CppTransformType.getType(task) == CppTransformType.Executable) {
            // CppTransformType.getType is evaluated on the task as filled so far during this scan.
            URI ref = parseTopCapsuleRef(getValue(element));
            if (ref != null) {
              task.getTopElements().add(new EntityRef(ref));
            }
          } else if (matchElement(element, CONTEXT_TARGET_CONTAINER)) {
            // Stores null when the value has neither a project nor a folder metatype.
            task.setProperty(CONTEXT_TARGET_CONTAINER, getWorkspacePath(getValue(element)));
          } else if (matchElement(element, TARGET_LOCATION)) {
            task.setProperty(TARGET_LOCATION, getString(getValue(element)));
          } else if (matchMetaType(element, MT_STRING)) {
            // The element's id attribute becomes the property key for all four generic metatype
            // branches.
            task.setProperty(getPropertyId(element), getStringValue(element));
          } else if (matchMetaType(element, MT_BOOLEAN)) {
            task.setProperty(getPropertyId(element), getBooleanValue(element));
          } else if (matchMetaType(element, MT_CHOICE)) {
            task.setProperty(getPropertyId(element), getChoiceValue(element));
          } else if (matchMetaType(element, MT_COLLECTION)) {
            task.setProperty(getPropertyId(element), getCollectionValue(element));
          }
        }
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      } finally {
        close(in, reader);
      }

      // Threads are stored only when at least one was decoded, so an absent or empty threads
      // element leaves the property unset.
      if (!threads.isEmpty()) {
        task.setProperty(THREADS, threads);
      }

      // May recursively convert parent and prerequisite files through this converter and its
      // cache, filling task parents before the defaults check below.
      processDependencies(task, sources, parents, prereqs);

      // root configurations are augmented with defaults.
      if (task.getParents().isEmpty())
        TransformationDefaults.apply(task);

      // A task whose only parent is RTComponent, or whose parents all failed to resolve, has no
      // parents and therefore also received the defaults.
      return task;
    }

    /**
     * Fix-up dependencies after file processing
     * 
     * @param task
     * @param sources
     * @param parents
     * @param prereqs
     */
    void processDependencies(IModelBuildTask task, List<URI> sources,
        List<URI> parents, List<URI> prereqs) {
      // convert source URIs to EntityRefs
      sources.forEach(uri -> {
        EntityRef ref = new EntityRef(uri);
        task.getSources().add(ref);
      });

      // A parent counts as handled only when it converts and is not RTComponent; every other
      // outcome, RTComponent included, is added to the missing parents in the finally block.
      parents.forEach(uri -> {
        AtomicBoolean handled = new AtomicBoolean(false);
        try {
          messages.trace("Converting parent TC %s", uri);
          // May return a cached task, including one still being built higher up the recursion.
          IModelBuildTask parent = convert(uri);
          if (parent != null) {
            if (parent != RTComponent) {
              task.getParents().add(parent);
              handled.set(true);
            }
          } else {
            messages.formatWarning("Unable to resolve parent TC: %s", uri);
          }
        } catch (Exception e) {
          // add to missing parents and log warning
          messages.formatWarning("Unable to resolve parent TC: %s", uri);
        } finally {
          if (!handled.get()) {
            task.getMissingParents().add(uri);
          }
        }
      });

      // Unlike parents, RTComponent is accepted here as a prerequisite.
      prereqs.forEach(uri -> {
        AtomicBoolean handled = new AtomicBoolean(false);
        try {
          messages.trace("Converting prerequisite TC %s", uri);
          IModelBuildTask prereq = convert(uri);
          if (prereq != null) {
            task.getPrerequisites().add(prereq);
            handled.set(true);
          } else {
            messages.formatWarning("Unable to resolve prerequisite TC: %s", uri);
          }
        } catch (Exception e) {
          // add to missing prereqs and log warning
          messages.formatWarning("Unable to resolve prerequisite TC: %s", uri);
        } finally {
          if (!handled.get()) {
            task.getMissingPrerequisites().add(uri);
          }
        }
      });
    }

    /**
     * Closes the reader before the underlying stream; an XMLStreamException from the reader is
     * rewrapped as IOException.
     */
    public void close(InputStream in, XMLEventReader reader)
        throws IOException {
      if (reader != null) {
        try {
          reader.close();
        } catch (XMLStreamException e) {
          throw new IOException(e);
        }
      }
      if (in != null)
        in.close();
    }
  }

  /**
   * Handed to every ModelBuildTask the converters create; replaced through setMessageList.
   */
  protected MessageList messages = new MessageList();

  public XMLConverter() {
    // Ensures the shared RTComponent has its property overrides before any conversion.
    initRTComponent();
  }

  /**
   * Each call uses a fresh Converter, so its cache does not survive between calls; an IOException
   * is recorded in messages and null is returned.
   */
  @Override
  public IModelBuildTask convert(int flags, Path tcfile)
  {
    try {
      Converter converter = new Converter(env, flags, tcfile);
      IModelBuildTask task = converter.convert();
      return task;
    } catch (IOException e) {
      messages.add(new Message(e));
      return null;
    }
  }

  @Override
  public void setMessageList(MessageList messages) {
    // A null argument is replaced by a new list, so messages is never null.
    this.messages = messages != null ? messages : new MessageList();
  }

  protected void trace(String message, Object... args) {
    messages.trace(message, args);
  }

  protected void error(String message, Object... args) {
    messages.formatError(message, args);
  }

  /**
   * returns true if the file name ends w/ .tc, .tcjs or .js
   * 
   * @param path
   * @return
   */
  public static final boolean isTCFile(Path path) {
    // The extension is compared case-insensitively from the last dot; a name with no dot gives
    // false.
    if (path == null)
      return false;
    String fileName = path.getFileName().toString();
    int sep = fileName.lastIndexOf('.');
    if (sep >= 0) {
      if (!fileName.regionMatches(true, sep, ".tc", 0, ".tc".length())
          && !fileName.regionMatches(true, sep, ".tcjs", 0, ".tcjs".length())
          && !fileName.regionMatches(true, sep, ".js", 0, ".js".length()))
        return false;
      return true;
    } else {
      return false;
    }
  }

  protected IPlatformURIResolver platformURIResolver;
  protected Env env;

  /**
   * The env is taken from the resolver as well; both must be set before convert, since Converter
   * opens files through env and maps URIs through the resolver.
   */
  @Override
  public void setPlatformURIResolver(IPlatformURIResolver resolver) {
    this.platformURIResolver = resolver;
    this.env = platformURIResolver.getEnv();
  }

  @Override
  public void setBuildVariants(IBuildVariants variants) {

  }

  @Override
  public IBuildVariants getBuildVariants() {
    return null;
  }

  @Override
  public void setOutputLocation(Path outputPath) {

  }

  @Override
  public Path getOutputLocation() {
    return null;
  }

}
