/*
 * Turns legacy XML transformation configurations into JavaScript scripts that build a
 * configuration through TCF.define. The public convert methods parse or accept model build tasks
 * and hand each one to convert(root). That method walks breadth-first through parents (except in
 * eval mode) and prerequisites, picks an output path for each task in newLocations, and only then
 * writes every collected task with convert(task, path). The writer emits sources, top capsule,
 * parents, prerequisites and properties, rewriting references through newLocations. Output goes to
 * files, or to the in-memory store when one is set, so the setters must be called before any
 * convert call.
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
import com.ibm.xtools.modelcompiler.core.tc.ITransformConfigConverter;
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
import java.util.Collections;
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
 * Utility class that converts a legacy XML transformation configuration (.tc) file to the new JS equivalent
 * (one with .tcjs extension).
 */
public class XML2JS {
	final MessageList messages;
	final IPlatformURIResolver resolver;
	final XMLConverter xml2TaskConverter; 
	final ITCDescriptor cppDescriptors;
	
	/**
	 * Output path per task, filled by getNewLocation or by the fallback in convert(root), and read
	 * by newLocation() so that references point at the converted files; it persists across convert
	 * calls, so a task reached from several roots keeps one path.
	 */
	final Map<IModelBuildTask, Path> newLocations = new HashMap<>();
	
	// Properties with special serialization rules
	static final Set<String> multilineProps;
	/**
	 * Properties whose text value is split on line breaks and written as a JS array of strings.
	 */
	static final Set<String> listProps;
	
	/**
	 * Maps an enum class to its ordered table of JS literal names; writeEnum's integer value
	 * indexes this table.
	 */
	static final Map<Object, String[]> enumMapping;
	static final Set<String> listAsSetProps;
	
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
		
		enumMapping = new LinkedHashMap<>();
		enumMapping.put(MakeType.class, ICPPEnums.MakeType);
		listAsSetProps = new HashSet<>();
		listAsSetProps.add("com.ibm.xtools.umldt.rt.transform.cpp.GenEmpty");
		enumMapping.put(CppTransformType.class, ICPPEnums.CppTransformType);
		enumMapping.put(CppEnvironment.class, ICPPEnums.CppEnvironment);
		enumMapping.put(CppDocCommentStyle.class, ICPPEnums.CppDocCommentStyle);
	}
	
	/**
	 * Output extension without the dot; it is used both for file paths and for the keys of the
	 * in-memory store.
	 */
	String extension = "tcjs";
	/**
	 * When non-null, switches to memory mode: canWrite always succeeds, info and warning are
	 * silenced, and scripts go into this map instead of onto disk.
	 */
	Map<String, String> inMemoryStore;
	/**
	 * Output per written task: a Path in file mode or a String store key in memory mode, kept in
	 * write order.
	 */
	Map<IModelBuildTask, Object> mapping = new LinkedHashMap<>();
	/**
	 * First task ever passed to a public convert method; it is assigned only once, so later calls
	 * do not change what getFirstMapping returns.
	 */
	IModelBuildTask first;
	
	/**
	 * Evaluation mode: parents are neither traversed nor referenced, and all
	 * descriptor properties are exported instead of only the local ones.
	 */
	boolean evalMode;
	
	
	/**
	 * Constructor
	 */
	public XML2JS(MessageList messages, IPlatformURIResolver resolver) {
		// The parser shares this converter's message list and resolver, so parse problems are
		// reported alongside conversion messages.
		this.xml2TaskConverter = new XMLConverter();
		// Descriptor used for shortName lookups that turn full property ids into the script's
		// short property names.
		this.cppDescriptors = TCJSFacade.getDescriptor("com.ibm.xtools.umldt.rt.transform.cpp.UML2CppTransform");
		this.messages = messages;
		this.resolver = resolver;
		this.xml2TaskConverter.setMessageList(messages);
		this.xml2TaskConverter.setPlatformURIResolver(resolver);
	}
	
	/**
	 * Sets conversion mode
	 * 
	 * @param evalMode if set to 'true' all properties are exported and parents are not referenced.
	 * @return this
	 */
	public XML2JS setEvalMode(boolean evalMode) {
		this.evalMode = evalMode;
		return this;
	}
	
	/**
	 * Sets file extension for the newly export file (default is tcjs)
	 * 
	 * @param suffix new file extension
	 * @return this
	 */
	public XML2JS setSuffix(String suffix) {
		this.extension = suffix;
		return this;
	}
	
	/**
	 * Instructs converter to process data in memory. Scripts will be generated as strings
	 * and put into provided map.
	 * 
	 * @param store map where converted ModBuild tasks will be put.
	 * @return this
	 */
	public XML2JS setInMemoryStoare(Map<String, String> store) {
		// Must be set before convert, because it changes canWrite, logging and where
		// createOuputStream sends the output.
		inMemoryStore = store;
		return this;
	}
	
	/**
	 * Convert individual files to export to new JS-based format. By default, if the
	 * conversion is successfully, the file will be in the same location as the orinal
	 * with pretty little difference: it would have '.tcjs' extension instead of 
	 * '.tc'. Transformation configuration ids (paths) will be replaces so that all
	 * top-most elements reference the .tcjs files.
	 * 
	 * Optionally, the converter may be set in "inMemory" mode which would not write any
	 * files on the file system, but collect results into a map that is provided via corresponding
	 * call.
	 * 
	 * Some examples:
	 *   file.tc -> file.tcjs
	 *   file.transform -> file.tcjs
	 *   
	 * @param files paths to the files to convert
	 */
	public void convert(Path... files) {
		for (Path path : files) {
			// Each file is parsed together with its prerequisites, so references between
			// configurations become task objects that the traversal can follow.
			IModelBuildTask task = xml2TaskConverter.convert(ITransformConfigConverter.CONVERT_PREREQUISITES, path);
			if (first == null) first = task; 
			convert(task);
		}
	}
	
	/**
	 * Similar to the conversion of relative paths, but for the Model Build Tasks
	 * 
	 * @param tasks collection of modbuild tasks to convert.
	 */
	public void convert(java.util.Collection<? extends IModelBuildTask> tasks) {
		for (IModelBuildTask task : tasks) {
			if (first == null) first = task; 
			convert(task);
		}
	}
	
	/**
	 * Return (Path or String depending on the conversion mode) presenting the output of this converter.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getFirstMapping() {
		// Unchecked cast: the caller must ask for Path in file mode or String in memory mode; the
		// result is null if the first task was skipped or nothing was converted.
		return (T) this.mapping.get(first);
	}
	
	/**
	 * Conversion workflow. First we traverse TC graph up. Next we analyse if the files all good to go
	 * and then we convert each TC.
	 */
	void convert(IModelBuildTask root) {
		// The work queue and processed set give a breadth-first walk in which a task reachable by
		// several routes, or through a cycle, is handled once.
		Deque<IModelBuildTask> tasks = new ArrayDeque<>();
		Set<IModelBuildTask> processed = new HashSet<>();
		tasks.add(root);
		
		List<ModelBuildTask> toConvert = new ArrayList<>();
		Path rootDir = null;
		info("Generating new paths for transformation configurations...");
		
		while (!tasks.isEmpty()) {
			IModelBuildTask task = tasks.poll();
			// Set.add returns false for a task already seen, so duplicates are dropped here.
			if (!processed.add(task)) continue;
			
			URI uri = task.getId();
			Path original = null;
			// Only file and platform-resource URIs can be located; any other task is skipped and
			// its parents and prerequisites are not queued through it.
			if (uri.isFile()) {
				original = Paths.get(uri.toFileString());
			} else if (uri.isPlatformResource()) {
				original = resolver.resolveAsPath(uri);
			} else {
				info("Skipping converting TC: '%s'", uri.toString());
				continue;
			}
				
			// A task whose file cannot be found is skipped without queuing its relatives.
			if (original == null || !Files.exists(original)) {
				warning("Cannot find original TC: '%s'", uri.toString());
				continue;
			}
			
			// rootDir is set only when the root itself resolves; without it, an unwritable
			// location cannot fall back and the task is skipped.
			if (task == root) rootDir = original.getParent(); 
			
			// Cached per task, for example /p/common.tc becomes /p/common.tcjs.
			Path newLocation = getNewLocation(task, original);
			if (!canWrite(newLocation)) {
				if (rootDir == null) {
					warning("Cannot find location of top tc");
					continue;
				}
				
				// Fallback beside the root file: base name, underscore, SHA-1 of the original, new
				// extension; for example common.tc becomes <rootDir>/common_<hash>.tcjs, so
				// same-named files from different folders do not collide.
				Path tmp = rootDir.resolve(Utils.removeExtension(original.getFileName().toString()) + "_" + Utils.sha1(original) + "." + extension);
				warning("Cannot write to '%s', using new path '%s'", newLocation, tmp);
				if (!canWrite(tmp)) {
					warning("Cannot write to new path '%s', skipping '%s' conversion", tmp, original);
					continue;
				}
				// Replaces the cached default so both the writer and other configurations'
				// references use the fallback path.
				newLocations.put(task, tmp);
			}
			
			// The writer needs the concrete ModelBuildTask type to reach internalGetSources and
			// internalGetTopElements.
			toConvert.add((ModelBuildTask) task);
			// In eval mode only prerequisites are followed; parents are neither converted nor
			// referenced.
			if (!evalMode) {
				tasks.addAll(task.getParents());
			}
			tasks.addAll(task.getPrerequisites());
		}
		
		// Now just perform the conversion
		info("Performing conversion...");
		// Writing starts only after the walk, so every path a script refers to is already in
		// newLocations.
		toConvert.forEach(it -> convert(it, newLocations.get(it)));
	}
	
	/**
	 * Checks if the conversion is possible.
	 */
	boolean canWrite(Path path) {
		// Probe by writing one byte and deleting it; any exception, such as a missing folder or
		// denied access, counts as not writable.
		if (inMemoryStore != null) return true;
		try {
			Files.write(path, new byte[] { (byte) '*' });
			Files.delete(path);
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Info message logger
	 */
	void info(String msg, Object...args) {
		// Silenced in memory mode; errors caught in convert still reach the list through
		// messages.add.
		if (inMemoryStore == null) 
			messages.formatInfo(msg, args);
	}
	
	/**
	 * Warning message logger
	 */
	void warning(String msg, Object...args) {
		if (inMemoryStore == null)
			messages.formatWarning(msg, args);
	}
	
	/**
	 * Replaces transformation extension:
	 * 	file.tc -> file.tcjs
	 *  file.transform -> file.tcjs
	 */
	String replaceExtension(String path, String ext) {
		// Cuts at the last dot anywhere in the string, for example platform:/resource/p/a.tc
		// becomes platform:/resource/p/a.tcjs; a string with no dot raises
		// IllegalArgumentException.
		int sep = path.lastIndexOf('.');
		if (sep < 0) {
			throw new IllegalArgumentException("Inalid path to transformation configuration: " + path);
		}
		return path.substring(0, sep) + "." + ext;
	}
	
	/**
	 * Replaces transformation extension:
	 * 	file.tc -> file.tcjs
	 *  file.transform -> file.tcjs
	 */
	Path replaceExtension(Path path, String ext) {
		// Looks only at the file name, so dots in folder names are ignored: /x.y/cfg.transform
		// becomes /x.y/cfg.tcjs.
		Path file = path.getFileName();
		String name = file.toString();
		int sep = name.lastIndexOf('.');
		if (sep < 0) {
			throw new IllegalArgumentException("Inalid path to transformation configuration: " + path);
		}
		String newName = name.substring(0, sep) + "." + ext;
		return path.getParent().resolve(newName);
	}
	
	/**
	 * Gets new location for the provided task
	 */
	Path getNewLocation(IModelBuildTask task, Path originalPath) {
		// computeIfAbsent keeps any path already stored, so a fallback chosen earlier is not
		// replaced by the default.
		return newLocations.computeIfAbsent(task, (key) -> {
			Path newPath = replaceExtension(originalPath, this.extension);
			return newPath;
		});
	}
	
	/**
	 * Creates output stream.
	 */
	OutputStream createOuputStream(final ModelBuildTask task, Path path) throws IOException {
		if (inMemoryStore != null) {
			// In memory mode the script is buffered and the path argument is unused; everything is
			// published when the stream is closed.
			return new ByteArrayOutputStream() {
				
				@Override
				public void close() throws IOException {
					super.close();
					String script = toString("UTF-8");
					URI original = task.getId();
					// File URIs are deresolved through the resolver before being used as keys,
					// other URIs are kept, and then the extension is swapped.
					URI uri = original.isFile() ? resolver.deresolve(original) : original;
					String key = replaceExtension(uri.toString(), extension);
					inMemoryStore.put(key, script);
					// The mapping entry appears only after close, that is, after the writer's
					// try-with-resources block ends.
					mapping.put(task, key);
				}
			};
		} else {
			// In file mode the path is recorded before anything is written.
			mapping.put(task, path);
			return Files.newOutputStream(path);
		}
	}
	
	/**
	 * Returns the URI of the converted TC
	 */
	URI newLocation(IModelBuildTask ref) {
		// Tasks that were skipped have no entry, so references to them keep their original id.
		Path path = newLocations.get(ref);
		if (path == null) return ref.getId();
		return URI.createFileURI(path.toString());
	}
		
	/**
	 * Perform the conversion
	 */
	void convert(final ModelBuildTask task, Path newFile) {
		try {
			// Closing this PrintStream closes the underlying stream, which in memory mode stores
			// the script.
			try (final PrintStream out = new PrintStream(createOuputStream(task, newFile), false, "UTF-8")) {
				if (!isCustomConverter()) info("Converting '%s' to '%s'", resolver.deresolve(task.getId()), newFile);
				// The provenance header is written only by the plain converter outside eval mode.
				if (!evalMode && !isCustomConverter()) {
					println(out, "/*");
					println(out, " *   Converted from: %s", resolver.deresolve(task.getId()));
					println(out, " */");
					println(out, "");
				}
				
				String transformName = getTransformName();
				
				println(out, "let tc = TCF.define(TCF.%s);", transformName);
				// Counter for comma placement, reused by later lists: decrementAndGet() > 0 is
				// true for all but the last item, so three sources get commas after the first and
				// second only.
				final AtomicInteger counter = new AtomicInteger(task.internalGetSources().size());
				// isSet separates an explicitly set but empty list, written as an empty array,
				// from an unset one, which is omitted.
				if (task.internalGetSources().isSet()) {
					if (isCustomConverter()) {
						exportCustomSources(out);
					} else {
						println(out, "tc.sources = [");
						task.internalGetSources().forEach((ref) -> println(out, "    '%s'%s", ref.getRef(), counter.decrementAndGet() > 0 ? "," : ""));
						println(out, "];");
					}
				}
				// Only the first top element becomes the top capsule.
				if(!task.internalGetTopElements().isEmpty()) {
					String topCapsuleName = getTopCapsule(task);
					if(topCapsuleName != null) {
						println(out, "tc.%s = '%s';", cppDescriptors.shortName("com.ibm.xtools.umldt.rt.transform.cpp.TopCapsule"), topCapsuleName);
					}
				}
				// Parents are written only when the task has resolved or missing parents; resolved
				// ones are redirected to their converted location and missing ones are written as
				// stored.
				if (!evalMode && !isCustomConverter() && (!task.getParents().isEmpty() || !task.getMissingParents().isEmpty())) {
					println(out, "tc.parents = [");
					// Reset to the combined count so that only the very last entry across both
					// loops lacks a comma.
					counter.set(task.getParents().size() + task.getMissingParents().size());
					task.getParents().forEach((ref) -> {
						URI uri = resolver.deresolve(newLocation(ref));
						println(out, "    '%s'%s", uri, counter.decrementAndGet() > 0 ? "," : "");
					});
					task.getMissingParents().forEach((ref) -> println(out, "    '%s'%s", ref, counter.decrementAndGet() > 0 ? "," : ""));
					println(out, "];");
				}
				if (!task.getPrerequisites().isEmpty() || !task.getMissingPrerequisites().isEmpty()) {
					println(out, "tc.prerequisites = [");
					writePrerequisitesDetails(out, task, counter);
					println(out, "];");
				} else if (task.getPrerequisites().isSet()) {
					println(out, "tc.prerequisites = [");
					println(out, "    ");
					println(out, "];");
				}
				
				// Default values are dropped only for tasks without parents.
				boolean noParents = task.getParents().isEmpty();
				getProperties(task).forEach((entry) -> {
					String key = entry.getKey();
					Object value = entry.getValue();
					// Skip properties that have default value, but only if there are no parents
					if (noParents) {
						Object defValue = TransformationDefaults.getDefaultValue(key);
						if (defValue != null && defValue.equals(value)) return;
					}
					
					// Check if property is Abstract, skip it 
					if(key.equals("com.ibm.xtools.umldt.rt.transform.Abstract")) {
						return;
					}
					// shortName returning the key unchanged means the descriptor has no short name
					// for it, and such a property is not written.
					String skey = cppDescriptors.shortName(key);
					if (skey.equals(key)) {
						return;
					}
					if(isUnSupportedProperties(newFile,skey,value)) {
						return;
					}
					// Dispatch by value type; values of any other type are not written.
					if (value instanceof String) {
						// From here on key is the alias from the hook, and it is the alias that
						// goes to getProcessedValue and writeText.
						key = getAliasNameIfAny(skey, key);
						String text = getProcessedValue(key, (String) value);
						// Passing whether parents exist lets writeText keep an empty value that
						// would otherwise be dropped.
						writeText(out, key, text, !task.getParents().isEmpty());
					} else if (value instanceof java.util.Collection) {
						writeCollection(out, key, (java.util.Collection<?>) value);
					} else if (value instanceof Boolean) {
						println(out, "tc.%s = %s;", cppDescriptors.shortName(key), String.valueOf(value));
					} else if (value instanceof Integer) {
						// Integer values are enum indexes; writeEnum ignores properties it does
						// not know.
						writeEnum(out, key, (Integer) value);
					}
				});
				if (isCustomConverter()) {
					// Subclass output is appended after the standard properties in the same
					// script.
					processCustomProperties(out, task);
				}
				if (!isCustomConverter()) info("Done '%s'", newFile);
			} 
		} catch(Exception e) {
			// Any failure, including I/O, is recorded as a message; the stream is already closed
			// by then, and anything written so far stays.
			messages.add(new Message(e));
		}
	}
	/**
	 * Called instead of the default sources list when isCustomConverter is true; this default
	 * writes nothing.
	 */
	protected void exportCustomSources(PrintStream out) {
	}

	protected void processCustomProperties(PrintStream out, ModelBuildTask task) {
		
	}

	/**
	 * Hook to rewrite string values before writing; by default the value is returned unchanged.
	 */
	protected String getProcessedValue(String key, String value) {
		return value;
	}

	/**
	 * Default takes the first top element and expects it to be an EntityRef.
	 */
	protected String getTopCapsule(ModelBuildTask task) {
		return ((EntityRef) task.internalGetTopElements().iterator().next()).getRef();
	}

	protected String getAliasNameIfAny(String sKey, String key) {
		return key;
	}

	/**
	 * Hook to drop a property for a given output file; by default every property is kept.
	 */
	protected boolean isUnSupportedProperties(Path newFile, String key, Object value) {
		return false;
	}
	/**
	 * The counter is reset to the combined count of resolved and missing prerequisites so that the
	 * last entry has no comma.
	 */
	protected void writePrerequisitesDetails(PrintStream out, ModelBuildTask task, final AtomicInteger counter) {
		counter.set(task.getPrerequisites().size() + task.getMissingPrerequisites().size());
		task.getPrerequisites().forEach((ref) -> {
			// The shared RTComponent reference is written by its own id instead of a converted
			// location.
			if (ref == XMLConverter.RTComponent) {
				println(out, "    '%s'%s", ref.getId().toString(), counter.decrementAndGet() > 0 ? "," : "");
			} else {
				URI uri = resolver.deresolve(newLocation(ref));
				println(out, "    '%s'%s", uri, counter.decrementAndGet() > 0 ? "," : "");
			}
		});
		task.getMissingPrerequisites().forEach((ref) -> println(out, "    '%s'%s", ref, counter.decrementAndGet() > 0 ? "," : ""));
	}

	/**
	 * Name used in TCF.define(TCF.<name>); subclasses may return another transform.
	 */
	protected String getTransformName() {
		return TCJSFacade.getDescriptor("com.ibm.xtools.umldt.rt.transform.cpp.UML2CppTransform").getName();
	}

	/**
	 * True turns off the header, progress logging and parents list, swaps source export and
	 * enables processCustomProperties.
	 */
	protected boolean isCustomConverter() {
		return false;
	}

	Stream<Map.Entry<String, Object>> getProperties(IModelBuildTask task) {
		if (!evalMode) {
			return task.localProperties().entrySet().stream();
		} else {
			// Eval mode writes every descriptor property, each paired with the task in a
			// TaskPropertyEntry, instead of only the task's local properties.
			return cppDescriptors.getAllProperties().stream().map((prop) -> new TaskPropertyEntry(this, prop, task));
		}
	}
	
	protected String enumLiteral(Class<?> clazz, int index) {
		// MakeType integers encode a default flag and a type; the default is written as "Default",
		// and any other value is decoded to the type's ordinal before the lookup.
		if (clazz == MakeType.class) {
			if (MakeType.isDefault(index)) return "Default";
			index = MakeType.decodeType(index).ordinal();
		}
		
		String[] literals = enumMapping.get(clazz);
		if (literals != null) {
			// For example, index 2 in a four-entry table returns literals[2], while index 5 logs a
			// warning and returns null, which leaves the property unwritten.
			if (index >= 0 && index < literals.length) return literals[index];
			messages.formatWarning("Detected unexpected index '%d' for '%s'", index, clazz);
			return null;
		}
		
		// Classes without a table fall back to the enum constant name at that ordinal.
		Object[] tmp = clazz.getEnumConstants();
		return (index >= 0 && index < tmp.length) ? ((Enum<?>) tmp[index]).name() : null;
	}
	
	/**
	 * Exports enumeration
	 */
	void writeEnum(PrintStream out, String prop, int intValue) {
		String msg = null;
		Class<?> clazz = null;
		// Only these four properties map to enum literals; any other integer property produces no
		// output.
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
			// A null literal means the index was out of range, and the line is skipped.
			if (lit != null) {
				println(out, msg, cppDescriptors.shortName(prop), lit);
			}
		}
	}
	
	/**
	 * Exports collection of arguments (strings); thread collections are delegated to writeThreads.
	 */
	void writeCollection(PrintStream out, String prop, java.util.Collection<?> value) {
		// Threads hold structured objects, not strings, so they get their own writer.
		if (prop.equals("com.ibm.xtools.umldt.rt.transform.cpp.Threads")) {
			writeThreads(out, prop, value);
			return;
		}
		
		println(out, "tc.%s = [", cppDescriptors.shortName(prop));
		final AtomicInteger counter = new AtomicInteger(value.size());
		// Each element is turned into a string and escaped for a single-quoted JS literal.
		value.forEach((it) -> println(out, "    '%s'%s", escapeString(String.valueOf(it), false, false), counter.decrementAndGet() > 0 ? "," : ""));
		println(out, "];");
	}
	
	/**
	 * Physical threads are written as objects; logical threads with no physical thread are either
	 * listed by name alone (when there are no physical threads) or attached to the main thread,
	 * while logical threads that already have a physical one are not written here.
	 */
	void writeThreads(PrintStream out, String prop, java.util.Collection<?> value) {
		println(out, "tc.%s = [", cppDescriptors.shortName(prop));
		
		List<PhysicalThread> defaultThreads = PhysicalThread.getDefaults();
		List<PhysicalThread> threads = new ArrayList<>();
		List<LogicalThread> logicals = new ArrayList<>();
		AtomicBoolean hasDefault = new AtomicBoolean(false);
		
		value.forEach((it) -> {
			if (it instanceof PhysicalThread) {
				threads.add((PhysicalThread) it);
				if ("MainThread".equals(((PhysicalThread) it).getName())) {
					// A physical thread named MainThread replaces slot 0 of the defaults, so
					// unassigned logical threads are attached to it rather than to a built-in
					// default.
					defaultThreads.set(0, (PhysicalThread) it);
					hasDefault.set(true);
				}
			} else if (it instanceof LogicalThread) {
				LogicalThread lt = (LogicalThread) it;
				if (lt.getPhysical() == null) logicals.add(lt);
			}
		});
		
		if (threads.isEmpty()) {
			// Sorting by name makes the name-only list independent of input order.
			Collections.sort(logicals, new java.util.Comparator<LogicalThread>() {
				@Override
				public int compare(LogicalThread o1, LogicalThread o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			
			final AtomicInteger counter = new AtomicInteger(logicals.size());
			logicals.forEach((lt) -> { 
				println(out, "    '%s'%s", lt.getName(), counter.decrementAndGet() > 0 ? ",":"");
			});
			
		} else {
			if (!logicals.isEmpty()) {
				if (!hasDefault.get()) {
					// The default main thread is added only when unassigned logical threads need a
					// home and the input has no MainThread.
					threads.add(defaultThreads.get(0));
				}
				logicals.forEach((lt) -> { defaultThreads.get(0).addLogicalThread(lt); });
			}
			
			final AtomicInteger counter = new AtomicInteger(threads.size());
			threads.forEach((it) -> writeThread(out, it, counter.decrementAndGet() > 0));
		}
		println(out, "];");
	}
	
	/**
	 * Writes one physical thread as an object literal; comma tells whether another object follows.
	 */
	void writeThread(PrintStream out, PhysicalThread pt, boolean comma) {
		println(out, "{");
		println(out, "    name: '%s',", pt.getName());
		println(out, "    implClass: '%s',", pt.getImplementationClass());
		println(out, "    stackSize: '%s',", pt.getStackSize());
		
		List<LogicalThread> lts = pt.getSortedLogicalThreads();
		// The trailing comma is written only when a logical array follows, so the object literal
		// stays valid.
		println(out, "    priority: '%s'%s", pt.getPriority(), lts.isEmpty() ? "" : ",");
		
		if (!lts.isEmpty()) {
			println(out, "    logical: [");
			
			final AtomicInteger counter = new AtomicInteger(lts.size());
			lts.forEach((lt) -> println(out, "        '%s'%s", lt.getName(), counter.decrementAndGet() > 0 ? ",":""));
			
			println(out, "    ]");
		}
		
		println(out, "}%s", comma ? "," : "");
	}
	
	/**
	 * Text export
	 */
	void writeText(PrintStream out, String prop, String text, boolean hasParents) {
		// isEmpty is true only for blank text on a task without parents; with parents a blank
		// value is still written, overriding what the parents hold.
		text = text.trim();
		boolean isEmpty = text.isEmpty() && !hasParents;
				
		if (isMultilineProperty(prop)) {
			// 'text' is serialized as a multiline (`) string
			if (!isEmpty) {
				println(out, "tc.%s = `", cppDescriptors.shortName(prop));
				// Backslashes are escaped first so the backslashes added for backticks and "${"
				// are not doubled; escaping "${" stops template interpolation. The text is passed
				// with no arguments, so a % in it is printed unchanged.
				println(out, text.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${"));
				println(out, "`;");
			}
			return;
		} else if (isListProp(prop)) {
			// 'text' is parsed and serialized as a list of strings
			if (!isEmpty) {
				println(out, "tc.%s = [", cppDescriptors.shortName(prop));
				// Splits on CR and LF with empty lines dropped, so "a\r\n\r\nb" becomes 'a' and
				// 'b'.
				StringTokenizer tok = new StringTokenizer(text, "\r\n");
				while(tok.hasMoreTokens()) {
					String line = escapeString(tok.nextToken(), false, false);
					println(out, "    '%s'%s", line, tok.hasMoreTokens() ? "," : "");
				}
				println(out, "];");
			}
			return;
		} else if (prop.equals("com.ibm.xtools.umldt.rt.transform.cpp.LinkArguments")) {
			// Link arguments stay on one line: LF becomes a space and CR is removed.
			println(out, "tc.%s = '%s';", cppDescriptors.shortName(prop), escapeString(text, false, true));
			return;
		}
		
		// Plain strings are always written, even when blank, with line breaks escaped.
		println(out, "tc.%s = '%s';", cppDescriptors.shortName(prop), escapeString(text, false, false));
	}
	
	/**
	 * Escapes a string so that it can be put into a single-quoted JS string literal
	 */
	static String escapeString(String s, boolean escapeDoublequotes, boolean newlinesToSpaces) {
		// Null and empty strings are returned unchanged.
		if (s == null || s.length() == 0) return s;
		
		StringBuilder sb = new StringBuilder(s.length());
		
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
			case '\\':
				sb.append("\\\\");
				break;
				
			case '\'':
				sb.append("\\'");
				break;
				
			// Double quotes need no escaping inside the single-quoted literals this class writes,
			// unless the caller asks for it.
			case '"':
				if (escapeDoublequotes) 
					sb.append("\\\"");
				else
					sb.append(c);
				break;
    
			case '\t':
				sb.append("\\t");
				break;

			case '\f':
				sb.append("\\f");
				break;
    
			case '\n':
				if (newlinesToSpaces) {
					sb.append(' ');
				} else {
					sb.append("\\n");
				}
				break;
				
			// In newline-to-space mode CR is dropped, so CRLF becomes a single space.
			case '\r':
				if (!newlinesToSpaces) {
					sb.append("\\r");
				}
				break;
				
			default:
				sb.append(c);
			}
		}
   
		return sb.toString();
	}
	
	/**
	 * Checks if provided prop should be serialized using ` notation or not
	 */
	static boolean isMultilineProperty(String prop) {
		return multilineProps.contains(prop);
	}
	
	static boolean isListProp(String prop) {
		return listProps.contains(prop);
	}
	
	static boolean isSetProp(String prop) {
		return listAsSetProps.contains(prop);
	}
	
	/**
	 * console writer... 
	 */
	void println(PrintStream out, String format, Object...args) {
		// Formatting happens only when arguments are given, so literal text with % passed alone is
		// printed as is.
		if (args.length != 0) {
			out.println(String.format(format, args));
		} else {
			out.println(format);
		}
	}
}
