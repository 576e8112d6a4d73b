// Stand-in for org.eclipse.gmf.runtime.notation.View (GMF notation model): a diagram element showing a model element.
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * GMF's View also has setters, such as setVisible; this one only reads.
 */
@SuppressWarnings("unchecked")
public interface View extends EObject {

	/** @return the element of the view, or if it is not set, that of the view's container */
	default EObject getElement() {
		EStructuralFeature element = eClass().getEStructuralFeature("element"); //$NON-NLS-1$
		if (!eIsSet(element) && eContainer() instanceof View) {
			return ((View) eContainer()).getElement();
		}
		return (EObject) eGet(element);
	}

	default boolean isVisible() {
		return (Boolean) eGet(eClass().getEStructuralFeature("visible")); //$NON-NLS-1$
	}

	default String getType() {
		return (String) eGet(eClass().getEStructuralFeature("type")); //$NON-NLS-1$
	}

	default EList<View> getChildren() {
		return (EList<View>) eGet(eClass().getEStructuralFeature("children")); //$NON-NLS-1$
	}

	default EList<Style> getStyles() {
		return (EList<Style>) eGet(eClass().getEStructuralFeature("styles")); //$NON-NLS-1$
	}

	default EList<Edge> getSourceEdges() {
		return (EList<Edge>) eGet(eClass().getEStructuralFeature("sourceEdges")); //$NON-NLS-1$
	}

	default EList<Edge> getTargetEdges() {
		return (EList<Edge>) eGet(eClass().getEStructuralFeature("targetEdges")); //$NON-NLS-1$
	}

	/**
	 * @return this view if it is itself a style of the given class (a Shape is a FontStyle), else its first
	 *         style of that class, or null
	 */
	default Style getStyle(EClass eClass) {
		if (eClass.isSuperTypeOf(eClass())) {
			return (Style) this;
		}
		for (Style style : getStyles()) {
			if (eClass.isInstance(style)) {
				return style;
			}
		}
		return null;
	}
}
