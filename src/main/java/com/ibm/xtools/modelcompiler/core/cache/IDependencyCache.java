package com.ibm.xtools.modelcompiler.core.cache;

import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Dependency;

/**
 * Cache of the dependencies whose client is a given model element.
 */
public interface IDependencyCache {

	public void add(Dependency dependency);

	/**
	 * Dependencies whose client is the given object.
	 */
	public Set<Dependency> getDependencies(EObject eObject);
}
