/*
 * Describes a model compiler task (id, priority, log path, silent flag, argument list and named
 * file contents) and serialises it with DataOutputStream, with encode and decode mirroring each
 * other field for field. The setters for id, priority, log file, arguments and silent flag clear
 * the digest cached by RTECommand, so the next digest() re-encodes the current state. The nested
 * Result parses the server's reply, a count-prefixed list of keyed blocks, into lists of
 * IResultDetails records per content id. Most blocks are GZIP-compressed. Callers then read those
 * lists by id, for example messages, checksums or targets.
 */
package com.hcl.xtools.transform.tcjs.server;

import com.hcl.xtools.transform.tcjs.api.ICommandResult;
import com.hcl.xtools.transform.tcjs.impl.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * The details of a task to run on the model compiler server.<br/>
 * <br/>
 *
 */
public final class ModelCompilerCall extends RTECommand {
	/**
	 * System property for enabling/disabling MC tracing (false by default)
	 */
	static final public String DEBUG_SYS_PROP_MC_TRACING = "mc.tracing";
	/**
	 * System property for enabling/disabling additional tracing for server log (false by default)
	 */
	static final public String DEBUG_SYS_PROP_MC_SERVER_LOG = "mc.server.extratracing";
	/**
	 * Property containing code generation result
	 */
	static final public String PROPERTY_RESULT = "result";
	/**
	 * Identifier of the content for bound nodes
	 */
	static final public String CONTENT_ID_EVAL = "eval";
	/**
	 * Identifier of the content for export nodes
	 */
	static final public String CONTENT_ID_TARGETS = "targets";
	
	/**
	 * Identifier of the content for messages
	 */
	static final public String CONTENT_ID_MESSAGES = "messages";
	
	/**
	 * Identifier of the content for code generation checksums (one-to-one mapping task/M4)
	 */	
	static final public String CONTENT_ID_CHECKSUMS = "checksums";
	
	/**
	 * Identifier for getting refactorings upon a task or build
	 */
	static final public String CONTENT_ID_REFACTOR_DATA = "refactor";

	/**
	 * Identifier for TCgraph size
	 */
	static final public String CONTENT_ID_TCGRAPH_SIZE = "tcGraphSize";

	/**
	 * Identifier for organized sources
	 */
	static final public String CONTENT_ID_ORGANIZED_SOURCES = "organizedSources";

	/**
	 * Reasons for counting a source as OMODEL content
	 *
	 */
	public static enum Reason {
		/**
		 * Each constant carries the text that toString returns. Organized-sources decoding picks a
		 * constant by its int ordinal, so reordering these constants changes how received data is
		 * read.
		 */
		MISSING("Missing"),
		UNPACKED("Unpacked"),
		PACKED("Packed"),
		PACKED_WITH_MISSING("Missing-Packed"),
		CONTAINER("Container"),
		REPLACED("Replaced with subset of contained elements"),
		UNUSED_TOP_CAPSULE("Not referenced directly or indirectly from top capsule"),
		UNUSED_TOP_SOURCES("Not referenced directly or indirectly from top sources");

		public final String text;
		private Reason(final String text) {
			this.text = text;
		}
		@Override
		public String toString(){
			return text;
		}
	};

	/**
	 *
	 * Common interface
	 *
	 */
	public static interface IResultDetails {
		/**
		 * Records default to valid. Types without their own isOk, such as ScriptDetails and
		 * GraphSizeDetails, are therefore always kept during decoding.
		 */
		default public boolean isOk() {
			return true;
		}
	}

	/**
	 * Validation message
	 *
	 */
	public static final class MessageDetails implements IResultDetails {
		public MessageKind kind;
		/**
		 * Kept as the raw byte read from the stream; no decoding is applied to it here.
		 */
		public byte contextKind;
		public String contextRef;
		public String location;
		public String message;

		public boolean isOk() {
			// A message is dropped only when its text is null. DataInputStream.readUTF never
			// returns null, so decoded messages always pass this check.
			if ((message == null))
				return false;
			return true;
		}
	}

	/**
	 * A pair ID-checksum - the purpose is dynamic change detection in a model<br/>
	 * and ignoring change if the signature is the same (one-to-one check)
	 */
	public static final class ChecksumDetails  implements IResultDetails  {
		public String id;
		public String checksum;

		public boolean isOk() {
			// Both fields come from readUTF, so a checksum record read in full is kept.
			if ((id == null) || (checksum == null))
				return false;
			return true;
		}
	}

	/**
	 * Generated script
	 *
	 */
	public static final class ScriptDetails implements IResultDetails  {
		/**
		 * Combination of parent source file + declaration name + specific aspect of building logic which this script represents
		 */
		public String uri;
		/**
		 * M4 code related to the {@link #uri}
		 */
		public String script;
	}

	/**
	 * Sizes reported for the TC graph, filled from three consecutive ints in the tcGraphSize
	 * block.
	 */
	public static final class GraphSizeDetails implements IResultDetails {
		public int nodes;
		public int edges;
		public int maxOutEdges;
	}

	 /**
	  * Export node
	  *
	  */
	public static final class TargetDetails implements IResultDetails {
		public String tcURI;
		/**
		 * Combination of parent source file (relative path) + structure name + "|" + relative file path name (model-driven case only)
		 */
		public String targetProject;
		/**
		 * Absolute path folder (model-driven) or full path file (NMI case)
		 */
		public String targetLocation;

		public boolean isOk() {
			if ((tcURI == null) || (targetProject == null) || (targetLocation == null))
				return false;
			// An empty project string is rejected as well as a null one, so such a target is
			// skipped while decoding.
			if (targetProject.length() <= 0) // model-driven generator <-> <targetFolder> tags
				return false;
			return true;
		}
	}

	/**
	 * Resulting byte array after file refactoring
	 *
	 */
	public static final class RefactorDetails implements IResultDetails {
		/**
		 * Holds the refactor block exactly as received; unlike the other blocks it is not
		 * unzipped.
		 */
		public byte[] bytes;
		public RefactorDetails(final byte[] bytes) {
			this.bytes = bytes;
		}
	}

	/**
	 * Details of omodel sources
	 *
	 */
	public static final class SourceDetails  implements IResultDetails {
		public String elementURI;
		public String originatesFromURI;
		public String relashionship;
		/**
		 * isMissing takes the toBeAdded argument. The two-argument constructor sets it to false
		 * and the four-argument constructor sets it to true.
		 */
		public boolean isMissing;
		public Reason reason;
		public SourceDetails(final String elementURI, final Reason reason) {
			this(elementURI, reason, "", "", false);
		}
		public SourceDetails(final String elementURI, final Reason reason, final String relashionship, final String originatesFromURI) {
			this(elementURI, reason, relashionship, originatesFromURI, true);
		}
		public SourceDetails(final String elementURI, final Reason reason, final String relashionship, final String originatesFromURI, final boolean toBeAdded) {
			this.elementURI = elementURI;
			this.reason = reason;
			this.relashionship = relashionship;
			this.originatesFromURI = originatesFromURI;
			this.isMissing = toBeAdded;
		}

		public boolean isOk() {
			if (elementURI == null)
				return false;
			return true;
		}
	}

	public final static class Result implements ICommandResult
	{
		public final int exitCode;
		/**
		 * Blocks are kept in the order they appear in the stream. A key that repeats in the stream
		 * replaces the earlier list.
		 */
		private volatile Map<String, List<IResultDetails>> map;
		private volatile String description;

		/**
		 * The details layout is an int block count, then for each block a modified-UTF key, an int
		 * length and that many bytes. Any exception stops parsing, leaves the blocks decoded so
		 * far in the map, and records the exception in the description.
		 */
		public Result(final int exitCode, final byte[] details) {
			this.exitCode = exitCode;
			this.map = new LinkedHashMap<>();
			// A null payload leaves the map empty, so every getter returns an empty result.
			if (details == null) {
				description = "Exit code = " + exitCode + ", byte[] details is __NULL__";
				return;
			}
			try (final DataInputStream in = new DataInputStream(new ByteArrayInputStream(details))) {
				final int len = in.readInt();
				for (int i = 0; i < len; i++) {
					String key = in.readUTF();
					int dataLen = in.readInt();
					// The length is checked against the bytes still unread. For example, a
					// declared 500 with 120 bytes left fails here instead of allocating 500 bytes
					// and then hitting end of stream.
					if (dataLen < 0 || dataLen > in.available())
						throw new IOException("Invalid content size: " + dataLen);
					byte[] bytes = new byte[dataLen];
					in.readFully(bytes);
					map.put(key, decodeContent(key, bytes));
				}
			} catch (final Exception e) {
				description = "Exit code = " + exitCode + ", details __UNKNOWN__ " + e.toString();
				return;
			}
			// Example: exit code 0 with a 42-byte payload holding only messages gives "Exit code =
			// 0, byte[42] details contain [messages]".
			description = String.format("Exit code = %d, byte[%d] details contain %s", Integer.valueOf(exitCode), Integer.valueOf(details.length), map.keySet().toString());
		}

		/**
		 * @return the byte array representing the refactoring operations or an empty array if no refactoring
		 */
		public final byte[] getRefactorResult() {
			// Only the first record is read; decodeContent stores exactly one RefactorDetails
			// under this id.
			final List<IResultDetails> result = getResultDetails(CONTENT_ID_REFACTOR_DATA);
			if(!result.isEmpty()) {
				return ((RefactorDetails) result.get(0)).bytes;
			} else {
				return new byte[0];
			}
		}

		/**
		 * Returns the details of the server response<br/>
		 *
		 * @param id global identifier
		 *
		 * @return the list or an empty list (not {@code null})
		 */
		public final List<IResultDetails> getResultDetails(final String id) {
			// Returns the stored list itself, not a copy. Unknown ids get an immutable empty list.
			return map.getOrDefault(id, Collections.emptyList());
		}

		/**
		 * Decodes one block chosen by its key. Refactor data is returned raw; every other key is
		 * read through GZIP. An empty block ends at the GZIP header with EOFException and yields
		 * an empty list, while a non-GZIP header throws an IOException that stops the Result
		 * parse.
		 */
		private List<IResultDetails> decodeContent(final String id, final byte[] bytes) throws IOException {
			if (ModelCompilerCall.CONTENT_ID_REFACTOR_DATA.equals(id))
				return Collections.singletonList(new RefactorDetails(bytes));

			final List<IResultDetails> result = new ArrayList<>();
			try (final DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
				if (ModelCompilerCall.CONTENT_ID_CHECKSUMS.equals(id)) {
					// Checksums, messages and organized sources have no record count. Records are
					// read until the stream ends, the caught EOFException ends the loop, and a
					// record cut off partway is dropped.
					for(;;) {
						final ChecksumDetails details = new ChecksumDetails();
						details.id 		  = in.readUTF();
						details.checksum  = in.readUTF();
						if (details.isOk()) {
							result.add(details);
						}
					}
				} else if (ModelCompilerCall.CONTENT_ID_MESSAGES.equals(id)) {
					for(;;) {
						final MessageDetails details = new MessageDetails();
						// MessageKind.decode maps unknown kind bytes to INFO, so kind is never
						// null.
						details.kind 		= MessageKind.decode(in.readByte());
						details.contextKind = in.readByte();
						details.contextRef 	= in.readUTF();
						details.location 	= in.readUTF();
						details.message 	= in.readUTF();
						if (details.isOk()) {
							result.add(details);
						}
					}
				} else if (ModelCompilerCall.CONTENT_ID_EVAL.equals(id)) {
					// Scripts and targets are count-prefixed. If the stream ends before the count
					// is reached, the records read so far are still returned. Scripts are read
					// with Utils.readUTF instead of DataInputStream.readUTF.
					final int nScripts = in.readInt();
					for (int i = 0; i < nScripts; i++) {
						final ScriptDetails details = new ScriptDetails();
						details.uri    = Utils.readUTF(in);
						details.script = Utils.readUTF(in);
						if (details.isOk())
							result.add(details);
					}
				} else if (ModelCompilerCall.CONTENT_ID_TARGETS.equals(id)) {
					final int nTargets = in.readInt();
					for (int i = 0; i < nTargets; i++) {
						final TargetDetails details = new TargetDetails();
						details.tcURI       	= in.readUTF();
						details.targetProject   = in.readUTF();
						details.targetLocation  = in.readUTF();
						if (details.isOk())
							result.add(details);
					}
				} else if (ModelCompilerCall.CONTENT_ID_TCGRAPH_SIZE.equals(id)) {
					// A single record of three ints: nodes, edges and the largest out-edge count.
					final GraphSizeDetails  details = new GraphSizeDetails();
					details.nodes = in.readInt();
					details.edges = in.readInt();
					details.maxOutEdges = in.readInt();
					if (details.isOk())
						result.add(details);
				} else if (ModelCompilerCall.CONTENT_ID_ORGANIZED_SOURCES.equals(id)) {
					// Java evaluates the arguments left to right, so the stream order is element
					// URI, reason ordinal, relationship, origin URI, then the flag. An ordinal
					// outside Reason throws ArrayIndexOutOfBoundsException, which is not caught
					// here and ends the whole Result parse.
					for (;;) {
						final SourceDetails details = new SourceDetails(
								in.readUTF(),
								Reason.values()[in.readInt()],
								in.readUTF(),
								in.readUTF(),
								in.readBoolean());
						if (details.isOk()) {
							result.add(details);
						}
					}
				}
			} catch (final EOFException e) { // end of the content reached

			}
			// Reached after a count-prefixed loop, a single record, an unknown key, or end of
			// stream.
			return result;
		}

		/**
		 * Removes a block so that later getResultDetails calls for it return an empty list. A null
		 * id is ignored.
		 */
		public final void clearContent(final String id) {
			if (id != null) {
				map.remove(id);
			}
		}
		@Override
		public final String toString() {
			return description;
		}
		@Override
		public int getExitCode() {
			return exitCode;
		}
		@Override
		public String[] getMessages(){
			// Every record under messages is a MessageDetails, so the cast holds. Kinds other than
			// WARNING and ERROR get the INFO: prefix; for example, a WARNING with text "x" becomes
			// "WARNING: x".
			final List<IResultDetails> result = getResultDetails(ModelCompilerCall.CONTENT_ID_MESSAGES);
			final String[] messages = new String[result.size()];
			int i = 0;
			for(final IResultDetails details: result) {
				final MessageDetails messageDetails = (MessageDetails) details;
				switch (messageDetails.kind) {
				case WARNING:
					messages[i++] = "WARNING: " + messageDetails.message;
					break;
				case ERROR:
					messages[i++] = "ERROR: " + messageDetails.message;
					break;
				default:
					messages[i++] = "INFO: " + messageDetails.message;
				}
			}
			return messages;
		}
	}
	/**
	 * These defaults match what reset() restores: id -1, BUILD priority, no log file, not silent,
	 * and no arguments or files.
	 */
	long id 			= -1;
	int priority 		= EMCTaskPriority.BUILD;
	Path logFile 		= null;
	boolean silent;
	List<String> arguments = new ArrayList<>();
	/**
	 * TreeMap keeps files sorted by name, so encode writes them in a stable order and the digest
	 * does not depend on insertion order.
	 */
	final Map<String, byte[]> files = new TreeMap<>();

	public ModelCompilerCall() {
		// Every instance is sent as MC_SERVER_RUN_TASK.
		super(RTECommands.MC_SERVER_RUN_TASK);
	}

	/**
	 * Setters return this so calls can be chained.
	 */
	public final ModelCompilerCall setId(final long id) {
		this.id = id;
		resetDigest();
		return this;
	}

	public final ModelCompilerCall setPriority(final int priority) {
		this.priority = priority;
		resetDigest();
		return this;
	}

	public final ModelCompilerCall setLogFilePath(final Path logFile) {
		this.logFile = logFile;
		resetDigest();
		return this;
	}

	public final ModelCompilerCall addArg(final String... args) {
		// Arguments are appended in the given order, and that order is kept on the wire.
		this.arguments.addAll(Arrays.asList(args));
		resetDigest();
		return this;
	}

	public final ModelCompilerCall addArgs(final Collection<String> lst) {
		this.arguments.addAll(lst);
		resetDigest();
		return this;
	}

	public final ModelCompilerCall setArgs(final List<String> lst) {
		// Copies the list so later changes to the caller's list do not affect the task; null means
		// no arguments.
		this.arguments = lst != null ? new ArrayList<>(lst) : new ArrayList<>();
		resetDigest();
		return this;
	}

	public final ModelCompilerCall setSilent(final boolean silent) {
		this.silent = silent;
		resetDigest();
		return this;
	}

	/**
	 * Replaces all files with the entries of m, which must not be null. The byte arrays are stored
	 * by reference.
	 */
	public final ModelCompilerCall setFiles(final Map<String, byte[]> m) {
		this.files.clear();
		this.files.putAll(m);
		return this;
	}

	public final long getId() {
		return id;
	}

	public final Path getLogFilePath() {
		return logFile;
	}

	public final String[] getArguments() {
		return arguments.toArray(new String[0]);
	}

	/**
	 * Returns the live map, so changes made through it show up in the next encode.
	 */
	public final Map<String, byte[]> getFiles() {
		return files;
	}

	public final byte[] getBinaryFile(final String name) {
		final byte[] value = files.get(name);
		return value;
	}

	public final String getTextFile(final String name) {
		final byte[] value = files.get(name);
		// Content is decoded as UTF-8. A missing name gives an empty string here, while
		// getBinaryFile returns null.
		return value != null ? new String(value, Charset.forName("utf-8")) : "";
	}

	public final int getPriority() {
		return priority;
	}

	public final boolean isSilent() {
		return silent;
	}

	@Override
	public final ModelCompilerCall decode(final byte[] bytes) throws IOException {
		reset();
		try (final DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes))) {
			this.id             = din.readLong();
			this.priority       = din.readInt();
			this.logFile        = DataUtils.decodePath(din.readUTF());
			this.silent         = din.readBoolean();
			// A zero or negative count reads no entries.
			for (int nArgs = din.readInt(); nArgs > 0; nArgs--) {
				this.arguments.add(din.readUTF());
			}
			for (int nFiles = din.readInt(); nFiles > 0; nFiles--) {
				final String fileName = din.readUTF();
				final int size = din.readInt();
				// The size is checked against the remaining bytes before allocating. For example,
				// a size of 1000 with 10 bytes left throws.
				if (size < 0 || size > din.available())
					throw new IOException("Invalid file size: " + size);
				final byte[] content = new byte[size];
				if (size > 0) {
					din.readFully(content);
				}
				files.put(fileName, content);
			}
		}

		// The digest is cleared after the fields are replaced, so it matches the decoded state.
		resetDigest();
		return this;
	}

	@Override
	public final byte[] encode() throws IOException {
		// Field order must stay in step with decode. writeUTF limits each argument, file name and
		// log path string to 65535 encoded bytes and throws beyond that.
		try (final ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			try (final DataOutputStream dout = new DataOutputStream(bout)) {
				dout.writeLong(id);
				dout.writeInt(priority);
				dout.writeUTF(DataUtils.encodePath(logFile));
				dout.writeBoolean(silent);
				dout.writeInt(arguments.size());
				for(final String arg: arguments) {
					dout.writeUTF(arg);
				}
				dout.writeInt(files.size());
				for (final Map.Entry<String, byte[]> entry: files.entrySet()){
					dout.writeUTF(entry.getKey());
					dout.writeInt(entry.getValue().length);
					dout.write(entry.getValue());
				}
			}
			return bout.toByteArray();
		}
	}

	/**
	 * Restores the field defaults. It does not clear the digest; decode does that after reading.
	 */
	public void reset() {
		arguments.clear();
		this.silent = false;
		logFile	    = null;
		id 		    = -1;
		priority 	= EMCTaskPriority.BUILD;
		files.clear();
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Task kind: ").append(kind).append(System.lineSeparator());
		sb.append("     id: ").append(id).append(System.lineSeparator());
		sb.append("     log file: ").append(logFile).append(System.lineSeparator());
		sb.append("     silent: ").append(silent).append(System.lineSeparator());
		sb.append("     arguments: ").append(System.lineSeparator());
		for (final String arg: arguments) {
			sb.append("          ").append(arg).append(System.lineSeparator());
		}
		// File names and contents are listed only when the system property mc.server.extratracing
		// is true. Contents are decoded with the platform default charset.
		if (Boolean.getBoolean(DEBUG_SYS_PROP_MC_SERVER_LOG)) {
			files.forEach((n, c) -> {
				sb.append("file name: ").append(n).append(System.lineSeparator());
				sb.append("file content: ").append(System.lineSeparator()).append(new String(c)).append(System.lineSeparator());
			});
		}
		return sb.toString();
	}

	/**
	 * Writes the same block layout that Result's constructor parses: an int count, then for each
	 * entry a UTF key, an int length and the bytes, in the map's iteration order. Returns null on
	 * IOException.
	 */
	static public byte[] encode(final Map<String, byte[]> content) {
		try (final ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			try (final DataOutputStream out = new DataOutputStream(bout)) {
				out.writeInt(content.size());
				for (final Map.Entry<String, byte[]> entry: content.entrySet()) {
					out.writeUTF(entry.getKey());
					out.writeInt(entry.getValue().length);
					out.write(entry.getValue());
				}
				return bout.toByteArray();
			}
		} catch(final IOException e) {
			return null;
		}
	}
}
