/*
 * Xtext cross-reference serializer that writes just the name of Art targets that ArtExportUtil
 * reports as proxy references, and leaves every other target to the standard serializer.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.artlang.NamedElement;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.xtext.CrossReference;
import org.eclipse.xtext.nodemodel.INode;
import org.eclipse.xtext.serializer.diagnostic.ISerializationDiagnostic;
import org.eclipse.xtext.serializer.tokens.CrossReferenceSerializer;

public class AllRTCustomCrossReferenceSerializer extends CrossReferenceSerializer {

	@Override
	public String serializeCrossRef(EObject semanticObject, CrossReference crossref, EObject target, INode node, ISerializationDiagnostic.Acceptor errors) {
		// A null target, or a proxy that is not a named Art element, falls through to the default
		// serialization.
		if (target != null && ArtExportUtil.isProxyReference(target) && target instanceof NamedElement) {
			NamedElement elementToRef = (NamedElement) target;
			return elementToRef.getName();
		}
		return super.serializeCrossRef(semanticObject, crossref, target, node, errors);
	}
}
