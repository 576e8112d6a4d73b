/*
 * Holds one transformation configuration as a key-value map. String keys are first turned into
 * long names by the descriptor, so short and long spellings reach the same entry. Each instance
 * adds itself to the factory's allTCs on construction and stores under "eval" a read-only view.
 * That view looks a key up here, then breadth-first through configurations loaded from the
 * references in "parents", then in the descriptor defaults. Writes are checked against the factory
 * state during post-processing. Static helpers turn references into URI strings relative to the
 * configuration's own URI.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.api.IPathResolver;
import com.hcl.xtools.transform.tcjs.api.ITCDescriptor;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.openjdk.nashorn.internal.runtime.Undefined;

/**
 * Implementation of IJSTransformConfiguration backed by LinkedHashMap
 *
 */
public class JSTC implements IJSTransformConfiguration {

	/**
	 * Backing store in insertion order; string keys are held in their descriptor long-name form.
	 */
	final Map<Object, Object> map;

	final ITCDescriptor descriptor;

	final String tcId;

	final URI tcUri;

	/**
	 * Factory used to load parent configurations by reference; it holds the state tested in put
	 * and the loader whose resolver expands references.
	 */
	final TCF tcf;

	/**
	 * Set through setRoot and read by isRoot; nothing else here consults it.
	 */
	boolean isRoot;

	/**
	 * Lookup-only view published under "eval". isEmpty always answers false and clear does
	 * nothing. Any other bulk or mutating call throws UnsupportedOperationException.
	 */
	class Closure implements Map<Object, Object> {

		/**
		 * Configuration where every search starts.
		 */
		final JSTC self = JSTC.this;

		@Override
		public void clear() {
		}

		/**
		 * Turns the string values of tc's "parents" map into resolved references, loads each
		 * through the factory and queues the ones that load. The LinkedHashSet drops a reference
		 * listed twice and keeps listing order.
		 */
		void fillParents(JSTC tc, Queue<JSTC> queue) {
			var parents = new LinkedHashSet<String>();
			tc.getRefs(tc.get("parents"), parents);
			parents.forEach(ref -> {
				JSTC config = (JSTC) tcf.load(ref);
				if (config != null) {
					queue.add(config);
				}
			});
		}

		/**
		 * Searches breadth-first: this configuration, then its parents in listing order, then
		 * their parents. A key found nowhere still counts as present when the descriptor has a
		 * non-null default for its long name.
		 */
		@Override
		public boolean containsKey(Object key) {
			if (self.containsKey(key)) {
				return true;
			}
			Queue<JSTC> queue = new ArrayDeque<>();
			queue.add(self);
			while (!queue.isEmpty()) {
				JSTC nextTC = queue.poll();
				if (nextTC.containsKey(key)) {
					return true;
				}
				fillParents(nextTC, queue);
			}
			// Defaults are looked up by the long name's string form; the per-configuration checks
			// above adjust keys on their own.
			key = adjustKey(key);
			if (descriptor.getDefaultValue(String.valueOf(key)) != null) {
				return true;
			}
			return false;
		}

		/**
		 * Only configuration maps are searched here; descriptor defaults are not considered.
		 */
		@Override
		public boolean containsValue(Object value) {
			if (self.containsValue(value)) {
				return true;
			}
			Queue<JSTC> queue = new ArrayDeque<>();
			queue.add(self);
			while (!queue.isEmpty()) {
				JSTC nextTC = queue.poll();
				if (nextTC.containsValue(value)) {
					return true;
				}
				fillParents(nextTC, queue);
			}
			return false;
		}

		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			throw new UnsupportedOperationException();
		}

		/**
		 * The nearest configuration in breadth-first order wins, so a key set here hides the
		 * parents' value, and an earlier-listed parent hides a later one at the same depth. With
		 * no match the descriptor default is returned, possibly null.
		 */
		@Override
		public Object get(Object key) {
			if (self.containsKey(key)) {
				return self.get(key);
			}
			Queue<JSTC> queue = new ArrayDeque<>();
			queue.add(self);
			while (!queue.isEmpty()) {
				JSTC nextTC = queue.poll();
				if (nextTC.containsKey(key)) {
					return nextTC.get(key);
				}
				fillParents(nextTC, queue);
			}
			key = adjustKey(key);
			return descriptor.getDefaultValue(String.valueOf(key));
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public Set<Object> keySet() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object put(Object key, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void putAll(Map<? extends Object, ? extends Object> m) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Object remove(Object key) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Collection<Object> values() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Derives a configuration from template. Entries are copied shallowly and the descriptor is
	 * shared, then "$definedFrom" points at the template. "eval" is replaced, so the new closure
	 * searches from this instance rather than from the template.
	 */
	JSTC(String id, JSTC template, TCF tcf) {
		this.map = new LinkedHashMap<>(template.map);
		this.descriptor = template.descriptor;
		this.tcId = id;
		this.tcUri = URI.createURI(id, true);
		this.tcf = tcf;
		this.tcf.allTCs.add(this);
		map.put("$definedFrom", template);
		map.put("eval", new Closure());
	}

	public JSTC(TCF tcf, String descriptorId, String tcId) {
		this.map = new LinkedHashMap<>();
		this.descriptor = TCJSFacade.getDescriptor(descriptorId);
		this.tcId = tcId;
		this.tcUri = URI.createURI(tcId, true);
		this.tcf = tcf;
		this.tcf.allTCs.add(this);
		map.put("eval", new Closure());
	}

	public JSTC setRoot(boolean v) {
		this.isRoot = v;
		return this;
	}

	@Override
	public boolean isRoot() {
		return this.isRoot;
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		key = adjustKey(key);
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public Object get(Object key) {
		key = adjustKey(key);
		return map.get(key);
	}

	/**
	 * Stores the value under the key's long name and returns the previous value. During
	 * post-processing, keys in unmodifiableProperties are first reported through the loader's
	 * formatError. "$definedFrom" can only be set by the derived-configuration constructor.
	 */
	@Override
	public Object put(Object key, Object value) {
		// This check and the "prerequisites" test below use the key as given, not its long name.
		if (tcf.state == TCF.State.POST_PROCESS && TCF.unmodifiableProperties.contains(key)) {
			tcf.loader.formatError("It is not allowed to modify tc.%s for %s in postProcess", key, tcId);
		}
		var longKey = adjustKey(key);
		if ("$definedFrom".equals(longKey)) {
			throw new IllegalArgumentException("Cannot change value of $definedFrom property");
		}
		var result = map.put(longKey, value);
		if (tcf.state == TCF.State.POST_PROCESS) {
			if (key.equals("prerequisites")) {
				tcf.loader.formatInfo("tc.prerequisites for %s have been changed in postProcess", tcId);
				tcf.loader.formatInfo("Reloading TC closure for %s", tcId);
				// The state is switched to EVALUATE around loadClosure so the reload runs as it
				// would during evaluation, then restored to POST_PROCESS.
				tcf.state = TCF.State.EVALUATE;
				tcf.loadClosure(this);
				tcf.state = TCF.State.POST_PROCESS;
			}

		}
		return result;
	}

	@Override
	public Object remove(Object key) {
		key = adjustKey(key);
		return map.remove(key);
	}

	@Override
	public void putAll(Map<? extends Object, ? extends Object> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		map.clear();
	}

	/**
	 * Read-only wrappers over the live map, so they reflect later puts.
	 */
	@Override
	public Set<Object> keySet() {
		return Collections.unmodifiableSet(map.keySet());
	}

	@Override
	public Collection<Object> values() {
		return Collections.unmodifiableCollection(map.values());
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return Collections.unmodifiableSet(map.entrySet());
	}

	Object adjustKey(Object key) {
		return key instanceof String keyStr ? this.descriptor.longName(keyStr) : key;
	}

	@Override
	public String getDescriptorId() {
		return this.descriptor.getId();
	}

	@Override
	public String getId() {
		return this.tcId;
	}

	@Override
	public String toString() {
		var sb = new StringBuilder();
		sb.append("ID=").append(this.tcId).append(" descriptor = ").append(this.descriptor.getId())
				.append(System.lineSeparator());
		map.forEach((key, value) -> {
			sb.append(key).append('=').append(value);
			sb.append(System.lineSeparator());
		});
		return sb.toString();
	}

	/**
	 * Resolves refUri against currUri. For a platform resource with a resolver, n tracks depth
	 * below the workspace root while walking the reference's directory segments. If the walk
	 * leaves the workspace or enters an unknown project, currUri is swapped for its file URI
	 * first.
	 */
	public static URI resolveRelativeURI(URI refUri, URI currUri, IPathResolver resolver) {
		if (currUri.isPlatformResource() && resolver != null) {
			// check if ref/filepath resolves within project folder of TC
			// the segment[1] is project name, btw

			int n = currUri.segmentCount() - 2; // up to 1 for root, rest for descent
			// Example: currUri platform:/resource/projA/tc/x.tc has 4 segments, so n starts at 2.
			// For ../../projB/y.tc, the two ".." take n to 0. "projB" raises n to 1 and differs
			// from projA, so platform:/resource/projB must resolve, else n becomes -1.
			for (int i = 0; i < refUri.segmentCount() - 1; i++) {
				if (refUri.segment(i).equals("..")) {
					--n;
				} else {
					++n;
					if (n == 1 && !refUri.segment(i).equals(currUri.segment(1))) {
						// check if the segment names a project known to the resolver
						var refStr = "platform:/resource/" + refUri.segment(i);
						if (resolver.resolvePlatformURI(refStr) == null) {
							// unknown project
							n = -1;
							break;
						}
					}
				}
				if (n < 0) {
					break;
				}
			}
			if (n < 0) {
				// workspace anchored resolution not possible - convert to file
				var tcPath = resolver.resolvePlatformURI(currUri.toString());
				currUri = URI.createFileURI(tcPath.toString());
			}
			return refUri.resolve(currUri);
		} else {
			return refUri.resolve(currUri);
		}
	}

	/**
	 * Expands workspace-folder variables, returns an absolute reference unchanged, and resolves a
	 * relative one against currUri.
	 */
	public static String getRef(String ref, URI currUri, IPathResolver resolver) {
		if (resolver != null) {
			ref = resolver.resolveVariables(ref);
		}
		URI refUri = URI.createURI(ref);
		if (!refUri.isRelative()) {
			return refUri.toString();
		}
		URI resolved = resolveRelativeURI(refUri, currUri, resolver);
		return resolved.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getRefs(Object value, Set<String> result) {
		if (!isMap(value)) {
			return;
		}
		Map<Object, Object> m = (Map<Object, Object>) value;
		m.values().forEach(v -> {
			if (v instanceof String) {
				result.add(getRef((String) v, tcUri, tcf.loader.resolver));
			}
		});
	}

	static boolean isMap(Object v) {
		return v instanceof Map<?, ?>;
	}

	@Override
	public TCF getTCF() {
		return this.tcf;
	}

	/**
	 * Recognises the Nashorn script engine's undefined marker.
	 */
	public static boolean isUndefinedValue(Object o) {
		return o instanceof Undefined;
	}
}
