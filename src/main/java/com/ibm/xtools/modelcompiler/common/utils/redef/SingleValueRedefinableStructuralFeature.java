/*
 * Wraps one EMF structural feature so that its single value is read through redefinition. getValue
 * first resolves the contextual fragment for the hint and then reads the local or inherited value.
 * getInheritedContent does the same read starting from the predecessor. isValueInherited is true
 * exactly when the fragment has not set the feature itself.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Element;

public class SingleValueRedefinableStructuralFeature
	implements RedefinableStructuralFeature
{
	
	protected final EStructuralFeature feature;
	
	protected SingleValueRedefinableStructuralFeature( EStructuralFeature feature )
	{
		this.feature = feature;
	}
	
	public EStructuralFeature getBasicFeature()
	{
		return feature;
	}
	
	public Object getInheritedContent(Element fragment)
	{
		Element predecessor = RedefUtil.getRedefinedElementOrSuperClass(fragment);
		// Without a redefined element or superclass there is nothing to inherit, so the result is
		// null.
		if( predecessor == null )
			return null;
		return getValue(predecessor, predecessor);
	}
	
	public Object getValue(Element element, EObject contextHint)
	{
		return RedefInternalUtil.getLocalOrInheritedValue(RedefUtil.getContextualFragment(element, contextHint), feature);
	}

	public boolean isValueInherited( Element element, EObject contextHint)
	{
		element= RedefUtil.getContextualFragment(element, contextHint);
		if( element.eIsSet(feature) )
			return false; 
		return true;
	}

	public boolean isApplicable(Element element)
	{
		return element.eClass().getEAllStructuralFeatures().contains(feature);
	}
}
