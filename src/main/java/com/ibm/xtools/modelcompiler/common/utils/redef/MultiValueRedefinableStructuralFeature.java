package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Element;

public class MultiValueRedefinableStructuralFeature
	implements RedefinableStructuralFeature
{

	protected final EStructuralFeature feature;

	protected MultiValueRedefinableStructuralFeature( EStructuralFeature feature )
	{
		this.feature = feature;
	}

	public EStructuralFeature getBasicFeature()
	{
		return feature;
	}

	/**
	 * Gets the content of the feature as seen in the context of the hint: the inherited items,
	 * each replaced by its redefinition in the contextual fragment if there is one, followed by
	 * the new items of the contextual fragment. Inherited items that are excluded are left out,
	 * the excluded items of the contextual fragment itself are kept.
	 */
	public List<? extends Element> getValue(Element element, EObject contextHint)
	{
		return getAllValues(RedefUtil.getContextualFragment(element, contextHint), new HashSet<Element>());
	}

	private List<Element> getAllValues(Element fragment, Set<Element> visited)
	{
		// A fragment whose class lacks the feature adds no items of its own but still passes on
		// inherited ones.
		List<Element> local = fragment.eClass().getEAllStructuralFeatures().contains(feature)
			? RedefUtil.getSFContainer(fragment, feature, Element.class)
			: Collections.<Element>emptyList();
		// A fragment already visited is treated as having no predecessor, so a redefinition cycle
		// ends the walk.
		Element predecessor = visited.add(fragment) ? RedefUtil.getRedefinedElementOrSuperClass(fragment) : null;
		if( predecessor == null )
			return new ArrayList<Element>(local);

		Map<Element, Element> redefinitions = new HashMap<Element, Element>();
		for (Element item : local)
			redefinitions.put(RedefUtil.getRootFragment(item), item);

		List<Element> all = new ArrayList<Element>();
		for (Element inherited : getAllValues(predecessor, visited))
		{
			// Removing the match leaves in the map only local items that redefine nothing
			// inherited.
			Element redefining = redefinitions.remove(RedefUtil.getRootFragment(inherited));
			if( redefining != null )
				all.add(redefining);
			else if( !ExclusionUtil.isExcluded(inherited) )
				all.add(inherited);
		}
		for (Element item : local)
		{
			// Appends what is left, in local order; if two local items share a root, only the one
			// put last is kept.
			if( redefinitions.remove(RedefUtil.getRootFragment(item)) == item )
				all.add(item);
		}
		return all;
	}
}
