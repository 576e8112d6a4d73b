/*
 * Turns a command string of the form mode#path into an output mode and an optional output path,
 * then writes model build task data in that mode. The constructor parses the command and may
 * switch the mode to OFF if the path's directories cannot be created. write handles EVAL and
 * TARGETS. EVAL converts the build tasks into evaluated configuration texts, and TARGETS walks
 * each task and its prerequisites breadth-first; either result goes out as gzip-compressed binary
 * data or as readable text on standard output. writeToDotFile separately emits a Graphviz digraph
 * of prerequisite and inheritance links, and its helpers accumulate the node and edge counters
 * that it reports at the end.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.options.Option;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.tcjs.IPrerequisiteList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.core.ModelCompilerCore;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.tc.CppTransformType;
import com.ibm.xtools.modelcompiler.core.tc.impl.XML2JS;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.common.util.URI;

public class TCWriter {

	private static final int UTF_LENGTH_LIMIT = 65535;

	static final String SEPARATOR = "-------------------------------------------------------------------------------------------------"; //$NON-NLS-1$

	/**
	 * detect and detectPath split the command at the first '#'. "targets#out/t.bin" gives TARGETS
	 * and "out/t.bin", "out.bin" gives EVAL and "out.bin", "eval" gives EVAL and a null path, and
	 * "foo#bar" gives OFF.
	 */
	public static enum Mode {
		EVAL, TARGETS, DOTFILE, OFF;

		/**
		 * @return mode detected from given command line; {@link #OFF} if no Writer specified
		 */
		public static Mode detect(String command) {
			if (command == null || command.length() == 0) {
				return OFF;
			}

			// A leading '#' (sep == 0) is not treated as a separator here, so "#x.bin" matches no
			// mode name and falls through to EVAL, while detectPath still returns "x.bin".
			int sep = command.indexOf('#');
			String modeStr = sep > 0 ? command.substring(0, sep) : command;
			for (Mode v : Mode.values()) {
				if (v.name().equalsIgnoreCase(modeStr)) {
					return v;
				}
			}

			// if some path specified, but unknown mode -- return OFF
			if (sep > 0) {
				return OFF;
			}

			// if something authentic passed as command, but unknown and no path specified, interpret it as path and use default mode
			return EVAL;
		}

		/**
		 * @return path detected from given command line; {@code null} if no path specified or command recognized as mode
		 * name
		 */
		public static String detectPath(String command) {
			if (command == null || command.length() == 0) {
				return null;
			}

			// Unlike detect, this accepts sep == 0, and a trailing '#' as in "eval#" yields no
			// path.
			int sep = command.indexOf('#');
			if (sep >= 0 && sep + 1 < command.length()) {
				return command.substring(sep + 1);
			}

			// if no path is specified, but command is authentic, return it as path
			if (sep < 0) {
				for (Mode v : Mode.values()) {
					if (v.name().equalsIgnoreCase(command)) {
						return null; // this is mode name
					}
				}

				return command;
			}

			return null;
		}
	}

	public static interface IStreamFactory {
		/**
		 * A single shared instance whose streamId records the most recent create call, so
		 * getStreamId is only meaningful after create and reflects the last stream made by any
		 * caller.
		 */
		public final IStreamFactory DEFAULT = new IStreamFactory() {

			String streamId = "__NOT_CREATED__"; //$NON-NLS-1$

			@Override
			public OutputStream create(Path path) throws IOException {
				if (path == null) {
					streamId = "standard output stream System.out"; //$NON-NLS-1$
					return System.out;
				}

				streamId = "file " + path.toString(); //$NON-NLS-1$
				return new BufferedOutputStream(Files.newOutputStream(path));
			}

			@Override
			public String getStreamId() {
				return streamId;
			}
		};

		public OutputStream create(Path path) throws IOException;

		public String getStreamId();
	}

	/**
	 * Stays OFF unless parseCommand recognizes a mode; a null path means output goes to standard
	 * output or to the factory's default stream.
	 */
	Mode mode = Mode.OFF;

	Path path = null;

	final IRTModelLoader loader;

	final String command;

	final DriverMessageList messages;

	/**
	 * parseCommand runs before the counters are set and may already report errors through
	 * messages, which is why messages is assigned first.
	 */
	public TCWriter(DriverMessageList messages, IRTModelLoader loader, String command) {
		this.loader = loader;
		this.messages = messages;
		this.command = command;
		parseCommand();
		this.nodeCount = 1;
		this.edgeCount = 0;
		this.maxOutEdges = 1;
	}

	public Mode getMode() {
		return mode;
	}

	public void write(IStreamFactory factory) {
		if (mode == Mode.OFF) {
			return;
		}

		if (mode == Mode.EVAL) {
			Map<String, String> store = new LinkedHashMap<String, String>();
			XML2JS converter = new XML2JS(messages, loader.getPlatformURIResolver());
			converter.setEvalMode(true);
			converter.setInMemoryStoare(store);
			converter.convert(loader.getBuildTasks());

			if (messages.isServerMode() || path != null) {
				// In server mode with no path, the factory receives null, and DEFAULT then writes
				// to System.out. The layout is a 4-byte entry count followed by length-prefixed
				// key and value pairs.
				try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(factory.create(path)))) {
					messages.formatInfo("Writing evaluated transformation configurations to %s", factory.getStreamId()); //$NON-NLS-1$
					out.writeInt(store.size());
					for (Map.Entry<String, String> entry : store.entrySet()) {
						writeUTFValue(out, entry.getKey());
						writeUTFValue(out, entry.getValue());
					}
				} catch (Exception e) {
					messages.add(new Message(e));
				}
			} else {
				messages.formatInfo("Writing evaluated transformation configurations..."); //$NON-NLS-1$
				// Explicit UTF-8 so non-ASCII configuration text prints the same regardless of the
				// platform default charset.
				PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
				for (Map.Entry<String, String> entry : store.entrySet()) {
					out.println("\n\nEvaluated TC: " + entry.getKey()); //$NON-NLS-1$
					out.println(SEPARATOR);
					out.println(entry.getValue());
				}
			}
		} else if (mode == Mode.TARGETS) {
			List<String[]> targetProjects = new ArrayList<String[]>();
			// Breadth-first walk from the top build tasks through prerequisites; the visited set
			// (equals/hashCode based) keeps a task reached by several paths from being listed
			// twice.
			Deque<IModelBuildTask> queue = new ArrayDeque<>();
			Set<IModelBuildTask> visited = new HashSet<>();
			queue.addAll(loader.getBuildTasks());
			while (!queue.isEmpty()) {
				IModelBuildTask task = queue.poll();
				if (!visited.add(task)) {
					continue;
				}
				URI uri = task.getId();
				// File URIs are turned into the platform resolver's relative form before decoding,
				// so records name workspace locations rather than absolute file paths.
				if (uri.isFile()) {
					uri = loader.getPlatformURIResolver().deresolve(uri);
				}
				String uriStr = URI.decode(uri.toString());
				// Properties that are absent or not strings become "", so each record always has
				// three non-null fields.
				String targetProject = emptyIfNull(task.getProperty("CONTEXT_TARGET_CONTAINER"));
				String targetLocation = emptyIfNull(task.getProperty("com.ibm.xtools.umldt.rt.transform.TargetLocation"));
				targetProjects.add(new String[] { uriStr, targetProject, targetLocation });

				queue.addAll(task.getPrerequisites());
			}

			if (messages.isServerMode() || path != null) {
				try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(factory.create(path)))) {
					messages.formatInfo("Writing info about target projects to %s", factory.getStreamId()); //$NON-NLS-1$
					out.writeInt(targetProjects.size());
					for (String[] entry : targetProjects) {
						for (String field : entry) {
							// writeUTF uses modified UTF-8 with a 2-byte length, so each field is
							// limited to 65535 encoded bytes; anything longer throws and ends up
							// as a message through the catch below.
							out.writeUTF(field);
						}
					}

				} catch (Exception e) {
					messages.add(new Message(e));
				}
			} else {
				messages.formatInfo("Writing info about target projects..."); //$NON-NLS-1$
				PrintStream out = System.out;
				for (String[] entry : targetProjects) {
					out.println("\nEvaluated TC:    " + entry[0]); //$NON-NLS-1$
					out.println("Target project:  " + entry[1]); //$NON-NLS-1$
					out.println("Target location: " + entry[2]); //$NON-NLS-1$
					out.println();
				}
			}
		}
	}

	/**
	 * Writes a 4-byte big-endian byte count followed by the raw UTF-8 bytes, which avoids
	 * writeUTF's 65535-byte limit for large configuration texts; "abc" becomes 00 00 00 03 61 62
	 * 63.
	 */
	private void writeUTFValue(DataOutputStream out, String value) throws IOException {
		byte[] dataBytes = value.getBytes(StandardCharsets.UTF_8);
		int len = dataBytes.length;

		byte[] lengthBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(len).array();

		for (byte b : lengthBytes) {
			out.writeByte(b);
		}

		out.write(dataBytes);
	}

	public void writeToDotFile(Option tcGraphOpts) {

		// With no options, only prerequisite edges are drawn;
		// "prerequisite=false;inheritance=true" gives an inheritance-only graph.
		boolean prerequisite = true; // set default value
		boolean inheritance = false; // set default value

		if (tcGraphOpts.isSet()) {
			LinkedHashMap<String, String> argsMap = getGraphArguments(tcGraphOpts.getValue());
			if (argsMap == null) {
				messages.formatWarning(
						"Invalid tcGraphOpts arguments : %s; Default values will be considered",
						tcGraphOpts.getValue());
			} else {
				String prerequisiteValue = argsMap.get("prerequisite");
				// Only the exact strings "false" and "true" change the defaults; any other value
				// keeps them.
				if (prerequisiteValue != null && prerequisiteValue.equals("false")) {
					prerequisite = false;
				}

				String inheritanceValue = argsMap.get("inheritance");
				if (inheritanceValue != null && inheritanceValue.equals("true")) {
					inheritance = true;
				}
			}
		}

		if (path != null) {
			try (PrintWriter out = new PrintWriter(path.toString())) {
				messages.formatInfo("Writing TC Graph to DOT file %s", path.toString());

				out.println("digraph TCGraph {");
				out.println("node[margin=\"0.75,0.055\"];");

				// With only inheritance edges (child -> parent), bottom-to-top ranking puts
				// parents above their children.
				if (inheritance && !prerequisite) {
					out.println("rankdir = BT;");
				}

				// The top build tasks are drawn here with a thick border in the source rank;
				// writeAllTCGraphData pre-declares them so they are not emitted a second time.
				for (IModelBuildTask topTC : loader.getBuildTasks()) {
					out.format("{ rank = source; \"%s\"[URL = \"%s\", penwidth = 4 ]};\n", getOutNodeName(topTC),
							topTC.getLabel().replace("\\", "/"));
				}

				writeAllTCGraphData(out, prerequisite, inheritance);

				out.println("}");

				out.flush();
			} catch (Exception e) {
				messages.add(new Message(e));
			}
			// Reported even when writing failed. The counters are fields that this method does not
			// reset, so repeated calls add to earlier totals.
			messages.formatInfo("Writing TC Graph to DOT file done: %d nodes, %d edges, maximum outcoming edges = %d",
					nodeCount, edgeCount, maxOutEdges);

		} else {
			messages.formatError("Path for writing TC Graph to DOT file is not specified");
		}
	}

	/**
	 * Every ';'-separated pair must split on '=' into exactly two parts, otherwise the whole
	 * result is null. "a=b;c=d" gives {a=b, c=d}, while "a=b=c" or "" gives null. A trailing ';'
	 * is harmless because split drops trailing empty strings, and a repeated key keeps its last
	 * value.
	 */
	private LinkedHashMap<String, String> getGraphArguments(String args) {
		String[] map = args.split(";");
		LinkedHashMap<String, String> argsMaps = new LinkedHashMap<String, String>();
		boolean isOk = true;
		for (int i = 0; i < map.length; i++) {
			String[] arg = map[i].trim().split("=");
			if (arg.length != 2) {
				isOk = false;
				break;
			}
			argsMaps.put(arg[0], arg[1]);
		}

		if (isOk) {
			return argsMaps;
		}

		return null;
	}

	/**
	 * Orders tasks by label only, so in the TreeSets below two distinct tasks with the same label
	 * count as one node; non-task objects compare as equal.
	 */
	class MyComparator implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			if (obj1 instanceof IModelBuildTask) {
				IModelBuildTask tc1 = (IModelBuildTask) obj1;
				IModelBuildTask tc2 = (IModelBuildTask) obj2;
				return tc1.getLabel().compareTo(tc2.getLabel());
			}
			return 0;
		}
	}

	protected void writeAllTCGraphData(PrintWriter out, boolean prerequisite, boolean inheritance) {
		if (!prerequisite && !inheritance) {
			return;
		}
		Deque<IModelBuildTask> queue = new ArrayDeque<>();
		// visited stops the breadth-first walk from expanding a task twice, and declared records
		// tasks whose node line has already been written, so each node is emitted once however
		// many edges point at it.
		Set<IModelBuildTask> visited = new TreeSet<IModelBuildTask>(new MyComparator());
		Set<IModelBuildTask> declared = new TreeSet<IModelBuildTask>(new MyComparator());
		Set<String> missingNodes = new LinkedHashSet<>(); // to filter repeated missing nodes

		declared.addAll(loader.getBuildTasks());
		queue.addAll(loader.getBuildTasks());
		while (!queue.isEmpty()) {
			IModelBuildTask task = queue.poll();
			if (!visited.add(task)) {
				continue;
			}

			List<IModelBuildTask> parents = task.getParents();

			IPrerequisiteList prereqs = task.getPrerequisites();

			int outEdges = 0;

			if (prerequisite) {
				// calculate out nodes for prerequisites
				String prereqStyle = "[ arrowhead = vee, style = dashed ]";

				// When a task has no prerequisites of its own and inheritance edges are not drawn,
				// its inherited prerequisites are shown in gray instead, but only if it has
				// parents.
				if (!prereqs.isSet() && !inheritance) {
					// no own prerequisites: show inherited ones, if the TC has parents
					prereqStyle = "[ arrowhead = vee, style = dashed, color = gray62 ]";
					if (!parents.isEmpty()) {
						prereqs = task.getInheritedPrerequisites();
					}
				}

				for (IModelBuildTask prereq : prereqs) {
					if (declared.add(prereq)) {
						outTCJSNode(out, prereq);
					}
					++outEdges;
					out.format("\"%s\" -> \"%s\" %s\n", getOutNodeName(task), getOutNodeName(prereq), prereqStyle);
				}

				// The walk continues through whichever list was drawn, own or inherited.
				queue.addAll(prereqs);

				// Missing prerequisites are drawn as red edges to salmon placeholder nodes; these
				// edges are not counted in outEdges.
				outMissingNodes(out, task, task.getMissingPrerequisites(),
						"[ arrowhead = vee, style = dashed, color = red ]", missingNodes);
			} else {
				// In an inheritance-only graph the walk normally follows parents alone; setting
				// this environment variable also follows prerequisites, so tasks reachable only
				// that way get their inheritance edges too.
				if (System.getenv("MODEL_COMPILER_TCGRAPH_INHERITANCE_FULL") != null) {
					queue.addAll(prereqs);
				}
			}

			if (inheritance) {
				for (IModelBuildTask parent : parents) {
					// The task itself is declared only when it has at least one parent, so the
					// node line is written just before its first inheritance edge.
					if (declared.add(task)) {
						outTCJSNode(out, task);
					}
					if (declared.add(parent)) {
						outTCJSNode(out, parent);
					}
					++outEdges;
					out.format("\"%s\" -> \"%s\" %s\n", getOutNodeName(task), getOutNodeName(parent),
							"[ arrowhead = onormal ]");
				}

				queue.addAll(parents);
				outMissingNodes(out, task, task.getMissingParents(), "[ arrowhead = onormal, color = red ]", missingNodes);
			}

			// outEdges counts drawn prerequisite and inheritance edges of this task; maxOutEdges
			// keeps the largest such count over all tasks visited.
			edgeCount += outEdges;
			if (outEdges > maxOutEdges) {
				maxOutEdges = outEdges;
			}
		}
	}

	public int nodeCount;
	public int edgeCount;
	public int maxOutEdges;

	// make TC names random strings
	public final Map<IModelBuildTask, String> shuffledNames = new LinkedHashMap<>();

	/**
	 * Read once when the class is initialized; changing the variable later has no effect in the
	 * same process.
	 */
	public static final boolean shuffleNames = System.getenv("MODEL_COMPILER_TCGRAPH_SHUFFLE_NAMES") != null;

	/**
	 * split("") breaks the string into single chars, so an empty string yields "" and characters
	 * made of surrogate pairs are split apart.
	 */
	public static String shuffleString(String string) {
		// Convert the input string (e.g., "abcd") to a list of individual characters (["a", "b", "c", "d"])
		List<String> letters = Arrays.asList(string.split(""));

		// Shuffle the list of characters randomly (e.g., ["b", "d", "c", "a"])
		Collections.shuffle(letters);

		// Build a new string by appending the shuffled characters together
		StringBuilder builder = new StringBuilder();
		for (String letter : letters) {
			builder.append(letter);
		}

		// Return the final shuffled string (e.g., "bdca")
		return builder.toString();
	}

	protected String getOutNodeName(IModelBuildTask node) {
		// The RT component is identified by its label and never shuffled, matching the identifier
		// outTCJSNode uses for it.
		if (node == ModelCompilerCore.getRTComponent()) {
			return node.getLabel();
		}
		if (shuffleNames) {
			if (shuffledNames.containsKey(node)) {
				return shuffledNames.get(node);
			} else {
				String s = shuffleString(node.getName());
				shuffledNames.put(node, s);
				return s;
			}
		} else {
			return node.getName();
		}
	}

	protected void outTCJSNode(PrintWriter out, IModelBuildTask node) {
		++nodeCount;
		if (node == ModelCompilerCore.getRTComponent()) {
			// The RT component gets a fixed caption and gray fill in place of a link.
			out.format("\"%s\"[ label=\"RTComponent.tc\", style=filled, fillcolor=gray80 ];\n", node.getLabel());
			return;
		}
		Object property = node.getProperty("com.ibm.xtools.umldt.rt.transform.Type");
		// Tasks whose type property is the Integer ordinal of ExternalLibrary are filled gray;
		// tasks with a non-Integer or absent type get a plain linked node.
		if (property instanceof Integer && ((Integer) property).intValue() == CppTransformType.ExternalLibrary.ordinal()) {
			out.format("\"%s\"[URL=\"%s\", style=filled, fillcolor=gray80 ];\n", getOutNodeName(node),
					node.getLabel().replace("\\", "/"));
		} else {
			out.format("\"%s\"[ URL=\"%s\" ];\n", getOutNodeName(node), node.getLabel().replace("\\", "/"));
		}
	}

	protected void outMissingNodes(PrintWriter out, IModelBuildTask task, Set<URI> missingSet, String missingStyle,
			Set<String> missingNodes) {
		for (URI missing : missingSet) {
			// The label is the decoded file name without extension, while the node identifier is
			// the full URI string, so two missing files with the same name stay separate nodes.
			String filename = URI.decode(Env.fileNameNoExt(missing));
			if (shuffleNames) {
				// Not cached, but the label is only written the first time a URI is seen, so each
				// placeholder shows a single shuffled name.
				filename = shuffleString(filename);
			}
			String uriString = missing.toString();
			if (missingNodes.add(uriString)) {
				++nodeCount;
				out.format("\"%s\"[ style = filled, fillcolor = salmon, label = \"%s\" ];\n", uriString, filename);
			}
			// An edge is written for every missing reference, even when the placeholder node
			// already exists from another task.
			++edgeCount;
			out.format("\"%s\" -> \"%s\" %s\n", getOutNodeName(task), uriString, missingStyle);
		}
	}

	static String emptyIfNull(Object v) {
		// Any non-String value, including null, becomes "".
		return v instanceof String ? (String) v : ""; //$NON-NLS-1$
	}

	void parseCommand() {
		mode = Mode.detect(command);
		if (mode == Mode.OFF) {
			return;
		}

		String pathStr = Mode.detectPath(command);
		// A mode with no path, as in "targets", keeps path null, and write then falls back to
		// standard output or the factory's default stream.
		if (pathStr == null) {
			return;
		}

		try {
			path = Paths.get(pathStr);
			// Relative paths are resolved against the working directory when the file is opened.
			Path parent = path.getParent();
			// a bare file name has no parent directory to create
			if (parent != null) {
				Files.createDirectories(parent);
			}
		} catch (Exception e) {
			mode = Mode.OFF;
			messages.add(new Message(e));
		}
	}
}
