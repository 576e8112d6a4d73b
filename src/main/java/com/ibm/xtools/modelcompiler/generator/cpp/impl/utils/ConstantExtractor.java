/*
 * Collects named constants for each transform-config node and then merges them along
 * prerequisites. initialize must run before the results are used, and its order is fixed: find,
 * then override. Each node's definition strings are decoded into inline assignments or file
 * references. The strings are processed in parallel on the common ForkJoinPool. Parsers are shared
 * per path, so each file is read once even when several nodes name it. Merged maps are written
 * back to the nodes, with the last node treated as the root whose constants win everywhere.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.utils;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

/**
 * Extracts constant values from transform config files
 */
public class ConstantExtractor {
	enum ConstantDefinitionType {
		WorkspaceFile, ExternalFile, Assignment
	};

	static class ConstantDefinitionInfo {
		/**
		 * This sentinel is compared by identity and marks a blank definition that is silently
		 * skipped, whereas null means the input was invalid.
		 */
		static final ConstantDefinitionInfo EMPTY = new ConstantDefinitionInfo(null, null);

		ConstantDefinitionInfo(ConstantDefinitionType type, Object value) {
			this.type = type;
			this.value = value;
		}

		final ConstantDefinitionType type;
		final Object value;
	}

	/**
	 * One task is created per node that has definitions or a provider, and a result is stored on
	 * the node only when at least one constant was found.
	 */
	class ExtractorRunnable implements Callable<Boolean> {
		final Node node;
		final String provider;
		final List<String> constantDefinitions;

		public ExtractorRunnable(Node node, String provider, List<String> constantDefinitions) {
			this.node = node;
			this.provider = provider.trim();
			this.constantDefinitions = constantDefinitions;
		}

		@Override
		public Boolean call() throws Exception {
			Map<String, String> values = processConstantDefinitions();
			if (!values.isEmpty()) {
				node.setConstants(values);
			}
			return Boolean.TRUE;
		}

		/**
		 * Definitions are applied in list order and put/putAll overwrite, so with "A=1" then "A=2"
		 * the node ends with A=" 2".
		 */
		Map<String, String> processConstantDefinitions() {
			Map<String, String> values = new HashMap<>();
			for (String def : constantDefinitions) {
				ConstantDefinitionInfo info = decodeConstantDefinition(node.task.getEnv(), def);
				if (info == null) {
					invalidFormat(def);
				} else if (info == ConstantDefinitionInfo.EMPTY) {
					// do nothing for empty string input
				} else
					switch (info.type) {
						case WorkspaceFile:
						case ExternalFile:
							processFile(values, info);
							break;
						case Assignment:
							if (!extractConstantValueFromAssignment((String) info.value, values)) {
								invalidFormat((String) info.value);
							}
							break;
					}
			}

			return values;
		}

		private void processFile(Map<String, String> values, ConstantDefinitionInfo info) {
			File file = (File) info.value;
			// The parser comes from the shared manager, so a file named by several nodes is parsed
			// once and its map reused.
			FileParser fileParser = fileParserManager.getParser(node.task.getEnv(), file.toPath());
			try {
				values.putAll(fileParser.parse());
			} catch (IOException e) {
				// An unreadable file reports both the exception and a readable error, then
				// processing continues with the next definition.
				messages.add(new Message(e));
				unaccessibleFile(file.getAbsolutePath());
			}
		}

		void invalidFormat(String text) {
			messages.formatError("Invalid format of constant definition in TC: " + node.getTransformConfigName()
					+ " {" + text + "} ");
		}

		void unaccessibleFile(String text) {
			messages.formatError("Cannot open file {" + text + "} while extracting constants from TC: "
					+ node.getTransformConfigName());
		}

		void invalidProviderFormat(String text) {
			messages.formatError("Invalid constant provider in TC: " + node.getTransformConfigName() + " {" + text
					+ "} ");
		}
	}

	class FileParser {
		final File file;
		final Env env;
		volatile Map<String, String> result;
		Pattern[] patterns;

		FileParser(Env env, File file) {
			this.env = env;
			this.file = file;
			initPatterns();
		}

		/**
		 * Header extensions (h, inl, inc, any case) try only #define and const lines, while other
		 * files also accept name=value lines, which are tried first.
		 */
		void initPatterns() {
			if (matchFileExtension(file, "h", "inl", "inc")) {
				patterns = headerFilePatterns;
			} else {
				patterns = constInitFilePatterns;
			}
		}

		Map<String, String> parse() throws IOException {
			// The volatile read lets callers skip the lock once a result exists, and doParse
			// checks again under the lock so only one thread reads the file.
			if (result != null) {
				return result;
			}
			synchronized (this) {
				doParse();
			}
			return result;
		}

		private void doParse() throws FileNotFoundException, IOException {
			if (result != null) {
				return;
			}
			// If reading throws, the map read so far is still published in the finally block, so
			// later parse calls return it without rethrowing.
			Map<String, String> parsed = new HashMap<>();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file), 262140);
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						line = removeCommentsAndMacros(env, line);
						line = line.trim();

						// The first pattern that matches the whole trimmed line wins, and a later
						// line with the same name overwrites the earlier value.
						for (Pattern p : patterns) {
							Matcher m = p.matcher(line);
							if (m.matches()) {
								// For example, "const int SIZE = 4;" gives name "SIZE" and value
								// "4" after trimming.
								String name = m.group(1);
								String value = m.group(2);
								parsed.put(name.trim(), value.trim());
								break;
							}
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				// publish only after reading so unsynchronized readers never see a partial map
				result = parsed;
			}
		}
	}

	class FileParserManager {
		final Map<Path, FileParser> parsers = new ConcurrentHashMap<>();

		FileParser getParser(Env env, Path key) {
			if (key == null) {
				return null;
			}
			// computeIfAbsent keeps one parser per path across parallel tasks, and the parser
			// keeps the Env of whichever node requested it first.
			return parsers.computeIfAbsent(key, k -> new FileParser(env, k.toFile()));
		}
	}

	final static Pattern commentPattern = Pattern.compile("(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)|(?://.*)");

	/**
	 * Because callers use matches(), the value must be a single token, so "#define X 1" matches
	 * but "#define X (1 + 2)" does not.
	 */
	final static Pattern definePattern = Pattern.compile("#define\\s+(\\w+)\\s+(\\S+)");
	final static Pattern constPattern = Pattern.compile("const\\s+\\w+\\s+(\\w+).*=(.*);");
	final static Pattern assignmentPattern = Pattern.compile("(\\w+)\\s*=(.+)");

	final static Pattern[] headerFilePatterns = { definePattern, constPattern };
	final static Pattern[] constInitFilePatterns = { assignmentPattern, definePattern, constPattern };

	final static String platformResourcePrefix = "platform:/resource/";
	final static String platformResourceShortPrefix = "@";

	/**
	 * This is cleared by findConstants when no node has definitions, which lets overrideConstants
	 * skip all merging.
	 */
	boolean hasConstants = true;
	final MessageList messages;
	final Node[] nodes;
	final FileParserManager fileParserManager;
	final IPlatformURIResolver resolver;

	public ConstantExtractor(MessageList messages, List<Node> nodes, IRTModelLoader loader) {
		// Array order matters because the last node is treated as the root.
		this.nodes = nodes.toArray(new Node[nodes.size()]);
		fileParserManager = new FileParserManager();
		this.messages = messages;
		resolver = loader.getPlatformURIResolver();
	}

	public void initialize() {
		findConstants();
		overrideConstants();
	}

	/**
	 * Each transform config can have its own constant definitions. This method
	 * ensures that constants in prerequisite transform config are overridden by
	 * constants in dependent transform configs. Effective constants are set
	 * for each transform config in tree.<br>
	 * Any constants defined in root (last) transform config or its prerequisites are
	 * then applied to all sub-TC, overriding their values.
	 */
	private void overrideConstants() {
		if (nodes.length == 1 || !hasConstants) {
			// do nothing when number of nodes is single or no constants have been found
			return;
		}
		Map<String, String> rootNodeConstants = getRootNodeConstants();

		// Prerequisite maps go in first and the node's own map last, so a node overrides its
		// prerequisites. A prerequisite contributes whatever map it holds at this moment, which
		// already includes its own prerequisites only if it appeared earlier in the array.
		for (Node node : nodes) {
			Map<String, String> map = new TreeMap<>();
			for (Node prereqNode : node.getPrerequisites()) {
				Map<String, String> prereqMap = prereqNode.getConstants();
				if (prereqMap == null) {
					continue;
				}
				map.putAll(prereqMap);
			}
			if (node.getConstants() != null) {
				map.putAll(node.getConstants());
			}
			if (!map.isEmpty()) {
				node.setConstants(map);
			}
		}

		if (!rootNodeConstants.isEmpty()) {
			// The bound stops before the root itself, and every other node gets the root's
			// effective constants on top of its own.
			for (int i = 0; i < nodes.length - 1; i++) {
				Map<String, String> constants = nodes[i].getConstants();
				if (constants != null) {
					constants.putAll(rootNodeConstants);
				} else {
					nodes[i].setConstants(rootNodeConstants);
				}
			}
		}
	}

	private Map<String, String> getRootNodeConstants() {
		Node rootNode = nodes[nodes.length - 1];
		Map<String, String> rootNodeConstants = new TreeMap<>();
		if (rootNode.getConstants() != null) {
			rootNodeConstants.putAll(rootNode.getConstants());
		}

		// Prerequisites are applied after the root's own map, so here they win: root X=1 and
		// prerequisite X=2 yield X=2.
		for (Node node : rootNode.getPrerequisites()) {
			if (node.getConstants() != null) {
				rootNodeConstants.putAll(node.getConstants());
			}
		}
		return rootNodeConstants;
	}

	private void findConstants() {
		List<ExtractorRunnable> tasks = new ArrayList<>(nodes.length / 3);

		for (Node node : nodes) {
			String provider = node.getStringProperty("com.ibm.xtools.umldt.rt.transform.cpp.ConstantProvider", "");
			List<String> values = getStrings(
					node.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.ConstantDefinitions", null));
			// A node with neither definitions nor a provider string gets no task.
			if (values.isEmpty() && provider.length() == 0)
				continue;
			tasks.add(new ExtractorRunnable(node, provider, values));
		}

		if (tasks.isEmpty()) {
			hasConstants = false;
			return;
		}
		try {
			// invokeAll blocks until every task finishes, and exceptions thrown inside a task are
			// kept in its Future rather than rethrown here.
			ForkJoinPool.commonPool().invokeAll(tasks);
		} catch (Exception e) {
			messages.formatWarning("Failed to find constants: %s", e.getLocalizedMessage());
			messages.formatText(Message.convertToText(null, e));
		}
	}

	static String removeCommentsAndMacros(Env env, String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		Matcher m = commentPattern.matcher(s);
		// Comments are stripped before variables are resolved, and null or empty input yields "".
		return VarReplacer.resolveString(env, m.replaceAll("")).trim();
	}

	static List<String> getStrings(Object v) {
		List<String> result = new ArrayList<>();
		// A null or non-collection value yields an empty list, and items that are not strings are
		// dropped.
		if (v instanceof Collection) {
			for (Object it : ((Collection<?>) v).toArray()) {
				if (it instanceof String) {
					result.add((String) it);
				}
			}
		}
		return result;
	}

	static boolean matchFileExtension(File file, String... ext) {
		if (file == null || ext == null) {
			return false;
		}
		String name = file.getName();
		if (name == null || name.length() == 0) {
			return false;
		}
		int i = name.lastIndexOf('.');
		if (i < 0) {
			return false;
		}
		for (String it : ext) {
			// Only the text after the last dot is compared, ignoring case, so "gen.tar.H" matches
			// "h" and a name without a dot never matches.
			if (name.substring(i + 1).equalsIgnoreCase(it)) {
				return true;
			}
		}
		return false;
	}

	ConstantDefinitionInfo decodeConstantDefinition(Env env, String text) {
		if (text == null) {
			return null;
		}
		try {
			text = removeCommentsAndMacros(env, text.trim());
			// Checks run in a fixed order: full platform URI, "@" shorthand, any '=' (assignment),
			// non-empty text as an external file path, and finally EMPTY. A path containing '=' is
			// therefore read as an assignment.
			if (text.startsWith(platformResourcePrefix)) {
				URI uri = URI.createURI(text);
				if (uri.isPlatformResource()) {
					return new ConstantDefinitionInfo(ConstantDefinitionType.WorkspaceFile,
							resolver.resolveAsPath(uri).toFile());
				}
			} else if (text.startsWith(platformResourceShortPrefix)) {
				// The leading "@" is dropped and the rest is encoded, so "@Proj/c.h" resolves like
				// platform:/resource/Proj/c.h.
				URI uri = URI.createPlatformResourceURI(text.substring(1), true);
				if (uri.isPlatformResource()) {
					return new ConstantDefinitionInfo(ConstantDefinitionType.WorkspaceFile,
							resolver.resolveAsPath(uri).toFile());
				}
			} else if (text.indexOf('=') >= 0) {
				return new ConstantDefinitionInfo(ConstantDefinitionType.Assignment, text);
			} else {
				if (text.length() > 0) {
					return new ConstantDefinitionInfo(ConstantDefinitionType.ExternalFile, new File(text));
				} else {
					return ConstantDefinitionInfo.EMPTY;
				}
			}
		} catch (Exception e) {
			messages.add(new Message(e));
		}
		// This is reached for a platform-prefixed string that is not a platform-resource URI and
		// after any exception, and the caller reports both as an invalid format.
		return null;
	}

	boolean extractConstantValueFromAssignment(String text, Map<String, String> values) {
		// Values are not trimmed here, so "MAX = 10" stores name "MAX" with value " 10".
		Matcher m = assignmentPattern.matcher(text);
		if (m.matches()) {
			String name = m.group(1);
			String value = m.group(2);
			values.put(name, value);
			return true;
		}
		return false;
	}
}
