/*
 * Decides whether a model element or a transform-config node is excluded from code generation by
 * an optional filter, and a null filter excludes nothing. The constructor pre-seeds a per-object
 * verdict cache from platform-URI source IDs. isSourceFiltered then computes and caches any
 * verdict not yet known. isNodeFiltered recomputes its answer on every call.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.utils;

import com.hcl.xtools.modelcompiler.common.cpp.ICPPGenFilter;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.NamedElement;

public class CPPGenFilterHelper {
	final ICPPGenFilter filter;
	final IRTModelLoader loader;
	/**
	 * Maps each source object to whether it is filtered; entries seeded by cache() are always
	 * false, meaning included.
	 */
	final Map<EObject, Boolean> cache = new HashMap<>();
	final MessageList messages;

	public CPPGenFilterHelper(ICPPGenFilter filter, IRTModelLoader loader, MessageList messages) {
		this.filter = filter;
		this.loader = loader;
		this.messages = messages;
		cache();
	}

	void cache() {
		if (filter == null) {
			return;
		}
		ResourceSet rs = loader.getResourceSet();
		filter.getSourceIDs().forEach(id -> {
			if (id.startsWith("platform:")) {
				URI uri = URI.createURI(id);
				// The false flag stops EMF from loading resources on demand, so an ID resolves
				// only if its resource is already in the set.
				EObject eObject = rs.getEObject(uri, false);
				if (eObject == null) {
					messages.formatError("--genSource: failed to resolve URI %s", id);
				} else {
					cache.put(eObject, Boolean.FALSE);
				}
			}
		});
	}

	/**
	 * Returns true if source is "filtered", which means that code generation for this source object is limited.
	 */
	public boolean isSourceFiltered(EObject eObject) {
		if (filter == null) {
			return false;
		}
		Boolean verdict = cache.get(eObject);
		if (verdict == null) {
			URI uri = EcoreUtil.getURI(eObject);
			// File URIs are turned back into platform form so they can match platform URIs listed
			// in the filter.
			if (uri.isFile()) {
				uri = loader.getPlatformURIResolver().deresolve(uri);
			}

			String id = eObject.eResource().getURIFragment(eObject);
			boolean included = filter.getSourceIDs().contains(id) || filter.getSourceIDs().contains(uri.toString());
			// Qualified names are consulted only when neither the fragment ID nor the URI matched,
			// and this path assumes the object is a NamedElement.
			if (!included && !filter.getSourceQNames().isEmpty()) {
				NamedElement element = (NamedElement) eObject;
				included = filter.getSourceQNames().contains(element.getQualifiedName());
			}
			verdict = !included;
			cache.put(eObject, verdict);
		}
		return verdict;
	}

	/**
	 * Returns true if we need to skip invocation to transform config associated
	 * with given node because filter excludes this TC.
	 */
	public boolean isNodeFiltered(Node node) {
		if (filter == null) {
			return false;
		}
		URI id = node.task.getId();
		// File IDs are compared as normalized paths, so "a/./b.tcjs" matches "a/b.tcjs", and on
		// Windows the reference is lower-cased first.
		String ref = id.isFile() ? Paths.get(id.toFileString()).normalize().toString() : id.toString();
		if (Env.IS_WIN) {
			ref = ref.toLowerCase();
		}
		boolean included = filter.getTCs().contains(ref);
		return !included;
	}
}
