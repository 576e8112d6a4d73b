package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoaderFilter;
import com.ibm.xtools.modelcompiler.core.util.ArtModelCompilerUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

/**
 * An EMF resource set with support for qualified name lookup, a cache of unresolved URIs,
 * a resource filter and cached access to the documentation stereotype.
 * The resource filter excludes file resources that are not included by the loader's filter.
 * The unresolved URI cache avoids repeated resolving of URIs that failed before.
 * <p>
 */
public final class RTResourceSet extends ResourceSetImpl {

	/**
	 * Documentation stereotype.
	 */
	public final static String DOCUMENTATION_STEREOTYPE = "Default::Documentation";

	/**
	 * Tracks unresolved proxy
	 */
	final Set<String> unresolvedUries = new HashSet<>();
	/**
	 * My model-loader
	 */
	final RTModelLoader loader;
	/**
	 * My message list
	 */
	final MessageList messages;
	/**
	 * Cached documentation stereotype.
	 */
	Stereotype documentationStereotype;

	/**
	 * Constructor
	 * @param loader my resource loader
	 */
	public RTResourceSet(RTModelLoader loader) {
		this.loader = loader;
		this.messages = loader.getMessageList();
		// The URI resource map lets getResource find a loaded resource by URI without scanning the
		// resource list.
		setURIResourceMap(new HashMap<>());
	}

	/**
	 * This override supports URIs with a qualified name query, the resource filter,
	 * the unresolved URI cache and ART elements.
	 * The query syntax is ...
	 * <pre>
	 * 	ResourceURI?QNAME
	 * e.g.
	 *		MyModel.emx?ModelMain::UnplacedElement-1
	 *</pre>
	 */
	@Override
	public EObject getEObject(URI uri, boolean loadOnDemand) {
		if (uri == null) {
			return null;
		}

		if (uri.isPlatformResource()) {
			// Platform URIs are resolved first, so the cache key, the file filter and the query
			// lookup all see the resolved URI.
			uri = this.loader.getPlatformURIResolver().resolveAsURI(uri);
		}
		String uriString = uri.toString();

		// A URI that failed before returns null at once, with no new lookup and no repeated
		// warning.
		if (this.unresolvedUries.contains(uriString)) {
			return null;
		}

		final IRTModelLoaderFilter filter = this.loader.getFilter();

		// Only file URIs are filtered; other schemes always pass on to the lookups below.
		if (filter != null && uri.isFile()) {
			final Path path = Paths.get(uri.toFileString());

			if (!filter.isIncluded(path)) {
				this.loader.trace("Ignoring resource : %s", path);
				return null;
			}
		}

		final String qName = uri.query();

		if (qName != null) {
			// The query is split at "::", e.g. "ModelMain::UnplacedElement-1" gives the segments
			// "ModelMain" and "UnplacedElement-1"; only the first match is returned.
			final List<EObject> objects = this.loader.findByQName(uri.trimQuery(), loadOnDemand, qName.split("::"));

			// A failed query lookup is cached but, unlike the failure path below, issues no
			// warning.
			if (objects.size() == 0) {
				this.unresolvedUries.add(uriString);
				return null;
			}
			return objects.get(0);
		}

		// A URI without a fragment names a whole resource and yields its first root object; an
		// empty or unloaded resource falls through to the lookups below.
		if (uri.fragment() == null) {
			final Resource res = this.getResource(uri, loadOnDemand);

			if (res != null && res.getContents().size() > 0) {
				return res.getContents().get(0);
			}
		}
		EObject eObject = null;

		if (FragmentHelper.isARTElement(uri)) { // ART element
			eObject = ArtModelCompilerUtil.getConvertedUMLElement(uriString);
		}
		try {
			if (eObject == null) {
				eObject = super.getEObject(uri, loadOnDemand);
			}
		}
		catch (final Exception ex) {
			// An exception is swallowed and cached; eObject stays null, so the warning below is
			// still issued.
			this.unresolvedUries.add(uriString);
		}
		if (eObject == null) {
			final int separatorIndex = uriString.lastIndexOf('?');

			if (separatorIndex > 0) {
				uriString = uriString.substring(0, separatorIndex);

				if (!this.unresolvedUries.contains(uriString)) {
					try {
						eObject = super.getEObject(URI.createURI(uriString), loadOnDemand);
					}
					catch (final Exception ex) {
						this.unresolvedUries.add(uri.toString());
					}
				}
			}
		}
		// Each failure is cached, so the warning appears once per URI string.
		if (eObject == null) {
			this.unresolvedUries.add(uriString);
			this.messages.formatWarning("Failed to resolve URI: %s", ArtModelCompilerUtil.getProxyName(uri));
		}
		return eObject;
	}

	/**
	 * Return the current message list
	 * @return a MessageList
	 */
	public MessageList getMessageList() {
		return this.messages;
	}

	/**
	 * Return resolved load options
	 * @return a Map
	 */
	public Map<Object, Object> getLoadOptions() {
		return this.loader.getUMLLoadOptions();
	}

	/**
	 * Access the documentation stereotype.
	 * @param element an instance of {@link Element}.
	 * @return return Documentation
	 */
	public final Stereotype getDocumentationStereotype(Element element) {
		if (element == null) {
			return null;
		}

		// The first stereotype found is reused for every later element, whatever its model; a null
		// result is not cached, so the lookup repeats.
		if (this.documentationStereotype != null) {
			return this.documentationStereotype;
		}
		this.documentationStereotype = element.getApplicableStereotype(DOCUMENTATION_STEREOTYPE);
		return this.documentationStereotype;
	}

	/**
	 * Returns an instance of {@link RTResourceSet} that the
	 * given model element is associated with, or null
	 * @param eObject an instance of {@link EObject}.
	 * @return an instance of {@link RTResourceSet}.
	 */
	public static RTResourceSet getRTResouceSet(EObject eObject) {
		if (eObject == null) {
			return null;
		}
		final Resource res = eObject.eResource();

		if (res != null && res.getResourceSet() instanceof RTResourceSet) {
			return (RTResourceSet) res.getResourceSet();
		}
		return null;
	}

	/**
	 * Unload all resources and clear the resource list
	 */
	public void dispose() {
		// Each resource is unloaded before the list is cleared.
		this.getResources().forEach(res -> res.unload());
		this.getResources().clear();
	}
}
