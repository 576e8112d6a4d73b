/*
 * Static helpers for locating the package hierarchy of a UML element and for loading the defaults
 * model that root packages inherit property values from. The defaults model URI comes from a
 * root-package comment tagged with a keyword, or else from the loader's environment. It is
 * decoded, resolved to an existing local file, and loaded into the loader's resource set. Each
 * step reports problems to the loader's message list and returns null on failure, so callers treat
 * null as "no defaults model".
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.common.IModelLoader;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;

public class PropertiesUtils {

	public static final String DEFAULT_MODEL_URI_KEYWORD = "defaultModelURI";

	public static org.eclipse.uml2.uml.Package getDefaultModel(org.eclipse.uml2.uml.Package rootPackage, IModelLoader loader) {

		if (rootPackage == null) {
			return null;
		}

		// A URI in the model itself takes precedence over the environment setting.
		String defaultModel = getDefaultModelURIString(rootPackage);
		if (defaultModel == null) {
			//fall back to the environment setting
			defaultModel = loader.getEnv().getPropertySetsDefaultsModelURI();
		}
		if (defaultModel == null) {
			return null;
		}

		URI defaultModelURI = null;
		try {
			// If decoding or parsing throws, the error is logged and the URI stays null. The next
			// call then returns null for it, so the method ends with null without trying to load
			// anything.
			defaultModelURI = URI.createURI(URI.decode(defaultModel));
		} catch (IllegalArgumentException iae) {
			loader.getMessageList().formatError("Property Sets defaults model URI is not valid: %s", defaultModel); //$NON-NLS-1$
		}

		defaultModelURI = PropertiesUtils.resolveDefaultsToFileURI(defaultModelURI, loader.getPlatformURIResolver(),
				loader.getMessageList());

		if (defaultModelURI == null) {
			return null;
		}

		Resource resource = null;
		try {
			// Loading failures of any kind are downgraded to a warning. The method then returns
			// null, so built-in defaults apply.
			resource = loader.getResourceSet().getResource(defaultModelURI, true);
		} catch (Exception e) {
			loader.getMessageList().formatWarning(
					"Failed to load '%s' containing custom property sets defaults, pre-defined defaults will be used instead", //$NON-NLS-1$
					defaultModelURI.toFileString());
		}

		if (resource != null) {

			// Only the first root object is considered, and it must be a UML Package, otherwise
			// the result is null.
			EObject root = getFirstRoot(resource);
			if (root instanceof org.eclipse.uml2.uml.Package) {
				return (org.eclipse.uml2.uml.Package) root;
			}
		}

		return null;
	}

	public static Object getPropertyValueFromModel(final org.eclipse.uml2.uml.Package model,
			final Stereotype stereotype, final String property) {

		if (model == null) {
			return null;
		}

		final EObject application = model.getStereotypeApplication(stereotype);
		if (application == null) {
			return null;
		}

		final EStructuralFeature feature = application.eClass().getEStructuralFeature(property);
		if (feature == null) {
			return null;
		}

		// An unset feature yields null, not the feature's default value, so callers can tell an
		// explicit value from an absent one.
		if (!application.eIsSet(feature)) {
			return null;
		}

		return application.eGet(feature);
	}

	public static org.eclipse.uml2.uml.Package getRootPackage(EObject element) {

		org.eclipse.uml2.uml.Package result = null;
		// A proxy element is rejected before any container walk.
		if(element == null || element.eIsProxy()) {
			return result;
		}

		// The loop keeps overwriting the result while climbing, so it ends with the outermost
		// package. If the element is itself a package with no container, the result is that
		// element.
		while (element != null) {
			if (UMLPackage.Literals.PACKAGE.isInstance(element)) {
				result = (org.eclipse.uml2.uml.Package) element;
			}
			element = element.eContainer();
		}
		return result;
	}

	public static boolean isRootPackage(EObject element) {
		// Root means a package that is not a proxy and has no container. A nested package or a
		// package inside another object gives false.
		return RTUtils.isPackage(element) && !element.eIsProxy() && element.eContainer() == null ? true :  false;
	}

	public static String getDefaultModelURIString(org.eclipse.uml2.uml.Package rootPackage) {

		Comment locationComment = null;

		// The first owned comment carrying the keyword wins, and its body is returned as the URI
		// text. Comments on nested packages are not searched.
		for (Comment comment : rootPackage.getOwnedComments()) {
			if (comment.hasKeyword(DEFAULT_MODEL_URI_KEYWORD)) {
				locationComment = comment;
				break;
			}
		}

		if (locationComment == null) {
			return null;
		}

		return locationComment.getBody();
	}

	public static EObject getFirstRoot(Resource resource) {

		// A resource that is not loaded, or that has no contents, gives null.
		if (resource.isLoaded()) {
			List<EObject> contents = resource.getContents();
			if (!contents.isEmpty()) {
				return contents.get(0);
			}
		}
		return null;
	}

	public static org.eclipse.uml2.uml.Package getModel(EObject context) {

		if (context == null) {
			return null;
		}

		// The search starts at the container, so a root package passed in as context is not
		// returned. Its result is null, unlike getRootPackage.
		EObject parent = context.eContainer();

		while (parent != null) {
			// The first package with no container is returned. An element inside a model that is
			// owned by a non-package object gives null.
			if (parent instanceof org.eclipse.uml2.uml.Package && parent.eContainer() == null) {
				return (org.eclipse.uml2.uml.Package) parent;
			}
			parent = parent.eContainer();
		}

		return null;
	}

	public static URI resolveDefaultsToFileURI(URI defaults, IPlatformURIResolver resolver, MessageList messages) {

		if (defaults == null) {
			return null;
		}

		Path defaultsPath = null;

		// A platform resource URI is mapped to a filesystem path through the resolver, and a plain
		// file URI is used directly. Any other scheme leaves the path null, so the result is null.
		if (defaults.isPlatformResource()) {

			defaultsPath = resolver.resolveAsPath(defaults);

			if (defaultsPath == null) {
				resolver.reportResolverError(defaults, messages, null);
			}
		} else if (defaults.isFile()) {

			defaultsPath = Paths.get(defaults.toFileString());
		}

		if (defaultsPath == null) {
			return null;
		}

		// A path that does not exist produces a warning and null instead of a URI that would fail
		// on load.
		if (!Files.exists(defaultsPath)) {
			messages.formatWarning(
					"File '%s' with custom property sets defaults does not exist, pre-defined defaults will be used instead", //$NON-NLS-1$
					defaultsPath.toString());
			return null;
		}

		return URI.createFileURI(defaultsPath.toString());
	}

}
