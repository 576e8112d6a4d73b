// Stand-in for com.ibm.xtools.uml.core.internal.util.UMLElementUtil (IBM RSA UML core): the elements an element
// extends, nearest first: the general classifiers of a classifier, the redefined elements of another
// redefinable element.
package com.ibm.xtools.uml.core.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.RedefinableElement;

public class UMLElementUtil {

	public static Collection<? extends EObject> getExtendedElements(EObject element) {
		List<EObject> extended = new ArrayList<>();
		for (EObject next = extendedBy(element); next != null && !extended.contains(next); next = extendedBy(next)) {
			extended.add(next);
		}
		return extended;
	}

	private static EObject extendedBy(EObject element) {
		if (element instanceof Classifier) {
			List<Classifier> generals = ((Classifier) element).getGenerals();
			return generals.isEmpty() ? null : generals.get(0);
		}
		if (element instanceof RedefinableElement) {
			List<RedefinableElement> redefined = ((RedefinableElement) element).getRedefinedElements();
			return redefined.isEmpty() ? null : redefined.get(0);
		}
		return null;
	}
}
