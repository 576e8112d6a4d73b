package com.ibm.xtools.modelcompiler.core.cache;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Cache of the language property set stereotype applications per model element.
 */
public interface IPropertiesCache {

	/**
	 * Target language of a property set.
	 */
	public enum Lang {CPP, C};

	/**
	 * Returns the applications of the given property set group (e.g. "General", "TargetRTS") to the element.
	 */
	public List<DynamicEObjectImpl> getStereotypeApplications(Lang lang, EObject eObject, String group);

	/**
	 * update and remove keep one element's cached entries current. rebuild recomputes the whole
	 * cache.
	 */
	public void update(EObject eObject);

	public void remove(EObject eObject);

	public void rebuild();
}
