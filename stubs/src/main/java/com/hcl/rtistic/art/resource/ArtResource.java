// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: the resource of an .art
// file.

package com.hcl.rtistic.art.resource;

import com.hcl.rtistic.art.artlang.Package;
import com.hcl.rtistic.art.linking.ArtLinker;
import com.hcl.rtistic.art.parser.ArtParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.impl.ListBasedDiagnosticConsumer;
import org.eclipse.xtext.validation.EObjectDiagnosticImpl;

/**
 * Loads Art text with {@link ArtParser}: the contents are one {@link Package} holding the file's protocols, capsules
 * and classes; a syntax error becomes an error of the resource with its file, line and column. Cross-references are
 * resolved on access by the {@link ArtLinker}.
 */
public class ArtResource extends XtextResource {

	/** The lazy links being resolved, to stop on cyclic definitions. */
	private final Set<String> resolving = new HashSet<>();

	@Override
	protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
		setEncodingFromOptions(options);
		ArtParser parser = new ArtParser(new String(inputStream.readAllBytes(), getEncoding()));
		Package root = parser.parse();
		getContents().add(root);
		if (parser.getError() != null) {
			getErrors().add(new SyntaxError(parser.getError(), getURI().toString()));
		}
		ListBasedDiagnosticConsumer consumer = new ListBasedDiagnosticConsumer();
		getLinker().linkModel(root, consumer);
		getErrors().addAll(consumer.getResult(Severity.ERROR));
	}

	@Override
	public EObject getEObject(String uriFragment) {
		if (!uriFragment.startsWith(ArtLinker.LINK)) {
			return super.getEObject(uriFragment);
		}
		if (!resolving.add(uriFragment)) {
			return null;
		}
		try {
			EObject target = ((ArtLinker) getLinker()).resolve(this, uriFragment);
			updateLinkingError(uriFragment, target == null);
			return target;
		} finally {
			resolving.remove(uriFragment);
		}
	}

	/** As in Xtext, a name that names no element is an error of the resource until it is resolved. */
	private void updateLinkingError(String link, boolean unresolved) {
		String[] parts = link.split("\\|", 4);
		EObject source = super.getEObject(parts[1]);
		if (source == null) {
			return;
		}
		EReference reference = (EReference) source.eClass().getEStructuralFeature(parts[2]);
		String message = "Couldn't resolve reference to " + reference.getEReferenceType().getName() + " '" + parts[3] + "'.";
		getErrors().removeIf(error -> error instanceof EObjectDiagnosticImpl
				&& ((EObjectDiagnosticImpl) error).getProblematicObject() == source && message.equals(error.getMessage()));
		if (unresolved) {
			getErrors().add(new EObjectDiagnosticImpl(Severity.ERROR,
					org.eclipse.xtext.diagnostics.Diagnostic.LINKING_DIAGNOSTIC, message, source, reference, -1, null));
		}
	}

	/** A syntax error of Art text. */
	public static class SyntaxError implements Resource.Diagnostic {

		private final ArtParser.SyntaxError error;
		private final String location;

		SyntaxError(ArtParser.SyntaxError error, String location) {
			this.error = error;
			this.location = location;
		}

		@Override
		public String getMessage() {
			return error.getMessage();
		}

		@Override
		public String getLocation() {
			return location;
		}

		@Override
		public int getLine() {
			return error.line;
		}

		@Override
		public int getColumn() {
			return error.column;
		}

		@Override
		public String toString() {
			return location + ":" + getLine() + ":" + getColumn() + ": " + getMessage();
		}
	}
}
