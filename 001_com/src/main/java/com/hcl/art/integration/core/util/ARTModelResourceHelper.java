/*
 * Sets up one shared Xtext/EMF context for ART models, created on first use. Construction runs
 * initialize, which builds an injector and takes its ResourceSet. It attaches a cross-reference
 * adapter to that set and points the global scope provider at the set's resources. It also pulls
 * the XtextResource provider out of the resource factory by reflection. Reflection failures are
 * logged, not thrown, so getters may then return null.
 */
package com.hcl.art.integration.core.util;

import com.google.inject.Injector;
import com.google.inject.Provider;
import com.hcl.art.integration.core.Activator;
import com.hcl.rtistic.art.AllRTGlobalScopeProvider;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.AllRTStandaloneSetup;
import com.hcl.rtistic.art.ISourceLocationProvider;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.xtext.resource.IResourceFactory;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceFactory;

public class ARTModelResourceHelper {

	private ResourceSet resourceSet;
	private Provider<XtextResource> serviceProvider;

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	/**
	 * Reflection failures are logged here, so the instance still exists but serviceProvider can
	 * stay null.
	 */
	private ARTModelResourceHelper() {
		// Private constructor for singleton pattern
		try {
			initialize();
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			// Log the exception
			InternalPlatform.getDefault().getLog(Activator.getContext().getBundle())
					.log(new Status(IStatus.ERROR, "com.hcl.art.integration.core", e.getMessage(), e));
		}
	}

	/**
	 * The instance is built when ResourceHelperCreator is first initialized, which happens on the
	 * first call here.
	 */
	public static ARTModelResourceHelper getInstance() {
		return ResourceHelperCreator.INSTANCE;
	}

	private final class ResourceHelperCreator {
		public static ARTModelResourceHelper INSTANCE = new ARTModelResourceHelper();
	}

	public void initialize() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		Injector injector = new AllRTStandaloneSetup().createInjectorAndDoEMFRegistration();
		this.resourceSet = injector.getInstance(ResourceSet.class);

		ECrossReferenceAdapter eCrossReferenceAdapter = AllRTModelUtils._ResourceSet.findECrossReferenceAdapter(this.resourceSet);
		// Adds an adapter only when none is found, so the set never carries two cross-reference
		// adapters.
		if (eCrossReferenceAdapter == null) {
			this.resourceSet.eAdapters().add(new ECrossReferenceAdapter());
		}

		ISourceLocationProvider sourceLocationProvider = new ISourceLocationProvider() {
			@Override
			public List<URI> getSourceLocations(URI uri) {
				// Ignores the given uri and lists the URIs of every resource in the set at call
				// time; the list is empty if none are loaded.
				return ARTModelResourceHelper.this.resourceSet.getResources().stream().map(res -> res.getURI()).collect(Collectors.toList());
			}

			@Override
			public boolean isAvailableInContext_ActiveTC() {
				return false;
			}

			@Override
			public boolean hasActiveTC(Path iResource) {
				return false;
			}
		};
		// The setter is static, so global scoping resolves against this helper's resource set.
		AllRTGlobalScopeProvider.setSourceLocationProvider(sourceLocationProvider);

		IResourceFactory resourceFactory = injector.getInstance(IResourceFactory.class);
		// With any other factory type, serviceProvider stays null.
		if (resourceFactory instanceof XtextResourceFactory) {
			// The resource provider is only reachable through the factory's private field
			Field providerField = resourceFactory.getClass().getDeclaredField("provider");
			providerField.setAccessible(true);
			this.serviceProvider = (Provider<XtextResource>) providerField.get(resourceFactory);
		}
	}

	/**
	 * Replaces any factory already mapped to the "art" extension in the global registry.
	 */
	public void registerResourceFactory(IResourceFactory artResourceFactory) {
		// register for artlang
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("art", artResourceFactory);
	}

	/**
	 * @return the serviceProvider
	 */
	public Provider<XtextResource> getServiceProvider() {
		return this.serviceProvider;
	}

}
