/*
 * Indexes C and C++ property-set stereotype applications by the model element they are applied to,
 * so callers can fetch them per language and per "General" or "TargetRTS" group. update and remove
 * keep the index current one object at a time, while rebuild clears it and rescans every loaded
 * resource. Each base element maps to an array indexed by language ordinal whose slots are filled
 * lazily. The language of an object comes from the name of its EClass's package.
 */
package com.ibm.xtools.modelcompiler.core.cache.impl;

import com.ibm.xtools.modelcompiler.core.cache.IPropertiesCache;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Cache implementation. <p>
 * <li> WARNING: it supports C/C++ language specific properties only.
 * Extend for other languages if necessary. </p>
 */
public class PropertiesCache implements IPropertiesCache {
	protected static final String CPP_PROPERTY_SETS = "CppPropertySets";
	protected static final String C_PROPERTY_SETS = "CPropertySets";

	protected static class Entry {
		public final List<DynamicEObjectImpl> general = new ArrayList<>(); 
		public final List<DynamicEObjectImpl> targetRTS = new ArrayList<>();
		
		protected void add(DynamicEObjectImpl eObject) {
			String name = eObject.eClass().getName();
			// Classes whose names start with neither prefix are ignored here, and remove uses the
			// same test, so the two stay symmetric.
			if (name.startsWith("General"))
				general.add(eObject);
			else if (name.startsWith("TargetRTS"))
				targetRTS.add(eObject);
		}

		protected void remove(DynamicEObjectImpl eObject) {
			String name = eObject.eClass().getName();
			if (name.startsWith("General"))
				general.remove(eObject);
			else if (name.startsWith("TargetRTS"))
				targetRTS.remove(eObject);
		}

		protected List<DynamicEObjectImpl> get(String tag) {
			if ("General".equals(tag))
				return general;
			if ("TargetRTS".equals(tag))
				return targetRTS;
			// An unknown tag gives an empty list, never null.
			return Collections.emptyList();
		}
	}

	protected final Map<EObject, Entry[]> cache = new HashMap<>();
	protected final IRTModelLoader loader;

	public PropertiesCache(IRTModelLoader loader) {
		this.loader = loader;
	}


	@Override
	public List<DynamicEObjectImpl> getStereotypeApplications(Lang lang, EObject eObject, String type) {
		Entry[] arr = cache.get(eObject);
		// A null language or an element that was never indexed gives an empty list; otherwise the
		// caller gets a read-only view of the live list, so later updates show through it.
		if (lang != null && arr != null) {
			Entry e = arr[lang.ordinal()];
			return e != null ? Collections.unmodifiableList(e.get(type)) : Collections.emptyList();
		}
		return Collections.emptyList();
	}

	@Override
	public void update(EObject eObject) {
		if (!(eObject instanceof DynamicEObjectImpl))
			return;

		DynamicEObjectImpl prop = (DynamicEObjectImpl) eObject;
		Lang lang = getRTLang(prop);
		if (lang != null) {
			EObject base = UMLUtil.getBaseElement(prop);
			if (base != null) {
				// Only the slot for this language is created; the other stays null until a
				// property of that language arrives.
				Entry[] e = cache.computeIfAbsent(base, key -> new Entry[2]);
				Entry ee = e[lang.ordinal()];
				if (ee == null)
					ee = e[lang.ordinal()] = new Entry();

				// Lists allow repeats, so updating the same application twice lists it twice.
				ee.add(prop);
			}
		}
	}

	@Override
	public void remove(EObject eObject) {
		// A property application is removed from every language entry of its base element; any
		// other object is treated as a base element and loses its whole entry.
		if (isRTProperty(eObject)) {
			EObject base = UMLUtil.getBaseElement(eObject);
			if (base != null) {
				Entry[] e = cache.get(base);
				if (e != null) {
					for (Lang lang : Lang.values())
						if (e[lang.ordinal()] != null)
							e[lang.ordinal()].remove((DynamicEObjectImpl) eObject);
					return;
				}
			}
		} else {
			cache.remove(eObject);
		}
	}

	@Override
	public void rebuild() {
		// Full rebuild from the top-level contents of all loaded resources
		cache.clear();
		// Only the root objects of each resource are visited, which is where UML2 stores
		// stereotype applications; nested objects are not scanned.
		loader.getResourceSet().getResources().forEach(res ->
		res.getContents().forEach(eobj -> {
			if (isRTProperty(eobj))
				update(eobj);
		}));
	}

	protected boolean isRTProperty(EObject dobj) {
		if (getRTLang(dobj) != null)
			return true;
		return false;
	}

	protected Lang getRTLang(EObject dobj) {
		if (!(dobj instanceof DynamicEObjectImpl))
			return null;

		EClass eClass = dobj.eClass();
		String packName = eClass.getEPackage().getName();
		// For example, an EClass in package "CppPropertySets" gives CPP, one in "CPropertySets"
		// gives C, and any other package gives null.
		return CPP_PROPERTY_SETS.equals(packName) ? Lang.CPP :
			C_PROPERTY_SETS.equals(packName) ? Lang.C : null;
	}
}
