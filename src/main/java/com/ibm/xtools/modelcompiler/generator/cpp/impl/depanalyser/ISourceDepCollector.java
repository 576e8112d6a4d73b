/*
 * Receives the dependencies found while generating C++ sources and answers queries about them:
 * links between model objects, each an include or a forward declaration, and file dependencies
 * keyed by model URI.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.depanalyser;

import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.models.cpp.util.Locations;

import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public interface ISourceDepCollector {
	void addDependency(EObject from, EObject to, Locations locations);

	void addForward(EObject from, EObject to, Locations locations);
	
	void addTCDependency(URI uri, String filename, Locations locations);

	Set<SourceDependency> getDependencies(EObject obj);

	Set<TCDependency> getDependencies(Node node);
	
}
