/*
 * Keeps registered property descriptors in a static map keyed by descriptor id, so every instance
 * of this class shares one registry. Lookups filter that map on language and group, or on whether
 * a descriptor has properties for an element.
 */
package com.hcl.xtools.modelcompiler.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.IPropertyApplicationChecker;
import com.hcl.xtools.modelcompiler.properties.api.IRTPropertyActionDelegator;
import com.hcl.xtools.modelcompiler.properties.api.IRTPropertyDescriptor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A default implementation of IRTPropertyActionDelegator.
 * 
 */
public class RTPropertiesActionDelegator implements IRTPropertyActionDelegator {

	@Override
	public List<IRTPropertyDescriptor> getPropertyDescriptors(String language, Object element) {
		// A descriptor is kept only if its language matches exactly and it reports at least one
		// property for the element.
		return descriptors.values().stream()
				.filter(des -> des.getLanguage().equals(language) && !des.getAllProperties(element).isEmpty())
				.collect(Collectors.toList());
	}
	
	@Override
	public void addDescriptor(IRTPropertyDescriptor descriptor) {
		if (descriptor == null) {
			throw new IllegalArgumentException("Descriptor cannot be null"); //$NON-NLS-1$
		}
		// The first descriptor registered under an id is kept, and later ones with the same id are
		// ignored.
		descriptors.putIfAbsent(descriptor.getId(), descriptor);
	}

	@Override
	public Map<String, IRTPropertyDescriptor> getDescriptors() {
		// Returns the live shared map, so callers see later registrations.
		return descriptors;
	}
	
	static final Map<String, IRTPropertyDescriptor> descriptors = new ConcurrentHashMap<>();
	static final Map<IRTPropertyDescriptor, IPropertyApplicationChecker> conditionCheckers = new ConcurrentHashMap<>();
	
	@Override
	public IRTPropertyDescriptor getPropertyDescriptor(String language, String group) {
		// When several descriptors share the language and group, which one is returned is not
		// fixed; the result is null when none matches.
		return descriptors.values().stream()
				.filter(des -> des.getLanguage().equals(language) && des.getGroups().contains(group)).findAny()
				.orElse(null);
	}

}
