/*
 * Turns XML transformation configurations into TCJS scripts that define a C++ transformation
 * through TCF.define. A convert entry point walks each task's prerequisites, and its parents
 * unless in eval mode. It picks a writable target path for every task it reaches: the same name
 * with the new extension, or a hashed name beside the root configuration. It then writes each
 * task's sources, top capsule, parents, prerequisites and properties as JavaScript statements.
 * Output goes to files or, once an in-memory store is set, into that map, and the mapping field
 * records where each task ended up.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.EntityRef;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.ITCDescriptor;
import com.hcl.xtools.transform.tcjs.impl.Utils;
import com.hcl.xtools.transform.tcjs.impl.cpp.ICPPEnums;
import com.hcl.xtools.transform.tcjs.threads.LogicalThread;
import com.hcl.xtools.transform.tcjs.threads.PhysicalThread;
import com.ibm.xtools.modelcompiler.core.task.impl.ModelBuildTask;
import com.ibm.xtools.modelcompiler.core.task.impl.TransformationDefaults;
import com.ibm.xtools.modelcompiler.core.tc.CppDocCommentStyle;
import com.ibm.xtools.modelcompiler.core.tc.CppEnvironment;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.eclipse.emf.common.util.URI;

/**
 * Call the fluent setters before any convert call, because the suffix, store and eval mode are
 * read while paths are chosen and scripts are written; the embedded XMLConverter reports into the
 * same message list and uses the same resolver.
 */
public class XML2JS {
   final MessageList              messages;
   final IPlatformURIResolver     resolver;
   final XMLConverter             xml2TaskConverter = new XMLConverter();
   /**
    * Maps full property keys to the short names used in the script; a key whose short name comes
    * back unchanged is treated as unknown and its property is dropped.
    */
   final ITCDescriptor            cppDescriptors = TCJSFacade.getDescriptor("com.ibm.xtools.umldt.rt.transform.cpp.UML2CppTransform");
   /**
    * Cache of target paths per task, filled by getNewLocation and overwritten by the hashed
    * fallback; it is read again when parent and prerequisite references are written, and it
    * persists across convert calls.
    */
   final Map<IModelBuildTask,Path>   newLocations = new HashMap<>();
   
   /**
    * Fields expected to be multiline strings
    */
   static final Set<String>          multilineProps;
   /**
    * Keys whose text value is split per line into a JavaScript array of strings.
    */
   static final Set<String>            listProps;
   /**
    * Ordered map from enum class to the literal arrays from ICPPEnums, indexed by enum position,
    * as consulted by enumLiteral.
    */
   static final Map<Object,String[]>   enumMapping;
   /**
    * Set consulted only through isSetProp.
    */
   static final Set<String>            listAsSetProps;
   
   static {
      multilineProps = new HashSet<>();
      multilineProps.add("com.ibm.xtools.umldt.rt.transform.Copyrighttext");
      multilineProps.add("com.ibm.xtools.umldt.rt.transform.cpp.CommonPreface");
      multilineProps.add("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeInsert");
      multilineProps.add("CONFIG_DOCUMENTATION");
      
      listProps = new HashSet<>();
      listProps.add("com.ibm.xtools.umldt.rt.transform.cpp.InclusionPaths");
      listProps.add("com.ibm.xtools.umldt.rt.transform.cpp.UserLibraries");
      listProps.add("com.ibm.xtools.umldt.rt.transform.cpp.UserObjectFiles");
      listProps.add("com.ibm.xtools.umldt.rt.transform.cpp.Libraries");
      listProps.add("com.ibm.xtools.umldt.rt.transform.cpp.ConstantDefinitions");
      
      //enumerations
      enumMapping = new LinkedHashMap<>();
      enumMapping.put(MakeType.class, ICPPEnums.MakeType);
      
      listAsSetProps = new HashSet<>();
      listAsSetProps.add("com.ibm.xtools.umldt.rt.transform.cpp.GenEmpty");
      
      enumMapping.put(CppTransformType.class, ICPPEnums.CppTransformType);
      enumMapping.put(CppEnvironment.class, ICPPEnums.CppEnvironment);
      enumMapping.put(CppDocCommentStyle.class, ICPPEnums.CppDocCommentStyle);
   }
   /**
    * Suffix given to converted files and to in-memory store keys.
    */
   String      extension = "tcjs";//new extension
   
   /**
    * When non-null, canWrite always answers true, info and warning stay silent, and each script is
    * stored in this map instead of a file.
    */
   Map<String,String>                   inMemoryStore;   
   /**
    * Where each converted task's output went: a Path in file mode, the String store key in memory
    * mode; insertion order follows conversion order.
    */
   Map<IModelBuildTask, Object>   mapping = new LinkedHashMap<>();
   /**
    * The first task seen by any convert call; it is set once and later calls never replace it.
    */
   IModelBuildTask                      first;   
   /**
    * In eval mode no header comment is written, parents are neither traversed nor written, and
    * every property known to the descriptor is emitted instead of only local ones.
    */
   boolean                            evalMode;
   
   
   public XML2JS(MessageList messages, IPlatformURIResolver resolver) {
      this.messages = messages;
      this.resolver = resolver;
      this.xml2TaskConverter.setMessageList(messages);
      this.xml2TaskConverter.setPlatformURIResolver(resolver);
   }
   
   public XML2JS setEvalMode(boolean mode) {
      this.evalMode = mode;
      return this;
   }

   public XML2JS setSuffix(String suffix) {
      this.extension = suffix;
      return this;
   }

   /**
    * Passing null switches back to file output.
    */
   public XML2JS setInMemoryStoare(Map<String,String> store) {
      this.inMemoryStore = store;
      return this;
   }
   
   /**
    * Converts all XML transformation configurations to the TCJS format
    */
   public void convert(Path...files) {
      for (Path path : files) {
         IModelBuildTask task = xml2TaskConverter.convert(1, path);
         if(first == null)
            first = task;
         convert(task);
      }
   }
   
   /**
    * Converts all XML transformation configurations to the TCJS format, specified tasks comprise top level tasks
    */
   public void convert(Collection<? extends IModelBuildTask> anchors){
      for(IModelBuildTask t : anchors){
         if(first == null)
            first = t;
         convert(t);
      }
   }
   
   /**
    * The cast is unchecked: the result is a Path in file mode or a String key in memory mode, and
    * it is null if the first task was skipped, so a caller choosing the wrong T fails with
    * ClassCastException at its own assignment.
    */
   public <T> T getFirstMapping() {
      return (T)mapping.get(first);
   }
   
   /**
    * Breadth-first walk over the task graph that first assigns every reachable task a target path
    * and only then writes the scripts.
    */
   void convert(IModelBuildTask root) {
      Deque<IModelBuildTask>                               tasks = new ArrayDeque<>();
      Set<IModelBuildTask>                           processed = new HashSet<>();
      tasks.add(root);
      List<ModelBuildTask>                           toConvert = new ArrayList<>();
      Path                                         rootDir = null;//used to find path to root TC
      info("Generating new paths for transformation configurations...");
      while (!tasks.isEmpty()) {
         IModelBuildTask task = tasks.poll();
         // The processed set stops repeats when tasks share prerequisites or reference each other
         // in a cycle.
         if (!processed.add(task))
            continue;
         URI uri = task.getId();
         //path to current TC is resolved to location on FS and then new location is generated for converted content
         Path original = null;
         if (uri.isFile()) {
            original = Paths.get(uri.toFileString());//no need for resolver.resolve(), since 'file' URIs are always absolute
         } else
            if (uri.isPlatformResource()) {
               // Platform resource URIs go through the resolver; a null result is caught by the
               // existence check below.
               original = resolver.resolveAsPath(uri);
            } else {
               info("Skipping converting TC: '%s'", uri.toString());
               continue;
            }
         if (original == null || !Files.exists(original)) {
            warning("Cannot find original TC: '%s'", uri.toString());
            continue;
         }
         // The root is polled first, so rootDir is known before any other task needs the fallback;
         // if the root itself is skipped, rootDir stays null and every unwritable task is skipped.
         if (task == root)
            rootDir = original.getParent();
         //check whether it is possible to write converted content to the new path
         Path newLocation = getNewLocation(task,original);
         if (!canWrite(newLocation)) {
            if (rootDir == null) {
               warning("Cannot find location of top tc");
               continue;
            }
            //try to create new file name in tc parent directory - it is possible in case of external tcs
            Path tmp = rootDir.resolve(Utils.removeExtension(original.getFileName().toString()) + '_' + Utils.sha1(original) + '.' + extension);
            warning("Cannot write to '%s', using new path '%s'",newLocation,tmp);
            if (!canWrite(tmp)) {
               warning("Cannot write to new path '%s', skipping '%s' conversion",tmp,original);
               continue;
            }
            // Replaces the cached entry, so both the writer and later references use the fallback
            // path.
            newLocations.put(task, tmp);
         }
         toConvert.add((ModelBuildTask) task);//TODO what is the best way to convert IInternalModelBuildTask interface?
         //remaining chhild TCs will be converted as well - the new locations will be saved and later used when converting parent TC
         if (!evalMode)
            tasks.addAll(task.getParents());
         // Prerequisites are enqueued in every mode, so their new locations exist before any
         // referring script is written.
         tasks.addAll(task.getPrerequisites());
      }
      info("Performing conversion...");
      // Writing is deferred until every location is known, so each reference resolves to its
      // converted file whatever the visiting order.
      toConvert.forEach(it -> convert(it, newLocations.get(it)));
   }
   
   /**
    * Attempts to write to destination path, return true is successful
    */
   boolean canWrite(Path path) {
      // Memory mode never touches the file system, so no probe is needed.
      if (inMemoryStore != null)
         return true;
      try {
         // Probes by creating the file with one byte and deleting it; a file already at that path
         // is replaced by the probe and then removed.
         Files.write(path, new byte[] { 42 });
         Files.delete(path);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
   
   /**
    * Progress messages are suppressed in memory mode; warnings behave the same way in the method
    * below.
    */
   void info(String msg, Object... args) {
      if(inMemoryStore == null)
         messages.formatInfo(msg, args);
   }
   
   void warning(String msg, Object...args){
      if(inMemoryStore == null)
         messages.formatWarning(msg, args);
   }
   
   /**
    * Replaces extension in TC path 
    * 
    * @param path
    * @return path with the new extension
    */
   String replaceExtension(String path, String ext) {
      // The last dot of the whole string is used, so platform:/resource/p/a.tc with ext tcjs gives
      // platform:/resource/p/a.tcjs; a string with no dot is rejected.
      int sep = path.lastIndexOf('.');
      if (sep < 0)
         throw new IllegalArgumentException("Inalid path to transformation configuration: "+path);
      return path.substring(0, sep) + '.' + ext;
   }
   
   /**
    * Replaces extension in TC path 
    * 
    * @param path
    * @return path with the new extension
    */
   Path replaceExtension(Path path, String ext) {
      Path file = path.getFileName();
      String name = file.toString();
      int sep = name.lastIndexOf('.');
      if (sep < 0)
         throw new IllegalArgumentException("Inalid path to transformation configuration: " + path);
      String newName = name.substring(0, sep) + '.' + ext;
      // Only the file name is changed, so /ws/p/a.tc becomes /ws/p/a.tcjs in the same directory.
      return path.getParent().resolve(newName);
   }
   
   /**
    * Encodes new location of transformation - the task does not contain any information about new location after
    * conversion, it would not be possible to populate prerequisites or parents collection on new object
    * 
    * @param task
    * @return new path of the converted TC
    */
   Path getNewLocation(IModelBuildTask task,Path originalPath) {
      // computeIfAbsent keeps any location already stored, including a fallback from an earlier
      // pass.
      return newLocations.computeIfAbsent(task, key -> {
         Path replaced = replaceExtension(originalPath,extension);
         return replaced;
      });
   }
   
   OutputStream createOuputStream(ModelBuildTask task,Path path) throws IOException{
      if (inMemoryStore != null)
         return new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
               super.close();
               // Decoded as UTF-8 to match the encoding of the PrintStream that writes into this
               // buffer.
               String script = toString("UTF-8");
               URI original = task.getId();
               // File URIs are deresolved before the key is built, while other URIs keep their
               // form, so the key is the task URI with the suffix swapped in.
               URI uri = original.isFile() ? resolver.deresolve(original) : original;
               String key = replaceExtension(uri.toString(), extension);
               inMemoryStore.put(key, script);//TODO use IPlatformURIResolver?
               mapping.put(task,key);
            }
         };
      // File mode records the path before opening, so the entry exists even if writing later
      // fails.
      mapping.put(task, path);
      return Files.newOutputStream(path);
   }
   
   /**
    * Falls back to the task's own id when no new location was assigned, for example for a task
    * skipped during traversal.
    */
   URI newLocation(IModelBuildTask ref) {
      Path path = newLocations.get(ref);
      if(path == null)
         return ref.getId();
      return URI.createFileURI(path.toString());
   }
   
   /**
    * Performs actual conversion of a TC in XML format to JS format that suitable for the {@link TCJSFacade} 
    */
   void convert(ModelBuildTask task, Path newFile) {
      // Any exception, including one thrown while opening the stream, is added to the message list
      // instead of propagating, and the partly written output is kept.
      try (PrintStream out = new PrintStream(createOuputStream(task,newFile),false,"UTF-8")){
         info("Converting '%s' to '%s'",resolver.deresolve(task.getId()),newFile);
         if (!evalMode) {            
            println(out, "/*");
            println(out, " *   Converted from: %s", resolver.deresolve(task.getId()));
            println(out, " */");
            println(out, "");
         }
         println(out, "let tc = TCF.define(TCF.CPP_TRANSFORM);");
         
         // Comma trick used by every list writer: the counter starts at the item count and a comma
         // follows an item while the decremented value stays above zero, so three items give 2, 1,
         // 0 and only the last has no comma.
         AtomicInteger counter = new AtomicInteger(task.internalGetSources().size());
         // Sources are written only when the collection reports isSet.
         if(task.internalGetSources().isSet()){
            println(out, "tc.sources = [");
            task.internalGetSources().forEach(ref -> {
               println(out, "    '%s'%s", ref.getRef(),counter.decrementAndGet()>0 ? "," : "");
            });
            println(out, "];");
         }
         //top elemements
         if (!task.internalGetTopElements().isEmpty()) {
            // Only the first top element is written, as the TopCapsule property.
            println(out, "tc.%s = '%s';", cppDescriptors.shortName("com.ibm.xtools.umldt.rt.transform.cpp.TopCapsule"), ((EntityRef) task.internalGetTopElements().iterator().next()).getRef());
         }
         //parents         
         if(!evalMode && (!task.getParents().isEmpty() || !task.getMissingParents().isEmpty())){
            println(out, "tc.parents = [");
            
            // The counter covers resolved and missing parents together, so the comma is dropped
            // only after the last missing one.
            counter.set(task.getParents().size() + task.getMissingParents().size());
            task.getParents().forEach(ref -> {
               // Parent references point at the parent's converted location, deresolved for the
               // script.
               URI uri = resolver.deresolve(newLocation(ref));//resolve parent location to URI in new filesystem
               println(out, "    '%s'%s", uri,counter.decrementAndGet()>0 ? "," : "");
            });
            task.getMissingParents().forEach(ref ->{
               // Missing parents are written as stored, with no relocation.
               println(out, "    '%s'%s", ref,counter.decrementAndGet()>0 ? "," : "" );
            });
            println(out, "];");
         }
         //prerequisites
         if(!task.getPrerequisites().isEmpty() || !task.getMissingPrerequisites().isEmpty()){
            println(out, "tc.prerequisites = [");
            counter.set(task.getPrerequisites().size() + task.getMissingPrerequisites().size());
            task.getPrerequisites().forEach(ref -> {
               // The shared RTComponent task is matched by identity and written by its id rather
               // than a converted location.
               if(ref == XMLConverter.RTComponent)
                  println(out, "    '%s'%s", ref.getId().toString(),counter.decrementAndGet()>0 ? "," : "");
               else{
                  URI uri = resolver.deresolve(newLocation(ref));
                  println(out, "    '%s'%s", uri,counter.decrementAndGet()>0 ? "," : "");
               }
            });
            task.getMissingPrerequisites().forEach(ref ->{
               println(out, "    '%s'%s", ref,counter.decrementAndGet()>0 ? "," : "" );
            });            
            println(out, "];");
         } else if (task.getPrerequisites().isSet()) {
               println(out, "tc.prerequisites = [");
               println(out, "    ");
               println(out, "];");
         }         
         //local properties
         boolean noParents = task.getParents().isEmpty();
         getProperties(task).forEach(entry -> {
            String key = entry.getKey();
            Object value = entry.getValue();
            if(noParents){               
               // Defaults are dropped only in configurations without parents; a configuration with
               // parents keeps values equal to the default, since its parents could set something
               // else.
               Object defValue = TransformationDefaults.getDefaultValue(key);
               if(defValue != null && defValue.equals(value))
                  return;//no need to persist default value
            }            
            // The Abstract property is never written.
            if (key.equals("com.ibm.xtools.umldt.rt.transform.Abstract"))
               return;
            String skey = cppDescriptors.shortName(key);
            if (skey.equals(key))
               return;//TC descriptor does not know this property
            if (value instanceof String) {
               // hasParents lets writeText emit empty values in configurations that have parents.
               writeText(out,key,(String)value,!task.getParents().isEmpty());
            } else if (value instanceof Collection) {
               writeCollection(out,key,(Collection<?>)value);
            } else if (value instanceof Boolean) {
               println(out, "tc.%s = %s;",cppDescriptors.shortName(key), String.valueOf(value));
            } else if (value instanceof Integer) {
               // Integer values are treated as enum indexes; writeEnum writes nothing for keys it
               // does not recognise.
               writeEnum(out, key, (int) value);
            }
         });
         info("Done '%s'",newFile);
      } catch (Exception e) {
         messages.add(new Message(e));
      }
   }
   
   Stream<Map.Entry<String,Object>> getProperties(IModelBuildTask task){
      // Outside eval mode only properties set locally on the task are written.
      if(!evalMode)
         return task.localProperties().entrySet().stream();
      //in eval mode all properties known to the descriptor are returned
      return cppDescriptors.getAllProperties().stream().map(prop -> new TaskPropertyEntry(this, prop, task));
   }
   
   /**
    * Returns JS representation of specific enum value, the JS representation can differ but we should use same string as in GUI
    */
   String enumLiteral(Class<?> clazz,int index) {
      // MakeType values are encoded: the default case maps to the Default literal, and any other
      // value is decoded to a type whose ordinal indexes the literal array.
      if(clazz == MakeType.class) {//specific handling for MakeType enum
         if(MakeType.isDefault(index))
            return "Default";
         index = MakeType.decodeType(index).ordinal();
      }
      String[] literals = enumMapping.get(clazz);
      if(literals != null) {
         // An index outside the literal array logs a warning and yields null, so writeEnum writes
         // nothing for that property.
         if(index >= 0 && index < literals.length)
            return literals[index];
         messages.formatWarning("Detected unexpected index '%d' for '%s'", index,clazz);
         return null;
      }
      //no string mapping  - use enum name
      Object[] tmp = clazz.getEnumConstants();
      return (index >= 0 && index < tmp.length) ? ((Enum<?>) tmp[index]).name() : null;
   }
   
   /**
    * Selects the script enum name and Java enum class by property key; the format fills in the
    * short property name and the literal, for example tc.x = MakeType.Default;.
    */
   void writeEnum(PrintStream out,String prop,int intValue) {
      String msg = null;
      Class<?> clazz = null;
      if (prop.equals("com.ibm.xtools.umldt.rt.transform.cpp.CompilationMakeType")) {
         msg = "tc.%s = MakeType.%s;";
         clazz = MakeType.class;
      } else if (prop.equals("com.ibm.xtools.umldt.rt.transform.Environment")) {
         msg = "tc.%s = CppEnvironment.%s;";
         clazz = CppEnvironment.class;
      } else if (prop.equals("com.ibm.xtools.umldt.rt.transform.Type")) {
         msg = "tc.%s = CppTransformType.%s;";
         clazz = CppTransformType.class;
      } else if (prop.equals("com.ibm.xtools.umldt.rt.transform.DocCommentStyle")) {
         msg = "tc.%s = CppDocCommentStyle.%s;";
         clazz = CppDocCommentStyle.class;
      }
      if (msg != null && clazz != null) {
         String lit = enumLiteral(clazz, intValue);
         if(lit != null)
            println(out, msg, cppDescriptors.shortName(prop), lit);
      }
   }
   
   void writeCollection(PrintStream out,String prop,Collection<?> value) {
      // Thread lists hold thread objects rather than strings, so they are written by writeThreads.
      if(prop.equals("com.ibm.xtools.umldt.rt.transform.cpp.Threads"))
         writeThreads(out,prop,value);
      else {
         println(out, "tc.%s = [", cppDescriptors.shortName(prop));
         AtomicInteger counter = new AtomicInteger(value.size());
         value.forEach(it -> {
            // Each element is turned into a string, escaped and quoted.
            println(out, "    '%s'%s", escapeString(String.valueOf(it),false,false),counter.decrementAndGet()>0 ? "," : "");
         });
         println(out, "];");
      }
   }
   
   /**
    * Special handling for CppThreadList data structure
    */
   void writeThreads(PrintStream out,String prop,Collection<?> value) {
      println(out, "tc.%s = [", cppDescriptors.shortName(prop));
      // Slot 0 of the defaults list is used as the main thread and may be replaced or given extra
      // logical threads below.
      List<PhysicalThread> defaultThreads = PhysicalThread.getDefaults();
      List<PhysicalThread> threads = new ArrayList<>();
      List<LogicalThread> logicals = new ArrayList<>();
      AtomicBoolean hasDefault = new AtomicBoolean(false);
      value.forEach(it -> {
         if(it instanceof PhysicalThread) {
            threads.add((PhysicalThread)it);
            // A physical thread named MainThread takes the place of the default main thread, so
            // unmapped logical threads attach to it.
            if("MainThread".equals(((PhysicalThread)it).getName())) {
               defaultThreads.set(0,(PhysicalThread)it);
               hasDefault.set(true);
            }
         }else if(it instanceof LogicalThread && ((LogicalThread)it).getPhysical() == null)
            logicals.add((LogicalThread)it);
      });
      // Without physical threads, only logical thread names are written, sorted by name.
      if(threads.isEmpty()) {
         Collections.sort(logicals, new Comparator<LogicalThread>() {
            @Override
            public int compare(LogicalThread o1,LogicalThread o2) {
               return o1.getName().compareTo(o2.getName());
            }
         });
         AtomicInteger counter = new AtomicInteger(logicals.size());
         logicals.forEach(lt -> {
            println(out,"    '%s'%s",lt.getName(),counter.decrementAndGet()>0 ? "," : "");
         });
      }else {
         if(!logicals.isEmpty()) {//add logicals to default physical if there are some not mapped
            // The default main thread is added only when the list has no MainThread of its own, so
            // it never appears twice.
            if(!hasDefault.get())
               threads.add(defaultThreads.get(0));
            // This changes the thread object in slot 0, which is either the default one just added
            // or the MainThread already in the list.
            logicals.forEach(lt -> defaultThreads.get(0).addLogicalThread(lt));
         }
         
         AtomicInteger counter = new AtomicInteger(threads.size());
         threads.forEach(it -> {
            // Every physical thread except the last gets a trailing comma.
            writeThread(out,it,counter.decrementAndGet()>0);
         });
      }
      
      
      println(out, "];");
   }
   
   void writeThread(PrintStream out,PhysicalThread pt,boolean comma) {
      println(out,"{");
      println(out,"    name: '%s',",pt.getName());
      println(out,"    implClass: '%s',",pt.getImplementationClass());
      println(out,"    stackSize: '%s',",pt.getStackSize());
      List<LogicalThread> lts = pt.getSortedLogicalThreads();
      
      // Priority ends with a comma only when a logical array follows it, keeping the object
      // literal valid.
      println(out,"    priority: '%s'%s",pt.getPriority(),lts.isEmpty() ? "" : ",");
      
      if(!lts.isEmpty()) {
         println(out,"    logical: [");
         AtomicInteger counter = new AtomicInteger(lts.size());
         lts.forEach(lt -> {
            // Logical threads come from getSortedLogicalThreads, and a comma follows every name
            // except the last.
            println(out,"        '%s'%s",lt.getName(),counter.decrementAndGet()>0 ? "," : "");
         });
         
         
         println(out,"    ]");
      }
      println(out,"}%s",comma ? "," : "");
   }
   
   void writeText(PrintStream out,String prop,String text,boolean hasParents) {
      text = text.trim();
      // Empty text is skipped only without parents; with parents an empty value is still written,
      // as an empty template or array. LinkArguments has its newlines folded into spaces, and
      // other plain values are escaped as single-quoted strings.
      final boolean isEmpty = text.isEmpty() && !hasParents;
      if (isMultilineProperty(prop)) {
         if (!isEmpty) {
            println(out, "tc.%s = `", cppDescriptors.shortName(prop));
            // Backslash, backtick and ${ are escaped for the template literal, and println prints
            // this text without formatting, so a percent sign stays literal.
            println(out, text.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"));//escape characters special in template literals
            println(out, "`;");
         }
      } else
         if (isListProp(prop)) {
            if (!isEmpty) {
               println(out, "tc.%s = [", cppDescriptors.shortName(prop));
               // StringTokenizer skips empty tokens, so a\r\n\r\nb gives the two items 'a' and
               // 'b', and the last item carries no comma.
               StringTokenizer tok = new StringTokenizer(text, "\r\n");
               while (tok.hasMoreTokens()) {
                  String line = escapeString(tok.nextToken(), false,false);
                  println(out, "    '%s'%s", line,tok.hasMoreTokens() ? "," : "");
               }
               println(out, "];");
            }
         } else
            //force concatenation of multiline arguments split to multiple propertes
            if(prop.equals("com.ibm.xtools.umldt.rt.transform.cpp.LinkArguments"))
               println(out, "tc.%s = '%s';", cppDescriptors.shortName(prop), escapeString(text,false,true));
            else
               println(out, "tc.%s = '%s';", cppDescriptors.shortName(prop), escapeString(text,false,false));
   }
   
   /*
    * Escape special characters
    */
   static String escapeString(final String s,boolean escapeDoublequotes,boolean newlinesToSpaces){
      // Null and empty input are returned unchanged.
      if(s == null || s.length() == 0)
         return s;
      StringBuilder sb = new StringBuilder(s.length());
      for(int i = 0 ; i < s.length() ; ++i){
         char c = s.charAt(i);
         switch(c){
         case '\t':sb.append("\\t");break;
         // With newlinesToSpaces a CR is dropped and an LF becomes a space, so a\r\nb becomes a b;
         // otherwise both turn into the escapes \r and \n.
         case '\r':if(!newlinesToSpaces)
                      sb.append("\\r");
                   break;
         case '\n':if(newlinesToSpaces)
                      sb.append(' ');
                   else
                      sb.append("\\n");
                   break;
         case '\f':sb.append("\\f");break;
         // Double quotes are escaped only on request, since the writers here always quote with
         // single quotes.
         case '"':if(escapeDoublequotes)
                       sb.append("\\\"");
                   else
                      sb.append(c);
                  break;
         // Single quotes and backslashes are always escaped, so a value cannot end the
         // single-quoted literal early.
         case '\'':sb.append("\\'");break;
         case '\\':sb.append("\\\\");break;
         default:
            sb.append(c);
         }         
      }      
      return sb.toString();
   }
   
   static boolean isMultilineProperty(String prop) {
      return multilineProps.contains(prop);
   }
   
   static boolean isListProp(String prop) {
      return listProps.contains(prop);
   }
   
   static boolean isSetProp(String prop){
      return listAsSetProps.contains(prop);
   }
   
   void println(PrintStream out,String format,Object...args) {      
      // Without arguments the text is printed as it is, so a percent sign in user text is never
      // read as a format specifier.
      if (args.length == 0)
         out.println(format);
      else
         out.println(String.format(format, args));
   }
}
