// Stand-in for com.ibm.xtools.uml.msl.internal.operations.NamespaceOperations (IBM RSA UML modeling layer): RSA
// keeps the diagrams of a namespace in its "uml2.diagrams" annotation.
package com.ibm.xtools.uml.msl.internal.operations;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.uml2.uml.Namespace;

public class NamespaceOperations {

	private static final String DIAGRAMS_ANNOTATION = "uml2.diagrams"; //$NON-NLS-1$

	/**
	 * @param deep ignored (every caller here passes false): only the namespace's own diagrams are returned
	 */
	public static List<Diagram> getOwnedDiagrams(Namespace namespace, boolean deep) {
		List<Diagram> diagrams = new ArrayList<>();
		EAnnotation annotation = namespace.getEAnnotation(DIAGRAMS_ANNOTATION);
		if (annotation != null) {
			for (EObject content : annotation.getContents()) {
				if (content instanceof Diagram) {
					diagrams.add((Diagram) content);
				}
			}
		}
		return diagrams;
	}
}
