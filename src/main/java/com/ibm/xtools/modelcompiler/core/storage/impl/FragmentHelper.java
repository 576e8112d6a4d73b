/*
 * Scans XML model files with StAX to follow fragment links in both directions: down from a model
 * or fragment to the fragment files listed in its fragments annotation, and up through container
 * annotations to the owning .emx or .art root model. FragmentFinder parses the starting file on
 * the calling thread and each referenced fragment as a task on the common fork-join pool,
 * recording for every fragment the xmi:ids of the elements open around its reference; results per
 * file go into fragmentCache. RootPathFinder follows the first container reference of each file,
 * one recursion level per owner, caching child-to-owner links in containerCache and stopping on
 * loops. References starting with platform:/resource are resolved through uriResolver, so it must
 * be set with setPaltformURIResolver before such references are met.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.emf.common.util.URI;

public class FragmentHelper {

	public static final Pattern		PLATFORM_PREFIX	= Pattern.compile("platform:/(plugin|resource)/");
	
	public static final String			EMX_EXT			= ".emx";
	public static final String			ART_EXT			= ".art";
	public static final String			EFX_EXT			= ".efx";
	
	public static final String			ART				= "art";
	public static final String			EANNTOTAIONS	= "eAnnotations";
	public static final String			REFERENCES		= "references";
	public static final String			SOURCE_FRAGMENTS	= "com.ibm.xtools.uml.msl.fragments";
	public static final String			SOURCE_CONTAINER= "com.ibm.xtools.uml.msl.fragmentContainer";
	
	/**
	 * The two attribute names have no namespace, so they match only unprefixed attributes, while
	 * ID matches xmi:id by the XMI namespace URI rather than by the literal prefix.
	 */
	public static final QName			SOURCE_ATTR		= new QName("source");
	public static final QName			HREF_ATTR		= new QName("href");
	public static final QName			ID				= new QName("http://www.omg.org/XMI", "id", "xmi");
	
	public static final URI			NO_PARENT		= URI.createFileURI("noParent");
	public static final URI[]			NO_URIES		= new URI[0];

	public static final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
	static {
		// Namespace awareness is what lets the ID QName match; external entity support is switched
		// off for every file read through this shared factory.
		inputFactory.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
		inputFactory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.TRUE);
		inputFactory.setProperty("javax.xml.stream.isValidating", Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	/**
	 * Matches on local name only, so an eAnnotations element in any namespace qualifies if its
	 * source attribute equals SOURCE_FRAGMENTS; a null element gives false.
	 */
	static boolean isFragmentsAnnotation(StartElement element) {
		if (element == null) {
			return false;
		}
		if (EANNTOTAIONS.equals(element.getName().getLocalPart())) {
			Attribute attr = element.getAttributeByName(SOURCE_ATTR);
			if (attr != null && attr.getValue().equals(SOURCE_FRAGMENTS))
				return true;
		}
		return false;
	}

	static boolean isContainerAnnotation(StartElement element) {
		if (element == null) {
			return false;
		}
		if (EANNTOTAIONS.equals(element.getName().getLocalPart())) {
			Attribute attr = element.getAttributeByName(SOURCE_ATTR);
			if (attr != null && attr.getValue().equals(SOURCE_CONTAINER))
				return true;
		}
		return false;
	}

	/**
	 * Returns a placeholder when xmi:id is absent, so every start element still pushes one entry
	 * and the pushes stay balanced with the pops at end elements.
	 */
	static String getID(StartElement parentElement) {
		Attribute attr = parentElement.getAttributeByName(ID);
		return attr != null ? attr.getValue() : "<Undefined>";
	}

	/**
	 * Cuts at the last '#' and then URI-decodes, e.g. "sub/a%20b.efx#_x1" becomes "sub/a b.efx";
	 * any exception, including one from a null href, gives null.
	 */
	static public String trimFragment(String href) {
		try {
			String filePath = href;
			int end = filePath.lastIndexOf('#');
			if (end != -1) {
				filePath = filePath.substring(0, end);
			}

			// decode
			filePath = URI.decode(filePath);

			return filePath;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A fragment file plus the IDs of the elements open when its reference was read; since owners
	 * is used as a stack, they are stored innermost first, and the placeholder ID is kept too.
	 */
	static class FragmentInfo {

		final Set<String>	owningElements	= new LinkedHashSet<String>();
		final Path				path;

		public FragmentInfo(Path path) {
			this.path = path;
		}

	}

	/**
	 * Each findAllFragments call makes one finder, so futures and parsed are shared only among the
	 * parse tasks of that call.
	 */
	class FragmentFinder {

		final MessageList		messages;
		final Path					file;
		final String			id;
		final ExecutorService	service			= ForkJoinPool.commonPool();
		/**
		 * Tasks append their child futures here while find drains the queue.
		 */
		final Queue<Future<Queue<FragmentInfo>>>
			futures			= new ConcurrentLinkedQueue<>();
		/**
		 * A fragment path is submitted for parsing only the first time it is added here, which
		 * also ends reference cycles between fragments.
		 */
		final Set<Path>			parsed			= ConcurrentHashMap.newKeySet();

		class ParseTask implements Callable<Queue<FragmentInfo>> {

			final Queue<FragmentInfo>	fragments;
			final Path					root;
			final Deque<String>			owners;

			public ParseTask(Queue<FragmentInfo> fragments, Path root, Deque<String> owners) {
				this.fragments = fragments;
				this.root = root;
				// Copied because the submitting parse keeps pushing and popping its own stack
				// after the task is queued.
				this.owners = new ArrayDeque<String>(owners);
			}

			@Override
			public Queue<FragmentInfo> call() throws Exception {
				// Every task adds to the same concurrent queue that find created, so the returned
				// queue is that shared object.
				doFind(fragments, root, owners);
				return fragments;
			}

		}

		public FragmentFinder(MessageList msgs, Path file, String id) {
			messages = msgs;
			this.file = file;
			this.id = id;
		}

		Path[] find() {

			if (!Files.exists(file)) {
				return null;
			}

			// Look up cached fragments
			List<FragmentInfo> fragments = fragmentCache.get(file);
			// The cache holds all fragments regardless of id; filtering by id happens in convert,
			// so one entry serves every id.
			if (fragments != null)
				return convert(fragments);

			// Not cached, so parse it now
			Queue<FragmentInfo> tmp = new ConcurrentLinkedQueue<FragmentInfo>();
			doFind(tmp, file, new ArrayDeque<String>());
			// A task submits its children before its own call returns, so once future.get returns,
			// those children are already queued and the loop ends only when no work is left;
			// failures are ignored here because doFind has already added them to messages.
			while (!futures.isEmpty()) {
				Future<Queue<FragmentInfo>> future = futures.poll();
				try {
					future.get();
				} catch (Exception e) {
				}
			}
			// Entries come from several threads, so their order follows task timing, not document
			// order.
			fragments = new ArrayList<>(tmp);
			fragmentCache.put(file, fragments);
			return convert(fragments);
		}

		/**
		 * At a references element the stack holds that element's ID on top of the IDs of all its
		 * ancestors; parsingFragments is on between the fragments annotation and the next closing
		 * eAnnotations.
		 */
		void doFind(Queue<FragmentInfo> fragments, Path root, Deque<String> owners) {
			InputStream in = null;
			XMLEventReader reader = null;
			try {
				in = new BufferedInputStream(Files.newInputStream(root));
				reader = inputFactory.createXMLEventReader(in);

				XMLEvent next;
				boolean parsingFragments = false;
				while (reader.hasNext()) {
					next = reader.nextEvent();
					if (next.isStartElement()) {
						StartElement element = next.asStartElement();
						owners.push(getID(element));
						QName qname = element.getName();
						if (isFragmentsAnnotation(element)) {
							parsingFragments = true;
							continue;
						}

						if (parsingFragments && REFERENCES.equals(qname.getLocalPart())) {
							Attribute href = element.getAttributeByName(HREF_ATTR);
							// The element's ID was already pushed, so skipping here still leaves
							// its end element to pop it.
							if (href == null) {
								continue;
							}
							String ref = trimFragment(href.getValue());
							FragmentInfo info = createFragmentInfo(root, ref, owners);
							if (info != null) {
								fragments.add(info);
								// The info is recorded even when the path was already parsed, so
								// one path can appear several times with different owners.
								if (parsed.add(info.path))
									futures.add(service.submit(new ParseTask(fragments, info.path, owners)));
							}
						}
					} else if (next.isEndElement()) {
						owners.pop();
						if (parsingFragments && EANNTOTAIONS.equals(next.asEndElement().getName().getLocalPart())) {
							parsingFragments = false;
						}
					}
				}
			} catch (Exception e) {
				messages.add(new Message(e));
			} finally {
				dispose(in, reader);
			}

		}

		/**
		 * Relative refs resolve against the root's directory, e.g. root /m/a.emx with ref
		 * "../f/b.efx" gives /f/b.efx; a missing file is only traced and yields null.
		 */
		FragmentInfo createFragmentInfo(Path root, String ref, Deque<String> owners) {
			// Resolve relative to root parent
			Path location = root.getParent();
			Path path = null;
			if (ref.startsWith("platform:/resource")) {
				path = uriResolver.resolveAsPath(URI.createURI(ref));
			} else {
				path = location.resolve(ref).normalize();
			}
			if (Files.exists(path)) {
				FragmentInfo info = new FragmentInfo(path);
				owners.forEach(s -> {
					if (s != null && s.length() > 0)
						info.owningElements.add(s);
				});
				return info;

			} else {
				messages.trace("Missing fragment: %s in %s", ref, root);
			}

			return null;
		}

		/**
		 * Convert info objects form paths array
		 * @param fragments
		 * @return
		 */
		Path[] convert(List<FragmentInfo> fragments) {
			// Gives null, not an empty array, both when nothing was found and when the id matches
			// no owner, e.g. id "_x1" keeps only fragments referenced somewhere inside the element
			// with xmi:id "_x1".
			if (fragments.isEmpty()) {
				return null;
			}

			// Create path array
			List<Path> result = new ArrayList<Path>();
			boolean emptyId = isEmptyId(id);
			fragments.forEach(info -> {
				if (emptyId) {
					// Add all
					result.add(info.path);
				} else if (info.owningElements.contains(id)) {
					result.add(info.path);
				}
			});

			return result.isEmpty() ? null : result.toArray(new Path[result.size()]);
		}

		/**
		 * Dispose input stream and reader
		 * @param in
		 * @param reader
		 */
		void dispose(InputStream in, XMLEventReader reader) {
			// Closes the stream first and then the reader, ignoring any exception from either.
			try {
				if (in != null) {
					in.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}

		}

	}
	
	/**
	 * Walks upward one owner per recursion level; the private constructor passes the same visited
	 * and owners sets down the chain, while each level opens and closes its own reader.
	 */
	class RootPathFinder {
		
		final MessageList		errorList;
		final Path					file;
		final Set<String>			visited;

		/**
		 * Owners in the order found, nearest first; findOwners returns this after a successful
		 * find.
		 */
		Set<Path>					owners;

		XMLEventReader				reader;
		InputStream					in;


		public RootPathFinder(MessageList messages, Path file) {
			this.file = file.normalize();
			errorList = messages;
			visited = new HashSet<String>();
			owners = new LinkedHashSet<Path>();
		}

		private RootPathFinder(MessageList messages, Path file, Set<String> visited, Set<Path> owners) {
			this.file = file.normalize();
			errorList = messages;
			this.visited = visited;
			this.owners = owners;
		}

		Path find() {

			try {

				if (!Files.exists(file) || !Files.isRegularFile(file)) {
					errorList.trace("FragmentHelper: file '%s' does not exist or invalid", file.toString());
					return null;
				}

				// Reaching a root model ends the recursion with that file.
				if (FragmentHelper.isRootModel(file)) {
					return file;
				}

				// First let's try searching for it in cache
				Path owner = containerCache.get(file);
				if (owner == null) {
					// No cache hit. Let's search for it
					owner = findOwner();
					if (owner != null) {
						containerCache.put(file, owner);
					}
				}

				// Still no luck. Get out
				if (owner == null) {
					return null;
				}
				// An owner already in the chain means the links form a cycle, so the walk stops
				// with null.
				if (!owners.add(owner)) {
					errorList.trace("FragmentHelper: Detected loop while resolving URI: %s", owner.toString());
					return null;
				}
				return new RootPathFinder(errorList, owner, visited, owners).find();
			} catch (Exception e) {
				errorList.add(new Message(e));
			} finally {
				// Runs at every level, even when findOwner was never called and the reader is
				// still null.
				dispose();
			}
			return null;
		}

		/**
		 * Returns the resolved target of the first references element inside the container
		 * annotation; later references are never read.
		 */
		Path findOwner() throws Exception {
			final Path location = file.getParent();

			in = new BufferedInputStream(Files.newInputStream(file));
			reader = inputFactory.createXMLEventReader(in);

			XMLEvent event;
			boolean parsingRefs = false;
			String ref;
			QName qname;
			while (reader.hasNext()) {
				event = reader.nextEvent();
				qname = null;
				switch (event.getEventType()) {
				case XMLStreamConstants.START_ELEMENT:
					StartElement se = event.asStartElement();
					qname = se.getName();
					if (!parsingRefs && isContainerAnnotation(se)) {
						parsingRefs = true;
						continue;
					}
					if (parsingRefs && REFERENCES.equals(qname.getLocalPart())) {
						Attribute href = se.getAttributeByName(HREF_ATTR);
						ref = trimFragment(href.getValue());

						// Compares ref strings as written, so one file spelled two ways passes
						// here and is then caught by the owners check in find.
						if (!visited.add(ref)) {
							// seen -> possible loop
							errorList.trace("FragmentHelper: Detected loop while resolving URI: %s", ref);
							return null;
						}

						Path resolved = resolve(location, ref);
						if (resolved == null) {
							errorList.trace("FragmentHelper: Unable to resolve URI: %s in directory : %s", ref, location);
							return null;
						} else {
							return resolved;
						}
					}
					continue;
				case XMLStreamConstants.END_ELEMENT:
					EndElement el = event.asEndElement();
					qname = el.getName();
					if (parsingRefs && EANNTOTAIONS.equals(qname.getLocalPart())) {
						// End of the container annotation
						parsingRefs = false;
					}
					continue;
				}
			}
			return null;
		}
		
		/**
		 * Resolve doc string relative to location, or resolve as platform resource.
		 * @param location
		 * @param docString
		 * @return
		 */
		Path resolve(Path location, String docString) {
			// Only the relative case is checked for existence and normalized; a platform resource
			// path is returned as the resolver gives it.
			if (docString.startsWith("platform:/resource")) {
				// platform:/resource/plugin/file.emx
				return uriResolver.resolveAsPath(URI.createURI(docString));
			}
			// Relative to this directory
			Path path = location.resolve(docString);
			if (Files.exists(path) && Files.isRegularFile(path)) {
				return path.normalize();
			}
			return null;

		}

		/**
		 * Dispose input stream and reader
		 */
		void dispose() {
			try {
				if (reader != null) {
					reader.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}

		}

	}

	public FragmentHelper() {
		super();
	}

	/**
	 * Utility method to find root model.
	 * Follows fragment back-reference chain until root model is found.
	 * @param errorList
	 * @param file
	 * @return
	 */
	public Path findRootModel(MessageList errorList, Path file) {
		return new RootPathFinder(errorList, file).find();
	}

	/**
	 * Utility method for finding all fragment back references.
	 * Follows back-reference chain until root model is found.
	 * @param errorList
	 * @param file
	 * @return
	 */
	public Path[] findOwners(MessageList errorList, Path file) {
		// owners is filled as a side effect of find; when the file is itself a root model find
		// returns it at once, so the result is an empty array.
		RootPathFinder finder = new RootPathFinder(errorList, file);
		if (finder.find() != null) {
			return finder.owners.toArray(new Path[0]);
		}
		return null;
	}

	/**
	 * Scans file and returns all fragment files referenced from it
	 * 
	 * @param messages
	 * @param path
	 * @return
	 */
	public Path[] findAllFragments(MessageList messages, Path path) {
		// A null id makes convert keep every fragment.
		return findAllFragments(messages, path, null);
	}

	/**
	 * Scans file and returns all fragment files referenced from it,
	 * limited to those owned by the element with the given id
	 * 
	 * @param messages
	 * @param path
	 * @return
	 */
	public Path[] findAllFragments(MessageList messages, Path path, String id) {
		return new FragmentFinder(messages, path, id).find();
	}

	/**
	 * Scans file and returns all fragment files referenced from it
	 * 
	 * @param messages
	 * @param uri
	 * @return
	 */
	public Path[] findAllFragments(MessageList messages, URI uri) {
		if (uri == null) {
			return null;
		}

		// The URI fragment becomes the owner id, e.g. file:/m/a.emx#_x1 scans /m/a.emx and keeps
		// fragments under _x1; non-file URIs are used in their string form.
		String fragment = uri.fragment();
		uri = uri.trimFragment();
		String ref = uri.toString();
		if (uri.isFile()) {
			ref = uri.toFileString();
		}

		return findAllFragments(messages, Paths.get(ref), fragment);
	}

	/**
	 * Checks whether specified path is *.EMX or *.ART model.
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isRootModel(Path path) {
		// Extensions compare case-insensitively, so "Model.EMX" is true and a name with no dot is
		// false.
		if (path == null) {
			return false;
		}
		String fileName = path.getFileName().toString();
		int sep = fileName.lastIndexOf('.');
		if (sep >= 0) {
			if (!fileName.regionMatches(true, sep, EMX_EXT, 0, EMX_EXT.length()) && !fileName.regionMatches(true, sep, ART_EXT, 0, ART_EXT.length())) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether specified path is *.art model.
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isARTModel(Path path) {
		if (path == null) {
			return false;
		}
		String fileName = path.getFileName().toString();
		int sep = fileName.lastIndexOf('.');
		if (sep >= 0) {
			return fileName.regionMatches(true, sep, ART_EXT, 0, ART_EXT.length());
		}
		return false;
	}
	
	/**
	 * Utility method to check for fragment type
	 * 
	 * @param path
	 * @return
	 */
	public static boolean isFragment(Path path) {
		if (path == null) {
			return false;
		}
		String fileName = path.getFileName().toString();
		int sep = fileName.lastIndexOf('.');
		if (sep >= 0) {
			return fileName.regionMatches(true, sep, EFX_EXT, 0, EFX_EXT.length());
		}
		return false;
	}

	/**
	 * Converts EMF URI to Path object.
	 * 
	 * @param uri
	 * @return
	 */
	public static Path toPath(URI uri) {
		// The fragment is dropped, so "file:/m/a.emx#_x1" becomes the path /m/a.emx.
		if (uri == null) {
			return null;
		}

		uri = uri.trimFragment();
		if (uri.isFile()) {
			return Paths.get(uri.toFileString());
		}

		return Paths.get(uri.toString());
	}

	static boolean isEmptyId(String id) {
		return id == null || id.length() == 0;
	}
	

	IPlatformURIResolver		uriResolver;

	public void setPaltformURIResolver(IPlatformURIResolver uriResolver) {
		this.uriResolver = uriResolver;
	}

	/**
	 * Maps a file to its direct owner; only successful lookups are stored, and entries stay for
	 * the life of this helper.
	 */
	final Map<Path, Path>				containerCache	= new ConcurrentHashMap<Path, Path>();
	final Map<Path, List<FragmentInfo>>	fragmentCache	= new ConcurrentHashMap<Path, List<FragmentInfo>>();
	
	/**
	 * The extension compare is case-sensitive here, unlike isARTModel.
	 */
	public static boolean isARTElement(URI uri) {
		if (uri == null) {
			return false;
		}
		return ART.equals(uri.trimFragment().fileExtension());
	}



}
