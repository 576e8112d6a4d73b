/*
 * Supplies the ART converter with services specific to the model compiler. At construction it
 * loads the C++ primitive datatypes library into the given resource set and indexes its types by
 * name, and setParameterType later uses that index to type converted parameters. getConvertedPath
 * turns file URIs into paths directly and leaves other URIs to the platform resolver, and
 * getPlatformResourceConvertedPaths returns its input set unchanged.
 */
package com.ibm.xtools.modelcompiler.core.util;

import com.hcl.art.integration.core.interfaces.IConversionHelper;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.ibm.xtools.modelcompiler.common.profiles.RTEProfilesLocator;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature.Setting;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.OpaqueBehavior;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class ModelCompilerArtConversionHelper implements IConversionHelper {

	private IPlatformURIResolver platformURIResolver;
	private Map<String  /* Primitive DataType Name */, Type  /* Primitive DataType */> primitiveTypesMap = new HashMap<>();
	private ResourceSet resourceSet;

	public ModelCompilerArtConversionHelper(IPlatformURIResolver platformURIResolver, ResourceSet resourceSet) {
		this.platformURIResolver = platformURIResolver;
		this.resourceSet = resourceSet;
		updatePrimitiveTypes();
	}

	private void updatePrimitiveTypes() {
		// The library is looked up through the class loader of RTEProfilesLocator.
		URL url = RTEProfilesLocator.class.getResource("/rtelibs/cpp/CppPrimitiveDatatypes.emx");  //$NON-NLS-1$
		org.eclipse.emf.common.util.URI uri = null;
		// A file URL becomes a file: URI; for a jar URL the path already has the form
		// file:...!/entry, so prefixing jar: rebuilds an archive URI that EMF can load.
		if ("file".equals(url.getProtocol())) { //$NON-NLS-1$
			uri = org.eclipse.emf.common.util.URI.createURI("file:" + url.getPath()); //$NON-NLS-1$
		} else if ("jar".equals(url.getProtocol())) { //$NON-NLS-1$
			uri = org.eclipse.emf.common.util.URI.createURI("jar:" + url.getPath()); //$NON-NLS-1$
		}
		Resource resource = resourceSet.getResource(uri, true);
		if (resource != null) {
			EList<EObject> contents = resource.getContents();
			// Only the first Package among the resource contents is read.
			Package libraryModel = (Package) EcoreUtil.getObjectByType(contents, UMLPackage.Literals.PACKAGE);
			if (libraryModel != null) {
				libraryModel.getOwnedMembers().forEach(element -> {
					// OpaqueBehavior is itself a UML Type, so it is excluded to keep only
					// datatypes; a later type with the same name replaces an earlier one.
					if (element instanceof Type && !(element instanceof OpaqueBehavior)) {
						primitiveTypesMap.put(((Type) element).getName(), ((Type) element));
					}
				});
			}
		}
	}

	@Override
	public Path getConvertedPath(String platformResourceURI) {
		// For example file:/work/a.art becomes the path /work/a.art, while a platform URI is
		// resolved by platformURIResolver.
		URI uri = URI.createURI(platformResourceURI);
		// outside the IDE, TCJS resolves relative prerequisites to file URIs
		return uri.isFile() ? Paths.get(uri.toFileString()) : platformURIResolver.resolveAsPath(uri);
	}

	@Override
	public Map<EObject, Collection<Setting>> computeReferencesToArtElements(String umlId, List<EObject> artElements) {
		return null;
	}

	@Override
	public void bindToNewReferences(ResourceSet outsideResourceSet, Map<EObject, Collection<Setting>> referenceToArtElements, Map<String, String> linkMapping, Map<String, EObject> localBindingForUMLObjects) {
		// NA
	}

	@Override
	public void setParameterType(EObject eObject, String typeName) {
		if (eObject instanceof Parameter) {
			// An unknown type name, or an object that is not a Parameter, leaves the object
			// unchanged.
			Type paramType = primitiveTypesMap.get(typeName);
			if (paramType != null) {
				((Parameter) eObject).setType(paramType);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hcl.art.integration.core.interfaces.IConversionHelper#getPlatformResourceConvertedPaths(java.util.Set)
	 */
	@Override
	public Set<URI> getPlatformResourceConvertedPaths(Set<URI> uris) {
		return uris;
	}
}
