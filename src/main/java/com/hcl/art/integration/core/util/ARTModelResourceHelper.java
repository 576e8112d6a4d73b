package com.hcl.art.integration.core.util;

import com.google.inject.Injector;
import com.google.inject.Provider;
import com.hcl.rtistic.art.AllRTGlobalScopeProvider;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.AllRTStandaloneSetup;
import com.hcl.rtistic.art.ISourceLocationProvider;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;
import org.eclipse.xtext.resource.IResourceFactory;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceFactory;

/**
 * Contains APIs to load ART model using defined resouce set, creating & registering resource factory with URI,
 * getting resource service provider etc
 * 
 *
 */
public class ARTModelResourceHelper {

	private ResourceSet resourceSet;

	private Provider<XtextResource> serviceProvider;
	private IResourceFactory resourceFactory;

	/**
	 * Holder class: INSTANCE is built when this class is first initialized, which happens on the
	 * first getInstance call, and JVM class initialization runs it once.
	 */
	private final class ResourceHelperCreator {
		public static ARTModelResourceHelper INSTANCE = new ARTModelResourceHelper();
	}

	/**
	 * Returns the resource set, which is used to load the ART model.
	 * 
	 * @return ResourceSet, which is used to load the ART model.
	 */
	public ResourceSet getResourceSet() {
		return this.resourceSet;
	}

	/**
	 * To create the object as singleton.
	 */
	private ARTModelResourceHelper() {
		try {
			// A reflection failure is only logged, which leaves serviceProvider null; resourceSet
			// and resourceFactory are already set by then.
			initialize();
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
			// Log it with a status
			ARTModelUtil.logException(e);
		}
	}

	/**
	 * Returns created singleton ARTModelResourceHelper object.
	 * 
	 * @return ART model resource helper class's singleton instance.
	 */
	public static ARTModelResourceHelper getInstance() {
		return ResourceHelperCreator.INSTANCE;
	}

	/**
	 * Creates the AllRT injector, sets up the resource set and source location provider, and reads the resource
	 * service provider from the resource factory.
	 *
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public void initialize() throws NoSuchFieldException, SecurityException, IllegalArgumentException,
			IllegalAccessException {

		final Injector injector = new AllRTStandaloneSetup().createInjectorAndDoEMFRegistration();

		resourceSet = injector.getInstance(ResourceSet.class);
		// Attach a cross-reference adapter only when the set has none yet, so no second one is
		// added.
		ECrossReferenceAdapter eCrossReferenceAdapter = AllRTModelUtils._ResourceSet.findECrossReferenceAdapter(resourceSet);
		if (eCrossReferenceAdapter == null) {
			resourceSet.eAdapters().add(new ECrossReferenceAdapter());
		}

		ISourceLocationProvider sourceLocationProvider = new ISourceLocationProvider() {

			@Override
			public List<URI> getSourceLocations(URI resourceUri) {
				// Ignores resourceUri and lists every resource loaded in the set at call time.
				return resourceSet.getResources().stream().map(res -> res.getURI()).collect(Collectors.toList());
			}

			@Override
			public boolean isAvailableInContext_ActiveTC() {
				// This standalone setup has no active TC, so the TC queries here all answer false
				// or null.
				return false;
			}

			@Override
			public boolean hasActiveTC(Path createPath) {
				return false;
			}

			@Override
			public Path getWorkspaceFolderOrActiveTC(Resource resource) {
				return null;
			}

			@Override
			public Resource getResource(URI resUri) {
				// Loads the resource on demand when it is not in the set yet.
				return resourceSet.getResource(resUri, true);
			}

			@Override
			public boolean isActiveOrBuiltTC(Path tcPath) {
				return false;
			}
		};

		// Static setting: each initialize call replaces the provider for all users of
		// AllRTGlobalScopeProvider.
		AllRTGlobalScopeProvider.setSourceLocationProvider(sourceLocationProvider);
		resourceFactory = injector.getInstance(IResourceFactory.class);

		// For any other factory type serviceProvider stays null.
		if (resourceFactory instanceof XtextResourceFactory) {
			// the provider field is not exposed, so it is read by reflection
			Field f = resourceFactory.getClass().getDeclaredField("provider");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			Provider<XtextResource> provider = (Provider<XtextResource>) f.get(resourceFactory);
			serviceProvider = provider;
		}
	}

	public void registerResourceFactory(IResourceFactory artResourceFactory) {
		// Global EMF registry: replaces any factory already registered for the ART extension.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put(ARTModelConstants.ART,
				artResourceFactory);

	}

	public Provider<XtextResource> getServiceProvider() {
		return serviceProvider;
	}

	public IResourceFactory getResourceFactory() {
		return resourceFactory;
	}
}
