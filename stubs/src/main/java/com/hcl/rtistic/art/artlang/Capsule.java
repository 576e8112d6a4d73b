// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface Capsule extends PackagedElement {

	default boolean isAbstract() { return Reflective.get(this, "abstract"); }
	default void setAbstract(boolean value) { Reflective.set(this, "abstract", value); }
	default Capsule getBase() { return Reflective.get(this, "base"); }
	default void setBase(Capsule value) { Reflective.set(this, "base", value); }
	default EList<String> getBaseCode() { return Reflective.get(this, "baseCode"); }
	default EList<CodeSnippet> getCodeSnippet() { return Reflective.get(this, "codeSnippet"); }
	default EList<Ports> getPorts() { return Reflective.get(this, "ports"); }
	default EList<Parts> getParts() { return Reflective.get(this, "parts"); }
	default EList<Connector> getConnectors() { return Reflective.get(this, "connectors"); }
	default TopStateMachine getStateMachine() { return Reflective.get(this, "stateMachine"); }
	default void setStateMachine(TopStateMachine value) { Reflective.set(this, "stateMachine", value); }
}
