// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface Class extends PackagedElement {

	default boolean isAbstract() { return Reflective.get(this, "abstract"); }
	default void setAbstract(boolean value) { Reflective.set(this, "abstract", value); }
	default EList<Class> getBase() { return Reflective.get(this, "base"); }
	default EList<String> getBaseCode() { return Reflective.get(this, "baseCode"); }
	default EList<CodeSnippet> getCodeSnippet() { return Reflective.get(this, "codeSnippet"); }
	default EList<TriggerOperations> getTriggerOperations() { return Reflective.get(this, "triggerOperations"); }
	default TopStateMachine getStateMachine() { return Reflective.get(this, "stateMachine"); }
	default void setStateMachine(TopStateMachine value) { Reflective.set(this, "stateMachine", value); }
}
