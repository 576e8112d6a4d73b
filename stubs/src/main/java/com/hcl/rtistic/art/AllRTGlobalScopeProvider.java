// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: the global scope, i.e. the
// protocols, capsules and classes visible from an Art file.

package com.hcl.rtistic.art;

import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.ArtlangPackage;
import com.hcl.rtistic.art.artlang.PackagedElement;
import com.hcl.rtistic.art.artlang.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public class AllRTGlobalScopeProvider {

	private static ISourceLocationProvider sourceLocationProvider;

	/** The run-time system's protocols, which no Art file defines. */
	private static final Map<String, Protocol> predefinedProtocols = new ConcurrentHashMap<>();

	public static void setSourceLocationProvider(ISourceLocationProvider provider) {
		sourceLocationProvider = provider;
	}

	/**
	 * Finds a top-level element (protocol, capsule or class) of the given type and name: first in the resource itself,
	 * then in the source locations that the provider makes visible (without a provider: the other resources of the
	 * resource set). A predefined protocol is found even if no file defines it.
	 */
	public static PackagedElement getElement(Resource context, EClass type, String name) {
		for (Resource resource : getVisibleResources(context)) {
			for (EObject root : resource.getContents()) {
				for (EObject element : root.eContents()) {
					if (type.isInstance(element) && name.equals(((PackagedElement) element).getName())) {
						return (PackagedElement) element;
					}
				}
			}
		}
		if (type.isSuperTypeOf(ArtlangPackage.Literals.PROTOCOL) && AllRTModelUtils._Protocol.PREDEFINED_PROTO.contains(name)) {
			return predefinedProtocols.computeIfAbsent(name, n -> {
				Protocol protocol = ArtlangFactory.eINSTANCE.createProtocol();
				protocol.setName(n);
				return protocol;
			});
		}
		return null;
	}

	private static List<Resource> getVisibleResources(Resource context) {
		List<Resource> resources = new ArrayList<>();
		resources.add(context);
		ISourceLocationProvider provider = sourceLocationProvider;
		if (provider != null) {
			for (URI uri : provider.getSourceLocations(context.getURI())) {
				try {
					Resource resource = provider.getResource(uri);
					if (resource != null && !resources.contains(resource)) {
						resources.add(resource);
					}
				} catch (RuntimeException e) {
					// a source that cannot be loaded contributes nothing
				}
			}
		} else if (context.getResourceSet() != null) {
			context.getResourceSet().getResources().stream().filter(r -> r != context).forEach(resources::add);
		}
		return resources;
	}
}
