/*
 * Builds a map from Eclipse project names to their folders under a workspace root and, when a
 * resolver is given, registers it with that PlatformURIResolver. generate() runs three steps once:
 * readMetadata collects project locations from the workspace's .metadata records, readFolder scans
 * the root for folders that hold a readable .project file, and updateResolver passes every valid
 * entry to the resolver. Both readers write into the shared entries map keyed by folder name, so a
 * scanned folder replaces a metadata entry with the same name. Options must be set before
 * generate() to affect the scan, and failures are logged to the message list instead of being
 * thrown.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class MapFileGenerator {
	public enum Options {ScanSubfolders}

	/**
	 * Pairs a project name with its folder; isValid needs both fields set, and the no-argument
	 * constructor builds only the all-null sentinel.
	 */
	static final class Entry {
		final String projectName;
		final Path location;
		
		private Entry() {
			this.projectName = null;
			this.location = null;
		}
		
		Entry(String projectName, Path location) {
			this.projectName = projectName;
			this.location = location;
		}
		
		/**
		 * Paths.get(URI) accepts only URIs the default file system understands, such as absolute
		 * file: URIs; for anything else it throws and the scheme-specific part is read as a plain
		 * path, e.g. x:/a/b falls back to /a/b.
		 */
		Entry(String projectName, URI location) {
			this.projectName = projectName;
			String schemSpecificPart = location.getSchemeSpecificPart();
			Path tmp = null;
			try {
				tmp = Paths.get(location);
			}
			catch(Exception e) {
				tmp = Paths.get(schemSpecificPart);
			}
			this.location = tmp;
		}
		
		public boolean isValid() {
			if (this.projectName == null || this.location == null)
				return false;
			return true;
		}
	}
	
	/**
	 * Sentinel for a folder or record that does not describe a project; callers compare against it
	 * by identity and skip it.
	 */
	static final Entry NOT_A_PROJECT = new Entry();
	/**
	 * Workspace-relative folder whose subfolders each get a .location file read by readMetadata.
	 */
	static final Path RESOURCES_DIR = Paths.get(".metadata").resolve(".plugins").resolve("org.eclipse.core.resources").resolve(".projects");
	
	static final Path PROJECT_DESCRIPTION = Paths.get(".project");
	
	final MessageList messages;
	final Path root;
	final PlatformURIResolver resolver;
	/**
	 * Keyed by folder name; LinkedHashMap keeps first-insertion order, so the resolver gets
	 * entries in discovery order, and a later put for the same key replaces the value without
	 * moving it.
	 */
	final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	final Set<Options> options = EnumSet.noneOf(Options.class);
	/**
	 * Only the first generate() call does the work; later or concurrent calls return at once.
	 */
	final AtomicBoolean executed = new AtomicBoolean(false);
	String mapFile;
	public MapFileGenerator(PlatformURIResolver resolver, MessageList messages, Path root) {
		this.messages = messages;
		this.root = root;
		this.resolver = resolver;
	}
	
	/**
	 * Options accumulate and this is returned for chaining; they are read only inside generate(),
	 * so set them beforehand.
	 */
	public MapFileGenerator setOption(Options ...options) {
		this.options.addAll(Arrays.asList(options));
		return this;
	}
	
	public void generate() {
		// Metadata is read first so that readFolder's puts for the same folder name override
		// locations taken from the metadata.
		if (this.executed.compareAndSet(false, true)) {
			readMetadata();
			readFolder();
			updateResolver();
		}
	}
	
	/**
	 * Does nothing without a resolver; otherwise each valid entry's name and folder go to the
	 * resolver in map order.
	 */
	void updateResolver() {
		if (this.resolver == null)
			return;
		
		entries.values().forEach(entry -> { 
			if (entry.isValid())
				resolver.internalAddMap(entry.projectName, entry.location);
		});
	}
	
	void readFolder() {
		// Files.list gives only the root's direct children, while ScanSubfolders switches to
		// Files.walk, which visits every depth and includes the root itself; the try closes the
		// stream and its directory handles.
		try(Stream<Path> projects = this.options.contains(Options.ScanSubfolders) ? Files.walk(this.root) : Files.list(this.root)) {
			// Skips entries whose own name starts with a dot, such as .metadata; under a walk only
			// the last name part is checked, so a folder under a dotted parent is still visited.
			projects.filter(path -> path.getFileName().toString().charAt(0) != '.')
					.forEach(path -> {
					Entry entry = asProject(path);
					// The key is the folder name, not the name read from .project, so two scanned
					// folders with the same name in different subfolders leave only the later one.
					if (entry != NOT_A_PROJECT)
						entries.put(path.getFileName().toString(), entry);
						
					});
		}
		catch(IOException e) {
			// A listing failure is logged at debug level; entries collected before it stay in the
			// map.
			messages.add(new Message(MessageKind.DEBUG, e));
		}
	}

	/**
	 * Returns true when the metadata folder existed and was listed, false when it is missing or
	 * listing failed.
	 */
	boolean readMetadata() {
		Path dir = this.root.resolve(RESOURCES_DIR);
		if (Files.exists(dir) && Files.isDirectory(dir)) {
			messages.formatInfo("Parsing workspace metadata from %s", dir);					 
			try(Stream<Path> projects = Files.list(dir)) {
				projects	.filter(p -> Files.isDirectory(dir) && !entries.containsKey(p.getFileName().toString()))
							.forEach(path -> {
								String name = path.getFileName().toString();
								// A missing, unreadable or old-format .location file yields a null
								// URI, which entry() turns into NOT_A_PROJECT, so that project is
								// left out.
								Entry entry = entry(name, readLocationURI(path.resolve(".location")));
								if (entry != NOT_A_PROJECT)
									entries.put(name, entry);
							});
				return true;
			}
			catch(IOException e) {
				messages.add(new Message(MessageKind.DEBUG, e));
			}
			
		}
		return false;
	}
	
	/**
	 * Opens the .location file through SafeChunkyInputStream and delegates the decoding; any
	 * failure is logged at debug level and gives null.
	 */
	URI readLocationURI(Path path) {
		if (path != null && Files.exists(path)) {
			try(InputStream in = new SafeChunkyInputStream(path.toFile())) {
				return this.readLocationURI(in);
			}
			catch(Exception e) {
				messages.add(new Message(MessageKind.DEBUG, e));
			}
		}
		return null;
	}
	
	static final String URI_PREFIX = "URI//";
	
	/**
	 * Decodes one modified-UTF-8 string, e.g. "URI//file:/ws/proj" becomes the URI file:/ws/proj
	 * once the five-character prefix is removed; an empty string, a string without the prefix
	 * (reported as an error) or any read or parse failure gives null.
	 */
	URI readLocationURI(InputStream input) {
		try(DataInputStream dataIn = new DataInputStream(input)) {
			String location = dataIn.readUTF();
			if (location.length() > 0) {
				if (!location.startsWith(URI_PREFIX)) {
					this.messages.formatError("Workspace is has too old format");
				}
				else {
					return URI.create(location.substring(URI_PREFIX.length()));
				}
			}
		}
		catch(Exception e) {}
		return null;
	}
	
	/**
	 * A directory counts as a project only if it holds a regular, readable .project file; the
	 * location is that file's parent, and a description without a name makes entry() return
	 * NOT_A_PROJECT.
	 */
	Entry asProject(Path path) {
		if (path != null && Files.isDirectory(path)) {
			Path probe = path.resolve(PROJECT_DESCRIPTION);
			if (Files.isRegularFile(probe) && Files.isReadable(probe)) {
				return entry(readDescription(probe), probe.getParent());
			}
			else {
				return NOT_A_PROJECT;
			}
		}
		return NOT_A_PROJECT;
	}
	
	/**
	 * Both overloads return the shared sentinel when either argument is null, so callers only need
	 * to test for NOT_A_PROJECT.
	 */
	Entry entry(String name, URI loc) {
		return (name != null && loc != null) ? new Entry(name, loc) : NOT_A_PROJECT;
	}
	
	Entry entry(String name, Path loc) {
		return (name != null && loc != null) ? new Entry(name, loc) : NOT_A_PROJECT;
	}
	
    public static final XMLInputFactory inputFactory;
    
	static {
		// Coalescing merges adjacent text into fewer character events, and .project files are
		// parsed without validation and without resolving external entities.
		inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
		inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
		inputFactory.setProperty(XMLInputFactory.IS_VALIDATING, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
	}  			
	
	/**
	 * Returns the text of the first <name> element met after <projectDescription> starts, or null
	 * when none is found or parsing fails.
	 */
	String readDescription(Path path) {
		XMLEventReader reader = null;
		try(BufferedReader in = Files.newBufferedReader(path)) {
			try {
				// state 0: before <projectDescription>, 1: inside it, 2: reading <name> text
				int state = 0;
				reader = inputFactory.createXMLEventReader(in);
				StringBuilder sb = null;
				while (reader.hasNext()) {
					XMLEvent event = reader.nextEvent();
					if (event.isStartElement()) {
						// Any start element drops the collected text; if an element opens inside
						// <name>, no end tag can return afterwards and the scan runs to the end,
						// giving null.
						sb = null;
						StartElement element = event.asStartElement();
						switch(state) {
							case 0: if (element.getName().getLocalPart().equals("projectDescription"))
									state = 1;
									break;
									
							case 1: if (element.getName().getLocalPart().equals("name")) {
										sb = new StringBuilder();
										state = 2;
									}						
						}
					}
					else if (event.isCharacters() && sb != null) {
						// Text can arrive as several character events, so it is appended until
						// </name> closes.
						sb.append(event.asCharacters().getData());
					}
					else if (event.isEndElement()) {
						if (state == 2 && event.asEndElement().getName().getLocalPart().equals("name") && sb != null)
							return sb.toString();
					}
				}
			}
			finally {
				// The event reader is closed here because the try-with-resources covers only the
				// BufferedReader.
				if (reader != null)
					reader.close();
			}
		}
		catch(Exception e) {
			messages.add(new Message(MessageKind.DEBUG, e));
		}
		return null;
	}	
	
	/**
	 * Prints each entry as name -> location to standard output, in map order.
	 */
	public void dump() {
		this.entries.values().forEach(v -> System.out.println(v.projectName + " -> " + v.location));
	}
}
