/*
 * Gives redefinition-aware access to a UML Property's type and its upper and lower multiplicity
 * values. Each public accessor hands the property and a context hint to one of three singleton
 * feature descriptors built on the type, upper-value and lower-value features.
 * getFragmentDefiningType walks the redefinition chain itself instead of using a descriptor.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

public class RedefPropertyUtil extends RedefUtil {
	public static boolean isTypeInherited(Property element, EObject contextHint) {
		return PropertyType.instance.isValueInherited(element, contextHint);
	}
	/**
	 * Uses the property itself as the context hint, so the value is resolved from the property's
	 * own position in the redefinition chain.
	 */
	public static Type getType(Property element) {
		return (Type)PropertyType.instance.getValue(element, element);
	}
	public static Type getType(Property element, EObject contextHint) {
		return (Type)PropertyType.instance.getValue(element, contextHint);
	}
	/**
	 * Reads only the type stored on this property and never consults the properties it redefines.
	 */
	public static Type getLocalType(Property element) {
		return element.getType();
	}
	public static ValueSpecification getUpperValue(Property element, EObject contextHint) {
		return (ValueSpecification)PropertyUpperValue.instance.getValue(element, contextHint);
	}
	public static ValueSpecification getLowerValue(Property element, EObject contextHint) {
		return (ValueSpecification)PropertyLowerValue.instance.getValue(element, contextHint);
	}
	public static boolean isUpperValueInherited(Property element, EObject contextHint) {
		return PropertyUpperValue.instance.isValueInherited(element, contextHint);
	}
	public static boolean isLowerValueInherited(Property element, EObject contextHint) {
		return PropertyLowerValue.instance.isValueInherited(element, contextHint);
	}

	/**
	 * Each nested descriptor is a shared singleton, and its isApplicable override accepts only
	 * Property elements.
	 */
	static class PropertyType extends SingleValueRedefinableStructuralFeature {
		static PropertyType instance = new PropertyType();
		PropertyType() {
			super(uml2.getTypedElement_Type());
		}
		@Override
		public boolean isApplicable(Element element) {
			return (element instanceof Property);
		}
	}
	static class PropertyUpperValue extends SingleValueRedefinableStructuralFeature {
		static PropertyUpperValue instance = new PropertyUpperValue();
		PropertyUpperValue() {
			super(uml2.getMultiplicityElement_UpperValue());
		}
		@Override
		public boolean isApplicable(Element element) {
			return (element instanceof Property);
		}
	}
	static class PropertyLowerValue extends SingleValueRedefinableStructuralFeature {
		static PropertyLowerValue instance = new PropertyLowerValue();
		PropertyLowerValue() {
			super(uml2.getMultiplicityElement_LowerValue());
		}		
		@Override
		public boolean isApplicable(Element element) {
			return (element instanceof Property);
		}
	}
	
	/**
	 * Starts at the fragment selected by the context hint and moves through getRedefinedElement
	 * until a property has the type feature explicitly set. For example, if the fragment leaves
	 * its type unset but the property it redefines sets one, that redefined property is returned.
	 * If no property in the chain sets the type, the result is null.
	 */
	public static Property getFragmentDefiningType(Property property, EObject contextHint) {
		property = (Property)getContextualFragment(property,contextHint);
		do {
			if (property.eIsSet(uml2.getTypedElement_Type())) {
				return property;
			}
			property = (Property)getRedefinedElement(property);
		} while (property != null);
		return null;
	}
}
