// Stand-in for org.eclipse.gmf.runtime.notation.FontStyle (GMF notation model).
package org.eclipse.gmf.runtime.notation;

/**
 * Reads each value by feature name through reflective eGet, where GMF's generated FontStyle
 * declares plain typed getters.
 */
public interface FontStyle extends Style {

	default String getFontName() {
		return (String) eGet(eClass().getEStructuralFeature("fontName")); //$NON-NLS-1$
	}

	default int getFontHeight() {
		return (Integer) eGet(eClass().getEStructuralFeature("fontHeight")); //$NON-NLS-1$
	}

	default boolean isBold() {
		return (Boolean) eGet(eClass().getEStructuralFeature("bold")); //$NON-NLS-1$
	}

	default boolean isItalic() {
		return (Boolean) eGet(eClass().getEStructuralFeature("italic")); //$NON-NLS-1$
	}
}
