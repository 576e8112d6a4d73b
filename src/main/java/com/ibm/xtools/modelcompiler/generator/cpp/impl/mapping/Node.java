/*
 * Represents one build task in a graph used to generate C++ code. Each node holds the model
 * elements it builds, their root packages grouped by trimmed name, and the files generated for
 * each element. It also holds settings read from the task's properties, most of them computed once
 * and kept, and its target paths. addPrerequisite links nodes in both directions. getAllSuppliers,
 * getAllRootPackages, addPrerequisitesFirstTo and hasPrerequisite each walk the prerequisite edges
 * transitively. Results are memoised on the node, so edges and sources should be in place before
 * these queries run.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.ibm.xtools.cpp2.model.CPPContainer;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.tc.CppDocCommentStyle;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
import com.ibm.xtools.modelcompiler.generator.cpp.ICPPGenerator;
import com.ibm.xtools.modelcompiler.generator.make.MakefileGenerator;
import com.ibm.xtools.modelcompiler.models.cpp.util.IFileArtifact;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Package;

public class Node implements Comparable<Node>
{
   /**
    * Ties one generated source file to the model element it was produced for; as an inner class it
    * reaches its owning node through getNode.
    */
   public class FileMapping
   {
      public final EObject eObject;

      public final CPPSourceFile sourceFile;

      protected FileMapping(EObject eObject, CPPSourceFile sourceFile)
      {
         this.eObject = eObject;
         this.sourceFile = sourceFile;
      }

      public Node getNode()
      {
         return Node.this;
      }

      /**
       * A null element marks the single unit file registered by the one-argument addFileMapping.
       */
      public boolean isUnit()
      {
         return eObject == null ? true : false;
      }
   }

   public final IModelBuildTask task;

   public String CDTProject = null;
   public String CDTConfiguration = null;

   /**
    * Both flags are fixed in the constructor from the task's type property and isArtTC, so later
    * property changes do not affect them.
    */
   protected final boolean isExternal;
   protected final boolean isExecutable;

   protected String wsRelativePath = null;

   protected Set<EObject> sources = new LinkedHashSet<>();
   protected Set<EObject> sourcesAndPackages = new LinkedHashSet<>();
   /**
    * Maps a trimmed package name to every distinct root package with that name that this node's
    * own sources belong to.
    */
   protected final Map<String, Set<Package>> rootPackages = new LinkedHashMap<>();
   /**
    * Holds answers from getAllRootPackages per element name; entries are never cleared, so sources
    * or prerequisites added after a query do not show up in that name's cached list.
    */
   protected final Map<String, List<Package>> rootPackagesCache = new ConcurrentHashMap<>();

   protected final List<Node> prerequisites = new ArrayList<>();
   protected final List<Node> dependents = new ArrayList<>();

   protected Node root;

   protected final List<FileMapping> fileMapping = new ArrayList<>();
   protected final Map<EObject, CPPSourceFile> object2source = new HashMap<>();
   protected CPPSourceFile unitSource;

   protected volatile boolean generateClassInclusion = true;
   protected volatile String transformConfigName;
   protected volatile CppDocCommentStyle commentStyle;

   protected EObject topCapsule = null;
   protected String topCapsuleName = null;
   protected String copyrightText;

   protected String makeId;
   protected Path targetProject;
   protected boolean isRelativeTarget = true;
   protected Path targetContainer;
   
   public final String targetConfigurationName;
   
   protected CPPContainer cppSourceContainer;
   protected CPPContainer cppUnitContainer;

   protected List<IFileArtifact> fileArtifacts;

   protected MakefileGenerator.ConfigData configData;
   
   public VarReplacer platformVarReplacer;   
   
   protected Path file;
   protected Map<String, String> constants;
   
   /**
    * Memo for hasPrerequisite, keyed by the node asked about; other nodes also write a FALSE entry
    * here when they find this node among their prerequisites.
    */
   protected Map<Node, Boolean> prerequisiteCache = new HashMap<>();
   
   protected Map<String, Object> cachedProperties = new HashMap<>();
   /**
    * Kept apart from task.isArtTC(); only setArtTC changes it.
    */
   private boolean artTC;

   public Node(IModelBuildTask task)
   {
      this.task = task;
      // A task marked as ArtTC counts as external and never as executable, whatever its type
      // property says.
      this.isExternal = this.isType(CppTransformType.ExternalLibrary) || task.isArtTC();
      this.isExecutable = !task.isArtTC() && (this.isType(CppTransformType.Executable) || this.isType(CppTransformType.TestExecutable));
      this.generateClassInclusion = this.getBooleanProperty(
         "com.ibm.xtools.umldt.rt.transform.cpp.GenerateClassInclusions", true);
      // The config name must be set before the replacer is built, because the replacer maps
      // TCONFIG_NAME to it.
      this.transformConfigName = task.getName();
      this.platformVarReplacer = new VarReplacer(task.getEnv())
         .map("TCONFIG_NAME", transformConfigName);
      
      // The property is trimmed, then its variables are substituted using the task environment and
      // TCONFIG_NAME.
      String value = getStringProperty( "com.ibm.xtools.umldt.rt.transform.TargetConfigurationName", "").trim();
      this.targetConfigurationName = platformVarReplacer.replace(value);
   }

   public boolean isRTComponent()
   {
      return task == ModelCompilerCore.getRTComponent();
   }

   public static boolean isRTComponent(Node node)
   {
      return node != null && node.isRTComponent();
   }

   public IModelBuildTask getTask()
   {
      return task;
   }

   /**
    * A file URI is turned into its platform form by the resolver; if the resolver returns null, or
    * the URI is not a file URI, the task id is returned unchanged.
    */
   public URI toPlatformURI(IPlatformURIResolver resolver)
   {
      URI uri = task.getId();
      if (uri.isFile())
      {
         URI deresolved = resolver.deresolve(uri);
         if (deresolved != null)
            return deresolved;
      }
      return uri;
   }

   /**
    * The workspace-relative name is computed once and kept; the label fallback is not kept, so it
    * is worked out again on each call.
    */
   public String getNameForLog(ICPPGenerator impl)
   {
      if (wsRelativePath != null)
         return wsRelativePath;
      URI uri = toPlatformURI(impl.getModelLoader().getPlatformURIResolver());
      if (uri.isPlatformResource())
      {
         // Drops the first segment and decodes the rest; for platform:/resource/Proj/dir/a.tcjs
         // the segments resource, Proj, dir, a.tcjs yield Proj/dir/a.tcjs.
         wsRelativePath = uri.segmentsList().subList(1, uri.segmentCount()).stream().map(URI::decode)
            .collect(Collectors.joining("/"));
         return wsRelativePath;
      }
      return task.getLabel();
   }

   public Node setSources(Set<EObject> sources)
   {
      this.sources = sources;
      return this;
   }

   public Node setSourcesAndPackages(Set<EObject> sourcesAndPackages)
   {
      this.sourcesAndPackages = sourcesAndPackages;
      return this;
   }

   /**
    * The root package is recorded even when the source was already present; the return value only
    * reports whether the source set changed.
    */
   public boolean addSource(EObject source)
   {
      addRootPackage(source);
      return sources.add(source);
   }

   /**
    * Null sources and sources without a root package are ignored; packages with the same trimmed
    * name share one set.
    */
   protected void addRootPackage(EObject source)
   {
      if (source == null)
         return;
      Package root = RTUtils.getRootPackage(source);
      if (root != null)
      {
         Set<Package> value = rootPackages.computeIfAbsent(RTUtils.getTrimmedName(root), k-> new LinkedHashSet<>());
         value.add(root);
      }
   }

   public Node setRoot(Node root)
   {
      this.root = root;
      return this;
   }

   public Node getRoot()
   {
      return root != null ? root : this;
   }

   /**
    * Records the edge in both directions with no duplicate check, so adding the same prerequisite
    * twice lists it twice on both sides.
    */
   public Node addPrerequisite(Node node)
   {
      if (node != null)
      {
         prerequisites.add(node);
         node.dependents.add(this);
      }
      return this;
   }

   public Node addFileMapping(EObject eObject, CPPSourceFile sourceFile)
   {
      fileMapping.add(new FileMapping(eObject, sourceFile));
      // The map keeps only the last file given for an element, while the list keeps every mapping.
      object2source.put(eObject, sourceFile);
      return this;
   }

   public Node addFileMapping(CPPSourceFile sourceFile)
   {
      fileMapping.add(new FileMapping(null, sourceFile));
      // A later call replaces the unit source, but earlier unit mappings stay in the list.
      unitSource = sourceFile;
      return this;
   }

   public Set<EObject> getSources()
   {
      return Collections.unmodifiableSet(sources);
   }

   public Set<EObject> getSourcesAndPackages()
   {
      return Collections.unmodifiableSet(sourcesAndPackages);
   }

   public List<Node> getPrerequisites()
   {
      return Collections.unmodifiableList(prerequisites);
   }

   public List<Node> getAllSuppliers()
   {
      List<Node> result = new ArrayList<>();
      getAllSuppliers(this, result, new HashSet<>());
      return result;
   }

   /**
    * Post-order walk: a node's prerequisites are added before the node itself, so for A requiring
    * B requiring C the result is C, B, A. The handled set lists shared prerequisites once and
    * stops cycles.
    */
   void getAllSuppliers(Node task, List<Node> result, Set<Node> handledTasks)
   {
      if (!handledTasks.add(task))
         return;

      task.getPrerequisites().forEach(n -> getAllSuppliers(n, result, handledTasks));

      result.add(task);
   }

   public List<Node> getDependents()
   {
      return Collections.unmodifiableList(dependents);
   }

   public List<FileMapping> getFileMapping()
   {
      return Collections.unmodifiableList(fileMapping);
   }

   public CPPSourceFile getSource(EObject eObject)
   {
      return object2source.get(eObject);
   }

   public CPPSourceFile getSource()
   {
      return unitSource;
   }

   public String getHeaderExtension()
   {
      return "h";
   }

   public String getBodyExtension()
   {
      return "cpp";
   }

   public String getHeaderDocumentation()
   {
      return null;
   }

   public String getBodyDocumentation()
   {
      return null;
   }

   public List<Package> getAllRootPackages(String elementName)
   {
      // Breadth-first walk over this node and all transitive prerequisites, joining their packages
      // for the name. Duplicates are removed and first-seen order is kept.
      List<Package> result = rootPackagesCache.computeIfAbsent(elementName, key -> {
         Queue<Node> queue = new ArrayDeque<>();
         Set<Package> tmp = new LinkedHashSet<>();
         Set<Node> visited = new HashSet<>();
         queue.add(this);
         Node curr;

         while(!queue.isEmpty())
         {
            curr = queue.poll();
            if (visited.contains(curr))
               continue;
            visited.add(curr);
            Set<Package> currSet = curr.rootPackages.get(elementName);
            if (currSet != null)
               tmp.addAll(curr.rootPackages.get(elementName));
            queue.addAll(curr.prerequisites);
         }
         return new ArrayList<>(tmp);
      });

      return result;
   }

   /**
    * The stored type is an integer compared only with the ordinal of the given enum constant. A
    * missing property counts as Executable, and any value that is not an integer matches nothing.
    */
   public boolean isType(Enum<?> type)
   {
      Object property = task.getProperty("com.ibm.xtools.umldt.rt.transform.Type");

      if (property instanceof Integer)
         return ((Integer) property).intValue() == type.ordinal();

      return property == null ? type == CppTransformType.Executable : false;
   }

   public boolean isExternal()
   {
      return isExternal;
   }

   public boolean isExecutable()
   {
      return isExecutable;
   }

   public boolean generateClassInclusion()
   {
      return generateClassInclusion;
   }

   public String getTransformConfigName()
   {
      return transformConfigName;
   }

   public boolean isPropertySpecified(String property)
   {
      Object v = task.getProperty(property);

      if (v != null)
         return true;

      return false;
   }

   public boolean getBooleanProperty(String property, boolean defaultValue)
   {
      Object v = task.getProperty(property);
      if (v instanceof Boolean)
         return (Boolean) v;
      return defaultValue;
   }

   /**
    * Returns the default when the value is missing, not a string, or blank once trimmed.
    */
   public String getTrimmedStringProperty(String property, String defaultValue)
   {
      Object v = task.getProperty(property);
      if (v instanceof String)
      {
         String value = ((String) v).trim();
         if (!value.isEmpty())
            return value;
      }
      return defaultValue;
   }

   public String getStringProperty(String property, String defaultValue)
   {
      Object v = task.getProperty(property);
      if (v instanceof String)
         return (String) v;
      return defaultValue;
   }

   public Object getProperty(String property, Object defaultValue)
   {
      Object v = task.getProperty(property);
      if (v == null)
         v = defaultValue;
      return v;
   }

   /**
    * True only for elements added directly as sources, not for elements merely contained in them.
    */
   public boolean isRoot(EObject eObj)
   {
      if (eObj != null && sources.contains(eObj))
         return true;

      return false;
   }

   /**
    * Read once and kept. An index at or past the number of styles falls back to Default, as does a
    * missing property.
    */
   public CppDocCommentStyle getCommentStyle()
   {
      if (commentStyle != null)
         return commentStyle;
      Integer value = (Integer) task.getProperty("com.ibm.xtools.umldt.rt.transform.DocCommentStyle");
      if (value != null && value.intValue() < CppDocCommentStyle.values().length)
         commentStyle = CppDocCommentStyle.values()[value.intValue()];
      else
         commentStyle = CppDocCommentStyle.Default;
      return commentStyle;
   }

   public boolean isEnvironment(CppEnvironment env)
   {
      return CppEnvironment.get(task).equals(env);
   }

   /**
    * Values that are not capsules are ignored, and the earlier top capsule is kept.
    */
   public void setTopCapsule(EObject capsule)
   {
      if (MCUtils.isCapsule(capsule))
      {
         topCapsule = capsule;
         topCapsuleName = MCUtils.getName(capsule);
      }
   }

   public EObject getTopCapsule()
   {
      return topCapsule;
   }

   public Class getTopCapsuleUML()
   {
      return topCapsule instanceof Class ? (Class) topCapsule : null;
   }

   public String getTopCapsuleName()
   {
      return topCapsuleName;
   }

   /**
    * A missing property is stored as an empty string, so the task is queried only once.
    */
   public String getCopyrightText()
   {
      if (copyrightText != null)
         return copyrightText;
      copyrightText = (String) task.getProperty("com.ibm.xtools.umldt.rt.transform.Copyrighttext");
      if (copyrightText == null)
         copyrightText = "";
      return copyrightText;
   }

   /**
    * Appends this node and its transitive prerequisites that are not yet in the collection, each
    * after its prerequisites. In the done map, TRUE means already emitted and FALSE means queued.
    * A node whose prerequisites are not all emitted goes back to the end of the queue.
    */
   public void addPrerequisitesFirstTo(Collection<Node> nodes)
   {
      Map<Node, Boolean> done = new HashMap<>();

      for (Node node : nodes)
         done.put(node, Boolean.TRUE);

      Queue<Node> todo = new ArrayDeque<>();
      Node node = this;
      boolean ready;

      // Trace with A requiring B: at A, B is queued and A is queued again after it. B is then
      // ready and appended, then A is ready and appended, giving B, A. The loop ends once a ready
      // node leaves the queue empty.
      while (true)
      {
         ready = true;

         for (Node prerequisite : node.prerequisites)
         {
            Boolean state = done.get(prerequisite);
            if (state != null)
            {
               ready &= state;
               continue;
            }
            done.put(prerequisite, Boolean.FALSE);
            ready = false;
            todo.add(prerequisite);
         }
         if (!ready)
         {
            todo.add(node);
         }
         else
         {
            nodes.add(node);
            if (todo.isEmpty())
               break;
            done.put(node, Boolean.TRUE);
         }
         node = todo.remove();
      }
   }

   public void setMakeId(String makeId)
   {
      this.makeId = makeId;
   }

   public String getMakeId()
   {
      return makeId;
   }

   public void setSourceContainer(CPPContainer cppSourceContainer)
   {
      this.cppSourceContainer = cppSourceContainer;
   }

   public CPPContainer getSourceContainer()
   {
      return cppSourceContainer;
   }

   public void setUnitContainer(CPPContainer cppUnitContainer)
   {
      this.cppUnitContainer = cppUnitContainer;
   }

   public CPPContainer getUnitContainer()
   {
      return cppUnitContainer;
   }

   /**
    * Also sets the container when none is set yet, so to give a different container, call
    * setTargetContainer after this.
    */
   public void setTargetProject(Path targetProject)
   {
      this.targetProject = targetProject;
      if (targetContainer == null)
         targetContainer = targetProject;
   }

   public void setTargetContainer(Path targetContainer)
   {
      this.targetContainer = targetContainer;
   }

   public Path getTargetContainer()
   {
      return targetContainer;
   }

   public Path getTargetProject()
   {
      return targetProject;
   }

   public boolean isRelativeTarget()
   {
      return isRelativeTarget;
   }

   public void addFileArtifact(IFileArtifact fileArtifact)
   {
      if (fileArtifacts == null)
         fileArtifacts = new ArrayList<>();
      fileArtifacts.add(fileArtifact);
   }

   public List<IFileArtifact> getFileArtifacts()
   {
      return fileArtifacts != null ? Collections.unmodifiableList(fileArtifacts) : Collections.emptyList();
   }

   public boolean isManagingTargetConfiguration()
   {
      return true;
   }

   public String getConstantValue(String constantName)
   {
      return constants != null ? constants.get( constantName) : null;
   }

   /**
    * Created lazily from this node on first request and reused afterwards.
    */
   public MakefileGenerator.ConfigData getConfigData()
   {
      if( configData == null)
         configData = new MakefileGenerator.ConfigData(this);
      return configData;
   }

   /**
    * A file URI becomes a normalised file-system path; any other URI is turned into a path from
    * its string form. The result is kept.
    */
   public Path getNodeFile()
   {
      if (file != null)
         return file;

      URI uri = task.getId();
      if (uri.isFile())
         file = Paths.get(uri.toFileString()).normalize();
      else
         file = Paths.get(uri.toString());

      return file;
   }

   public void setConstants( Map<String, String> constants)
   {
      this.constants = constants;
   }

   public Map<String, String> getConstants()
   {
      return constants;
   }

   /**
    * Reports whether the node is this node or any transitive prerequisite of it, and caches the
    * answer per node.
    */
   public boolean hasPrerequisite(Node node)
   {
      Boolean result = prerequisiteCache.get( node);
      if (result != null)
         return result;

      Deque<Node> stack = new ArrayDeque<>();
      Set<Node> visited = new HashSet<>();
      stack.add(this);
      result = Boolean.FALSE;
      while (!stack.isEmpty())
      {
         // poll takes from the head while addAll adds at the tail, so the walk is breadth-first,
         // and the visited set stops cycles.
         Node curr = stack.poll();
         if (!visited.add(curr))
            continue;
         if (curr == node)
         {
            result = Boolean.TRUE;
            // A match also tells the found node that this node is not its prerequisite, saving
            // that reverse query.
            node.prerequisiteCache.put( this, Boolean.FALSE);
            break;
         }
         stack.addAll(curr.prerequisites);
      }
      prerequisiteCache.put( node, result);
      return result;
   }

   @Override
   public int compareTo(Node o)
   {
      Node n1 = this, n2 = o;
      return n1.task.getId().toString().compareTo(n2.task.getId().toString());
   }

   /**
    * The cast is unchecked, so asking for the wrong type fails only where the caller uses the
    * value.
    */
   @SuppressWarnings("unchecked")
   public <T> T getCachedProperty(String name)
   {
      return (T) cachedProperties.get(name);
   }

   public void setCachedProperty(String name, Object value)
   {
      cachedProperties.put(name, value);
   }

   public boolean isArtTC()
   {
      return artTC;
   }

   public void setArtTC(boolean artTC)
   {
      this.artTC = artTC;
   }
}
