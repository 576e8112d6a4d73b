// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: sets up the Art language
// outside the IDE.

package com.hcl.rtistic.art;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hcl.rtistic.art.artlang.ArtlangPackage;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.ISetup;
import org.eclipse.xtext.resource.IResourceFactory;

public class AllRTStandaloneSetup implements ISetup {

	/**
	 * Creates the injector and registers the Art metamodel and the factory of .art resources globally.
	 */
	@Override
	public Injector createInjectorAndDoEMFRegistration() {
		Injector injector = createInjector();
		EPackage.Registry.INSTANCE.put(ArtlangPackage.eNS_URI, ArtlangPackage.eINSTANCE);
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("art",
				injector.getInstance(IResourceFactory.class));
		return injector;
	}

	public Injector createInjector() {
		return Guice.createInjector(new AllRTCmdLineModule());
	}
}
