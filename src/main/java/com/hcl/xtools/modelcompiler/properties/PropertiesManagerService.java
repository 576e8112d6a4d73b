/*
 * Routes reads and writes of RT properties to a descriptor picked by language and group through an
 * IRTPropertyActionDelegator, and keeps one shared service object. Most calls look up the
 * descriptor with getPropertyDescriptor and pass the element, group and property on to it. The
 * clear and getTypeNames methods instead walk every registered descriptor. Descriptors must be
 * added through registerDescriptor before any lookup can find them.
 */
package com.hcl.xtools.modelcompiler.properties;

import com.hcl.xtools.modelcompiler.properties.api.IRTPropertyActionDelegator;
import com.hcl.xtools.modelcompiler.properties.api.IRTPropertyDescriptor;
import com.hcl.xtools.modelcompiler.properties.impl.RTPropertiesActionDelegator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An entry point for all the functionalities pertaining to RT properties, interacts with {@link IRTPropertyActionDelegator} which is used to get the delegates.
 */
@SuppressWarnings ("restriction")
public class PropertiesManagerService {
	
	// Set by every constructor call, so it holds the most recently built service, not only the one
	// made by getInstance.
	static PropertiesManagerService INSTANCE;
	protected IRTPropertyActionDelegator actionDelegator = null;

	public PropertiesManagerService(IRTPropertyActionDelegator delegator) {
		actionDelegator = delegator;
		INSTANCE = this;
	}

	// Builds a service with the default delegator only when none has been constructed yet. The
	// constructor itself stores the new object in INSTANCE, which is why the result of new is not
	// assigned here.
	public static PropertiesManagerService getInstance() {
		if (INSTANCE == null) {
			new PropertiesManagerService(new RTPropertiesActionDelegator());
		}
		return INSTANCE;
	}

	// Returns null when no descriptor covers the language and group, so a null result can mean
	// either no descriptor or a null property value.
	public Object getValue(String language, Object elem, String group, String property) {
		IRTPropertyDescriptor propertyDescriptor = actionDelegator.getPropertyDescriptor(language, group);
		return propertyDescriptor == null ? null : propertyDescriptor.getPropertyValue(elem, group, property);
	}

	// When no descriptor matches the language and group, the new value is dropped without any
	// error.
	public void setValue(String language, Object elem, String group, String property, Object newValue) {
		IRTPropertyDescriptor propertyDescriptor = actionDelegator.getPropertyDescriptor(language, group);
		if (propertyDescriptor != null) {
			propertyDescriptor.setPropertyValue(elem, group, property, newValue);
		}
	}

	public List<Object> getAllProperties(String language, Object elem, String group) {
		List<Object> result = new ArrayList<>();
		IRTPropertyDescriptor descriptor = actionDelegator.getPropertyDescriptor(language, group);
		result.addAll(descriptor.getAllProperties(elem, group));
		return result;
	}
	
	// Works like the three-argument overload but asks the descriptor to filter by type; the
	// descriptor itself is still chosen by language and group only.
	public List<Object> getAllProperties(String language, Object elem, String type, String group) {
		List<Object> result = new ArrayList<>();
		IRTPropertyDescriptor descriptor = actionDelegator.getPropertyDescriptor(language, group);
		result.addAll(descriptor.getAllPropertiesForType(elem, type, group));
		return result;
	}


	public void registerDescriptor(IRTPropertyDescriptor descriptor) {
		this.actionDelegator.addDescriptor(descriptor);
	}

	public Map<String, IRTPropertyDescriptor> getDescriptors() {
		return actionDelegator.getDescriptors();
	}
	
	// Requires a descriptor registered for the language and group, because the lookup result is
	// dereferenced directly; the same holds for the three methods below.
	public Object getInhertiedValue(String language, Object elem, String group, String property) {
		return actionDelegator.getPropertyDescriptor(language, group).getInheritedValue(elem, group, property);
	}

	public boolean isOverridden(Object elem,  String language, String group) {
		return actionDelegator.getPropertyDescriptor(language, group).isOverridden( language, elem, group);
	}

	public void applyDefaults(Object elem, String language, String group) {
		actionDelegator.getPropertyDescriptor(language, group).applyDefaults(language, elem, group);
	}

	public boolean isApplied(Object elem, String language, String group, String property) {
		return actionDelegator.getPropertyDescriptor(language, group).isApplied(language, elem, group, property);
	}

	public IRTPropertyDescriptor getDescriptor(String language, String group) {
		return actionDelegator.getPropertyDescriptor(language, group);
	}
	
	/**
	 * Clears the cache of every registered descriptor.
	 */
	public void clear() {
		actionDelegator.getDescriptors().values().stream().forEach(des-> des.clearCache());
	}

	// Maps each descriptor's id to the type names it reports for the element, covering every
	// registered descriptor whatever its own language.
	public Map<String, String[]> getTypeNames(String language, Object element) {
		return actionDelegator.getDescriptors().values().stream()
				.collect(Collectors.toMap(des -> des.getId(), des -> des.getTypeNames(language, element)));
	}

}
