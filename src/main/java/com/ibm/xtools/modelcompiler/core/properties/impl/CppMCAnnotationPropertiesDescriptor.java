/*
 * Reads and writes C++ annotation properties on EMF model elements. Values are stored as strings
 * in an EAnnotation under a fixed source URI, and every access first passes the
 * CppAnnotationPropertiesChecker. A read with no stored value falls back to the inherited value:
 * this is the value on the element's root package, or, for a root package, the value on the
 * defaults model that PropertiesUtils loads through the model loader, and otherwise the property's
 * default. The override check and reset to defaults build on that read and write path, and the
 * comparator decides whether an inherited value and the current value differ.
 */
package com.ibm.xtools.modelcompiler.core.properties.impl;

import com.hcl.xtools.modelcompiler.common.IModelLoader;
import com.hcl.xtools.modelcompiler.properties.api.IAnnotationProperty;
import com.hcl.xtools.modelcompiler.properties.api.IPropertyApplicationChecker;
import com.hcl.xtools.modelcompiler.properties.api.IRTPropertyActionDelegator;
import com.hcl.xtools.modelcompiler.properties.api.IRTPropertyDescriptor;
import com.hcl.xtools.modelcompiler.properties.impl.CppAnnotationProperties;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

public class CppMCAnnotationPropertiesDescriptor implements IRTPropertyDescriptor {

	public static String LANGUAGE = "C++"; //$NON-NLS-1$
	private final Comparator<Object> valueComparator;
	private final IPropertyApplicationChecker conditionChekcer;
	final IModelLoader loader;
	IRTPropertyActionDelegator delegator;

	public CppMCAnnotationPropertiesDescriptor(IRTPropertyActionDelegator input, IModelLoader loader) {
		delegator = input;
		// The comparator orders null before non-null, and compares String with String and Boolean
		// with Boolean naturally.
		valueComparator = (v1, v2) -> {
			if (v1 == null && v2 == null) {
				return 0;
			}
			if (v1 == null && v2 != null) {
				return -1;
			}
			if (v2 == null && v1 != null) {
				return 1;
			}
			if (v2 instanceof String && v1 instanceof String) {
				return ((String) v1).compareTo((String) v2);
			}
			if (v1 instanceof Boolean && v2 instanceof Boolean) {
				return ((Boolean) v1).compareTo((Boolean) v2);
			}
			// Any other pair of non-null values, such as a String and a Boolean, or two Integers,
			// gives -1. isOverridden therefore treats such pairs as different.
			return -1;
		};
		conditionChekcer = new CppAnnotationPropertiesChecker();
		this.loader = loader;
	}

	@Override
	public Object getPropertyValue(final Object elem, final String group, final String property) {

		if (!isValidElement(elem)) {
			return null;
		}
		IAnnotationProperty cppProperty = getProperty(elem, property);
		if (cppProperty == null) {
			return null;
		}

		// A missing annotation or key gives null here, and that null triggers the inheritance
		// fallback.
		Object currentValue = AnnotationUtilities.getValue((EModelElement) elem, getSourceURI(),
				cppProperty.getAnnotationKey());
		if (currentValue == null) {
			currentValue = getInheritedValue(elem, group, property);
		}

		// The strings "true" and "false" are turned into Booleans, so a stored "true" returns
		// Boolean.TRUE. The match is case-sensitive, so "True" is returned unchanged as a String.
		if (currentValue instanceof String
				&& (Boolean.TRUE.toString().equals(currentValue) || Boolean.FALSE.toString().equals(currentValue))) {
			return Boolean.parseBoolean((String) currentValue);
		}

		return currentValue;
	}

	private IAnnotationProperty getProperty(final Object elem, final String property) {

		// The property is resolved by id and then checked against this element with the property's
		// own group. An id the checker does not accept makes both reads and writes do nothing.
		IAnnotationProperty cppProperty = CppAnnotationProperties.valueOf(property);
		if (cppProperty == null || !isApplied(LANGUAGE, elem, cppProperty.getGroup(), property)) {
			return null;
		}

		return cppProperty;
	}

	private String getSourceURI() {
		return "com.hcl.xtools.properties"; //$NON-NLS-1$
	}

	private boolean isValidElement(final Object elem) {

		if (!(elem instanceof EModelElement)) {
			return false;
		}

		return true;
	}

	@Override
	public void setPropertyValue(final Object elem, final String group, final String property, final Object newValue) {

		if (!isValidElement(elem)) {
			return;
		}

		IAnnotationProperty cppProperty = getProperty(elem, property);
		if (cppProperty == null) {
			return;
		}

		// Only a String or a Boolean is stored, and a Boolean is stored as its text. A null value
		// passes through as null, which applyDefaults relies on.
		String valueToSet = null;

		if (newValue instanceof String) {
			valueToSet = (String) newValue;
		}

		if (newValue instanceof Boolean) {
			valueToSet = ((Boolean) newValue).toString();
		}

		// A value of any other type, for example an Integer, is dropped without writing anything.
		if (valueToSet == null && newValue != null) {
			return;
		}

		AnnotationUtilities.setValue((EModelElement) elem, getSourceURI(), cppProperty.getAnnotationKey(), valueToSet);

	}

	@Override
	public Map<String, Object> getAllProperties(final Object elem) {

		// The element is not used here, and every property is listed as id to group.
		// Collectors.toMap throws IllegalStateException if two properties share an id.
		return Arrays.asList(CppAnnotationProperties.values()).stream()
				.collect(Collectors.toMap(IAnnotationProperty::getId, IAnnotationProperty::getGroup));
	}

	@Override
	public List<Object> getAllProperties(final Object elem, final String group) {

		// Properties are kept only if they belong to the requested group and the checker accepts
		// them for this element. The list holds the property objects themselves, which
		// isOverridden and applyDefaults cast back.
		return Arrays.asList(CppAnnotationProperties.values()).stream()
				.filter(s -> s.getGroup().equals(group) && isApplied(LANGUAGE, elem, group, s.getId()))
				.collect(Collectors.toList());
	}

	@Override
	public String getId() {
		return "com.ibm.xtools.umldt.rt.cpp.ui.annotation.descriptor.cpp"; //$NON-NLS-1$
	}

	@Override
	public List<String> getGroups() {
		return Arrays.asList(IRTPropertyDescriptor.Groups.General_Annotation.toString(),
				IRTPropertyDescriptor.Groups.TargetRTS_Annotation.toString());
	}

	@Override
	public String getLanguage() {
		return LANGUAGE;
	}

	@Override
	public Object getInheritedValue(Object elem, String group, String property) {

		if (!(elem instanceof EObject)) {
			return null;
		}
		EObject eobj = (EObject) elem;
		Element parent = null;
		// For an element that is not a root package, the parent is its outermost containing
		// package. A root package instead inherits from the defaults model, which may be null if
		// none is configured or if it fails to load.
		if (!PropertiesUtils.isRootPackage(eobj)) {
			parent = PropertiesUtils.getRootPackage(eobj);
		} else {
			parent = PropertiesUtils.getDefaultModel((org.eclipse.uml2.uml.Package) eobj, this.loader);
		}
		Object inheritedValue = null;
		if (parent != null) {
			// The parent read goes through getPropertyValue, so it yields null unless the
			// property's condition also accepts the parent element itself.
			inheritedValue = getPropertyValue(parent, group, property);
		}
		// If nothing is inherited, the property's declared default is used, but only when the
		// property applies to the original element.
		if (inheritedValue == null) {
			IAnnotationProperty anProperty = getProperty(elem, property);
			if (anProperty != null) {
				inheritedValue = anProperty.getDefaultValue();
			}
		}
		return inheritedValue;
	}

	@Override
	public boolean isOverridden(String language, Object elem, String group) {

		// Only entries that are IAnnotationProperty instances are checked. The result is true as
		// soon as one property's current value differs from its inherited value under
		// valueComparator.
		final List<IAnnotationProperty> properties = getAllProperties(elem, group).stream()
				.filter(IAnnotationProperty.class::isInstance).map(IAnnotationProperty.class::cast)
				.collect(Collectors.toList());

		for (IAnnotationProperty pr : properties) {

			// A property with no stored annotation reads back its inherited value, so it compares
			// equal and never counts as overridden.
			if (valueComparator.compare(getInheritedValue(elem, group, pr.getId()),
					getPropertyValue(elem, group, pr.getId())) != 0) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void applyDefaults(String language, Object elem, String group) {

		// Writing null for each applicable property in the group clears the stored value, so later
		// reads fall back to the inherited value.
		getAllProperties(elem, group).stream().filter(IAnnotationProperty.class::isInstance)
				.map(IAnnotationProperty.class::cast).forEach(pr -> setPropertyValue(elem, group, pr.getId(), null));
	}

	@Override
	public void clearCache() {
	}

	@Override
	public boolean isApplied(String language, Object elem, String group, String property) {

		// The checker is created in the constructor and is never null afterwards. The guard keeps
		// this method from throwing all the same.
		if (conditionChekcer == null) {
			return false;
		}

		return conditionChekcer.canApply(language, elem, group, property);
	}

	@Override
	public String[] getTypeNames(String language, Object element) {
		return null;
	}

	@Override
	public String getType(Object elem, String group) {
		return null;
	}

	@Override
	public List<Object> getAllPropertiesForType(Object elem, String type, String group) {

		// The type string, not elem, is what the checker tests here. The result depends on which
		// conditions accept a String.
		return Arrays.asList(CppAnnotationProperties.values()).stream()
				.filter(s -> s.getGroup().equals(group) && isApplied(LANGUAGE, type, group, s.getId()))
				.collect(Collectors.toList());
	}

}
