package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.common.util.CacheAdapter;

public class EMFCoreUtil {

	/**
	 * @return the objects that reference the given object through the given reference
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EObject> Collection<T> getReferencers(EObject eObject, EReference feature) {
		// The cast is unchecked: the caller must pick a T that every object referring through this
		// feature has.
		return (Collection<T>) getReferencers(eObject, Collections.singleton(feature));
	}

	/**
	 * @return the objects that reference the given object through one of the given features
	 */
	public static Collection<? extends EObject> getReferencers(EObject eObject,
			Collection<? extends EStructuralFeature> features) {
		// A linked set keeps the inverse reference order and lists an object once, even when it
		// refers through several of the features.
		Set<EObject> referencers = new LinkedHashSet<EObject>();
		for (EStructuralFeature.Setting setting : CacheAdapter.getInstance().getInverseReferences(eObject)) {
			if (features.contains(setting.getEStructuralFeature())) {
				referencers.add(setting.getEObject());
			}
		}
		return referencers;
	}
}
