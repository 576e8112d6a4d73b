/*
 * Treats the stereotype applications of a UML element as one redefinable feature, so that a
 * redefining element can take over stereotype values and look them up along its redefinition
 * chain. The whole element serves as the feature's value: getValue hands back the contextual
 * fragment, and setValue takes such an element as its source. setValue applies the source's
 * stereotypes and keywords through onRedefine, then copies each non-base stereotype attribute. The
 * four-argument getValue and isValueInherited both go through doGetValue, which climbs redefined
 * elements until hasValue finds a set attribute and records which element supplied it. The absorb
 * methods fill in only the attributes the redefining element leaves unset.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Stereotype;

class StereotypeRedefinableStructuralFeature
	implements RedefinableStructuralFeature
{
	
	/**
	 * setValue skips attributes with this prefix instead of copying them between elements.
	 */
	private static final String METACLASS_ROLE_PREFIX = "base_"; //$NON-NLS-1$
	
	/**
	 * Shared instance; the class holds no per-instance fields.
	 */
	static StereotypeRedefinableStructuralFeature instance = new StereotypeRedefinableStructuralFeature();
	
	/**
	 * No single EMF feature backs stereotype values, so there is none to report.
	 */
	public EStructuralFeature getBasicFeature()
	{
		return null;
	}
	
	public Object getValue(Element element, EObject contextHint)
	{
		return RedefUtil.getContextualFragment(element, contextHint);
	}
	
	public Object getInheritedContent(Element fragment)
	{
		assert false;
		return null;
	}
	
	/**
	 * Stereotypes and keywords are applied first so that the target accepts the attribute values
	 * set below.
	 */
	public void setValue(Element element, Object value)
	{
		if(value instanceof Element) {
			Element source = (Element)value;
			onRedefine(source, element);
			for (Iterator<Stereotype> it = source.getAppliedStereotypes().iterator(); it.hasNext();) {
				Stereotype stereotype = it.next();
				for (Iterator<Property> iter = stereotype.getOwnedAttributes().iterator(); iter
						.hasNext();) {
					Property prop = iter.next();
					String name = prop.getName();
					if (name.startsWith(METACLASS_ROLE_PREFIX)) {
						continue;
					}
					element.setValue(stereotype, name, source.getValue(stereotype, name));
				}
			}	
		}		
		else
		{
			assert false;
		}
	}

	public boolean isApplicable(Element element)
	{
		return true;
	}	
		
    /**
     * Returns null when the named stereotype is not applied to the fragment; otherwise returns the
     * value found along the redefinition chain.
     */
    public Object getValue( Element element, EObject contextHint, String stereotypeName, String valueName )
    {
    	element = RedefUtil.getContextualFragment(element, contextHint);
        Stereotype stereotype = element.getAppliedStereotype( stereotypeName );
        if( stereotype != null )
        {
        	Element[] owner = new Element[1];
            return doGetValue( element, stereotype, valueName, owner );
        }
        return null;
    }
	
    public boolean isValueInherited( Element element, EObject contextHint, 
    		String stereotypeName, String valueName )
    {
    	element = RedefUtil.getContextualFragment(element, contextHint);
    	Stereotype stereotype = element.getAppliedStereotype(stereotypeName);
    	Element[] owner = new Element[1];
        if( stereotype != null )
        {
        	doGetValue(element, stereotype, valueName, owner);	
        }
        // owner stays null when the stereotype is not applied, and the result is then false.
        // Example: if E redefines D and only D sets the value, owner is D and the result is true.
        if( owner[0] == null)
    		return false;
    	if( element != owner[0] )
    		return true;
    	return false;
    }
	
    /**
     * Recursion stops at the first element that either has no redefined element or holds a
     * non-null value. owner[0] always names the element that was read, even when the read fails.
     */
    private Object doGetValue( Element element, Stereotype stereotype, String valueName, Element[] owner )
    {
        Element redefined = RedefUtil.getRedefinedElement(element);
        if( redefined != null )
        {
            if( !hasValue(element, stereotype, valueName) )
                return doGetValue( redefined, stereotype, valueName, owner );
        }
        
        owner[0] = element;
        Object value = null;
        try
        {
            value = element.getValue(stereotype, valueName);
        }
        catch( java.lang.IllegalArgumentException e )
        {
            // unknown value name: the value stays null
        }
        return value;
    }

    private boolean hasValue( Element element, Stereotype stereotype, String valueName )
    {
        // A missing application counts as no value, so doGetValue keeps climbing to the redefined
        // element.
        EObject eObject = element.getStereotypeApplication(stereotype);
        if (eObject == null)
        {
            return false;
        }
        
        if( !( eObject instanceof DynamicEObjectImpl ) )
        {
            assert false;
            return false;
        }
        if (eObject != null)
        {
            EClass eClass = eObject.eClass();
            // Only the first segment that maps to a feature of the application's EClass decides
            // the result; for "a::b", if "a" resolves, "b" is never checked.
            String[] segments = valueName.split( "::" ); //$NON-NLS-1$
            for( int i = 0, length = segments.length; i < length; ++i )
            {
                String segment = segments[i];
                EStructuralFeature eStructuralFeature = null;
            	eStructuralFeature =  (eClass.getEStructuralFeature(UML2Util.getValidJavaIdentifier( segment )));
                if ( eStructuralFeature != null)
                {
                int featureID =
                    ((BasicEObjectImpl)eObject).eDerivedStructuralFeatureID( eStructuralFeature );
                // The raw dynamic slot is read, so a value counts only when stored as non-null.
                Object value = ((DynamicEObjectImpl)eObject).dynamicGet( featureID );
                if( value != null )
                    return true;
                else
                    return false;
                }
            }
        } else {
        	return false;
        }
		return false;
    }	

    /**
     * Each attribute of each stereotype on the predecessor is copied only when the redefining
     * element also has that stereotype and holds no value for the attribute, so local values
     * always win.
     */
    public void absorbInheritedContent( Element redefining, 
    		Classifier newRootRedefContext, boolean absorbCollections, boolean absorbReferencees,
    		Map<Element, Element> replacements )
    {
        Element redefined = RedefUtil.getRedefinedElementOrSuperClass( redefining );
        if( redefined == null )
            return;
        for (Iterator<Stereotype> it = redefined.getAppliedStereotypes().iterator(); it.hasNext();) {
			Stereotype stereotype = it.next();
			for (Iterator<Property> iter = stereotype.getOwnedAttributes().iterator(); iter
					.hasNext();) {
				Property prop = iter.next();
				String name = prop.getName();
				if (redefining.isStereotypeApplied(stereotype) && !redefining.hasValue(stereotype, name)) {
					redefining.setValue(stereotype, name, redefined.getValue(stereotype, name));
				}
 			}
		}
    }
	
    /**
     * Runs the same copy rule as absorbInheritedContent.
     */
    public void absorbInheritedContentFromPredecessor( Element redefining, Map<Element, Element> replacements )
    {
        Element redefined = RedefUtil.getRedefinedElementOrSuperClass( redefining );
        if( redefined == null )
            return;
        for (Iterator<Stereotype> it = redefined.getAppliedStereotypes().iterator(); it.hasNext();) {
			Stereotype stereotype = it.next();
			for (Iterator<Property> iter = stereotype.getOwnedAttributes().iterator(); iter
					.hasNext();) {
				Property prop = iter.next();
				String name = prop.getName();
				if (redefining.isStereotypeApplied(stereotype) && !redefining.hasValue(stereotype, name)) {
					redefining.setValue(stereotype, name, redefined.getValue(stereotype, name));
				}
			}
		}
    }
    
	
	/**
	 * Unapplies all stereotypes applied to the element and then applies them again.
	 * 
	 * @param element
	 */
	public void onExclude(RedefinableElement element) {
		// The stereotypes are snapshotted first because unapplying changes what
		// getAppliedStereotypes returns. The element ends up with fresh applications of the same
		// stereotypes.
		List<Stereotype> stereotypes = new ArrayList<Stereotype>(element.getAppliedStereotypes());
		for (Iterator<Stereotype> it = stereotypes.iterator(); it.hasNext();) {
			Stereotype stereotype = it.next();
			element.unapplyStereotype(stereotype);
		}		
		for (Iterator<Stereotype> it = stereotypes.iterator(); it.hasNext();) {
			Stereotype stereotype = it.next();
			element.applyStereotype(stereotype);
		}		
		
	}

	public void onRedefine(Element redefined, Element redefining)
	{
		for (Iterator<Stereotype> it = redefined.getAppliedStereotypes().iterator(); it.hasNext();) {
				Stereotype stereotype = it.next();
				// An existing application is left alone so that its current values survive.
				if(redefining.getStereotypeApplication(stereotype)==null)
				{	
					redefining.applyStereotype(stereotype);
				}
		}
		List<String> keywords = redefining.getKeywords();
		for (Iterator<String> it = redefined.getKeywords().iterator(); it.hasNext();) {
			String keyword = it.next();
			if(!keywords.contains(keyword))
			{
				redefining.addKeyword(keyword);
			}
		}
	}
	
	/**
	 * Both copy methods swap the arguments into setValue, so the target receives the source's
	 * stereotypes, keywords and attribute values.
	 */
	public void copyContent(Element source, Element target)
	{
		copyLocalContent(source, target);
	}
	
	public void copyLocalContent(Element source, Element target)
	{
		setValue(target, source);
	}


	
}
