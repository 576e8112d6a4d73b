// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: the Guice module of the
// Art language for use outside the IDE.

package com.hcl.rtistic.art;

import com.google.inject.Binder;
import com.google.inject.name.Names;
import com.hcl.rtistic.art.linking.ArtLinker;
import com.hcl.rtistic.art.resource.ArtResource;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xtext.Constants;
import org.eclipse.xtext.linking.ILinker;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.naming.SimpleNameProvider;
import org.eclipse.xtext.parser.IEncodingProvider;
import org.eclipse.xtext.resource.DefaultFragmentProvider;
import org.eclipse.xtext.resource.IFragmentProvider;
import org.eclipse.xtext.resource.IResourceFactory;
import org.eclipse.xtext.resource.SaveOptions;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceFactory;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.serializer.ISerializer;
import org.eclipse.xtext.service.AbstractGenericModule;
import org.eclipse.xtext.util.ReplaceRegion;
import org.eclipse.xtext.validation.IConcreteSyntaxValidator;

/**
 * Binds the Art resource (parser and linker) into Xtext's resource machinery. Art text is read only: the Art
 * exporter writes it itself.
 */
public class AllRTCmdLineModule extends AbstractGenericModule {

	public Class<? extends XtextResource> bindXtextResource() {
		return ArtResource.class;
	}

	public Class<? extends IResourceFactory> bindIResourceFactory() {
		return XtextResourceFactory.class;
	}

	public Class<? extends ResourceSet> bindResourceSet() {
		return XtextResourceSet.class;
	}

	public Class<? extends ILinker> bindILinker() {
		return ArtLinker.class;
	}

	public Class<? extends IFragmentProvider> bindIFragmentProvider() {
		return DefaultFragmentProvider.class;
	}

	public Class<? extends IQualifiedNameProvider> bindIQualifiedNameProvider() {
		return SimpleNameProvider.class;
	}

	public Class<? extends ISerializer> bindISerializer() {
		return ReadOnlySerializer.class;
	}

	public Class<? extends IConcreteSyntaxValidator> bindIConcreteSyntaxValidator() {
		return ParsedSyntaxValidator.class;
	}

	public void configureArtLanguage(Binder binder) {
		binder.bind(String.class).annotatedWith(Names.named(Constants.LANGUAGE_NAME)).toInstance("com.hcl.rtistic.art.AllRT");
		binder.bind(String.class).annotatedWith(Names.named(Constants.FILE_EXTENSIONS)).toInstance("art");
		binder.bind(IEncodingProvider.class).toInstance(uri -> StandardCharsets.UTF_8.name());
	}

	/** Art text is written by the Art exporter, not serialized from the model. */
	public static class ReadOnlySerializer implements ISerializer {

		@Override
		public String serialize(EObject obj) {
			throw new UnsupportedOperationException("Art models are read only");
		}

		@Override
		public String serialize(EObject obj, SaveOptions options) {
			return serialize(obj);
		}

		@Override
		public void serialize(EObject obj, Writer writer, SaveOptions options) {
			serialize(obj);
		}

		@Override
		public ReplaceRegion serializeReplacement(EObject obj, SaveOptions options) {
			throw new UnsupportedOperationException("Art models are read only");
		}
	}

	/** A model read from Art text has the concrete syntax of that text. */
	public static class ParsedSyntaxValidator implements IConcreteSyntaxValidator {

		@Override
		public boolean validateObject(EObject obj, IDiagnosticAcceptor acceptor, Map<Object, Object> context) {
			return true;
		}

		@Override
		public boolean validateRecursive(EObject obj, IDiagnosticAcceptor acceptor, Map<Object, Object> context) {
			return true;
		}
	}
}
