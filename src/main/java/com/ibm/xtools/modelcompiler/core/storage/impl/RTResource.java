package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLLoad;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.internal.resource.UMLLoadImpl;
import org.eclipse.uml2.uml.internal.resource.UMLResourceImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A UML resource for .emx models and .efx fragments. It is parsed by {@link RTHandler}
 * and creates {@link RTPortImpl}s and {@link RTPropertyImpl}s for ports and properties.
 * Once loaded, its property set applications are added to the loader's properties cache.
 */
public class RTResource extends UMLResourceImpl {

	final IRTModelLoader loader;
	boolean hasFragments;

	public RTResource(URI uri, IRTModelLoader loader) {
		super(uri);
		this.loader = loader;
	}

	/**
	 * Marks the resource as owner of fragments (it holds the fragments annotation).
	 */
	public void internalSetHasFragments(boolean hasFragments) {
		this.hasFragments = hasFragments;
	}

	public boolean hasFragments() {
		return hasFragments;
	}

	@Override
	protected XMLHelper createXMLHelper() {
		// Ports and properties are created as RTPortImpl and RTPropertyImpl, so the compiler
		// always gets the RT subclasses from this resource. Every other type falls back to the
		// factory.
		return new XMIHelperImpl(this) {
			@Override
			public EObject createObject(EFactory eFactory, EClassifier type) {
				if (type == UMLPackage.Literals.PORT) {
					return new RTPortImpl();
				}
				if (type == UMLPackage.Literals.PROPERTY) {
					return new RTPropertyImpl();
				}
				return super.createObject(eFactory, type);
			}
		};
	}

	@Override
	protected XMLLoad createXMLLoad() {
		return new UMLLoadImpl(createXMLHelper()) {
			@Override
			protected DefaultHandler makeDefaultHandler() {
				// The handler gets the loader so it can reach the loader while parsing.
				return new RTHandler(loader, resource, helper, options);
			}
		};
	}

	@Override
	public void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
		// The cache update sits in finally, so contents read before a parse failure are still
		// registered. The exception still propagates.
		try {
			super.doLoad(inputStream, options);
		}
		finally {
			getContents().forEach(loader.getPropertiesCache()::update);
		}
	}

	@Override
	protected void doUnload() {
		// The flag is cleared before unloading, so a reloaded resource does not own fragments
		// until internalSetHasFragments is called again.
		hasFragments = false;
		super.doUnload();
	}
}
