// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface Protocol extends PackagedElement {

	default Protocol getBase() { return Reflective.get(this, "base"); }
	default void setBase(Protocol value) { Reflective.set(this, "base", value); }
	default EList<CodeSnippet> getCodeSnippet() { return Reflective.get(this, "codeSnippet"); }
	default EList<ProtocolEvents> getProtocolEvents() { return Reflective.get(this, "protocolEvents"); }
}
