package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

import org.eclipse.uml2.uml.Class;

/**
 * Uml-RT capsule interface analyzer: ports and roles along the capsule hierarchy.
 */
public class InterfaceAnalyzer extends CapsuleAnalyzer {

	public InterfaceAnalyzer(Class capsule, CPPGenerator model) {
		super(capsule, model);

		// Walks the hierarchy from its last element down to index 0.
		for (int i = hierarchy.length; i-- > 0;)
			analyzeStructure(hierarchy[i]);

		// Contexts are set only after the whole hierarchy is analyzed, so ports and roles owned by
		// another class are marked inherited.
		ElementData.setContext(capsule, ports.values());
		ElementData.setContext(capsule, roles.values());
	}
}
