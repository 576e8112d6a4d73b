// Stand-in for org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain (the legacy GMF 1.0 editing domain that the
// RSA modeler shares among its editors): one resource set that loads RSA models (.emx, .efx, .epx, with the
// UML namespaces RSA saved over the years) and their diagrams (the GMF and RSA notation stand-ins), resolves
// platform:/resource URIs in the workspace of ResourcesPlugin, and keeps what it can of a model that holds
// content unknown to these metamodels (the errors stay on the resource, as the IDE reports broken references
// instead of failing). Pathmaps are the host's to register in its URI converter's URI map.
package org.eclipse.gmf.runtime.emf.core.edit;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

import com.ibm.xtools.umlnotation.UmlnotationPackage;

public class MEditingDomain implements TransactionalEditingDomain {

	private static final String[] UML_NS_URIS = { "http://www.eclipse.org/uml2/2.0.0/UML", //$NON-NLS-1$
			"http://www.eclipse.org/uml2/2.1.0/UML", "http://www.eclipse.org/uml2/3.0.0/UML", //$NON-NLS-1$ //$NON-NLS-2$
			"http://www.eclipse.org/uml2/4.0.0/UML" }; //$NON-NLS-1$

	private static final MEditingDomain INSTANCE = new MEditingDomain();

	private final ResourceSet resourceSet = new ResourceSetImpl() {
		// ResourceSetImpl throws a wrapped exception here, so with this override getResource
		// returns the partly read resource.
		@Override
		protected void handleDemandLoadException(Resource resource, IOException exception) {
			// the resource keeps what was read; the problems are in resource.getErrors()
		}
	};

	private MEditingDomain() {
		resourceSet.setURIConverter(new ExtensibleURIConverterImpl() {
			@Override
			public URI normalize(URI uri) {
				if (uri.isPlatformResource()) {
					String location = ResourcesPlugin.getWorkspace().getRoot().getLocation()
							.append(uri.toPlatformString(true)).toOSString();
					return URI.createFileURI(location).appendFragment(uri.fragment());
				}
				return super.normalize(uri);
			}
		});
		Map<String, Object> factories = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
		for (String extension : new String[] { "emx", "efx", "epx", UMLResource.FILE_EXTENSION }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			factories.put(extension, UMLResource.Factory.INSTANCE);
		}
		resourceSet.getPackageRegistry().put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
		for (String nsURI : UML_NS_URIS) {
			resourceSet.getPackageRegistry().put(nsURI, UMLPackage.eINSTANCE);
		}
		resourceSet.getPackageRegistry().put(NotationPackage.eNS_URI, NotationPackage.eINSTANCE);
		resourceSet.getPackageRegistry().put(UmlnotationPackage.eNS_URI, UmlnotationPackage.eINSTANCE);
		resourceSet.getLoadOptions().put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.TRUE);
	}

	public static MEditingDomain getInstance() {
		return INSTANCE;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}
}
