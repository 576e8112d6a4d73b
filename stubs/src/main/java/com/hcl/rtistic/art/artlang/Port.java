// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface Port extends NamedElement, RedefinableElement {

	default boolean isConjugated() { return Reflective.get(this, "conjugated"); }
	default void setConjugated(boolean value) { Reflective.set(this, "conjugated", value); }
	default Protocol getType() { return Reflective.get(this, "type"); }
	default void setType(Protocol value) { Reflective.set(this, "type", value); }
	default Port getBasePort() { return Reflective.get(this, "basePort"); }
	default void setBasePort(Port value) { Reflective.set(this, "basePort", value); }
	default String getCodeMultiplicity() { return Reflective.get(this, "codeMultiplicity"); }
	default void setCodeMultiplicity(String value) { Reflective.set(this, "codeMultiplicity", value); }
	default int getUpper() { return Reflective.get(this, "upper"); }
	default void setUpper(int value) { Reflective.set(this, "upper", value); }
	@Override
	default RedefinableElement getRedefinedElement() {
		return getBasePort();
	}
	/** The code multiplicity if given, else the upper bound. */
	default String getMultiplicityString() {
		String code = getCodeMultiplicity();
		return code != null && !code.isBlank() ? code : String.valueOf(getUpper());
	}
	default boolean isService() {
		return modifier() != null && modifier().isService();
	}
	default boolean isBehavior() {
		return modifier() != null && modifier().isBehavior();
	}
	default boolean isNotify() {
		return modifier() != null && modifier().isNotify();
	}
	default boolean isPublish() {
		return modifier() != null && modifier().isPublish();
	}
	default boolean isWired() {
		return modifier() == null || !modifier().isUnwired();
	}
	private PortModifier modifier() {
		return eContainer() instanceof Ports ? ((Ports) eContainer()).getModifier() : null;
	}
}
