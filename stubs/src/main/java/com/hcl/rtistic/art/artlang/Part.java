// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface Part extends NamedElement, RedefinableElement {

	default Capsule getType() { return Reflective.get(this, "type"); }
	default void setType(Capsule value) { Reflective.set(this, "type", value); }
	default Part getBasePart() { return Reflective.get(this, "basePart"); }
	default void setBasePart(Part value) { Reflective.set(this, "basePart", value); }
	default int getLower() { return Reflective.get(this, "lower"); }
	default void setLower(int value) { Reflective.set(this, "lower", value); }
	default int getUpper() { return Reflective.get(this, "upper"); }
	default void setUpper(int value) { Reflective.set(this, "upper", value); }
	default String getCodeMultiplicity() { return Reflective.get(this, "codeMultiplicity"); }
	default void setCodeMultiplicity(String value) { Reflective.set(this, "codeMultiplicity", value); }
	default EList<CodeSnippet> getCodeSnippet() { return Reflective.get(this, "codeSnippet"); }
	@Override
	default RedefinableElement getRedefinedElement() {
		return getBasePart();
	}
}
