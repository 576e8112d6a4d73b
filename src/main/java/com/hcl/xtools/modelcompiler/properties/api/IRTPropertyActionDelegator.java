package com.hcl.xtools.modelcompiler.properties.api;

import java.util.List;
import java.util.Map;

/**
 * An interface for a delegator of all the actions to be undertaken on a property / a set of properties.
 * 
 */
public interface IRTPropertyActionDelegator {
	/**
	 * Fetches all available descriptor(s) for a language and element
	 * 
	 * @param language
	 * @param element supported by the language (platform free)
	 * @return list of {@link IRTPropertyDescriptor}
	 */
	List<IRTPropertyDescriptor> getPropertyDescriptors(String language, Object element);

	/**
	 * Fetches a descriptor matching the given language and group
	 * 
	 * @param language
	 * @param group
	 * @return
	 */
	IRTPropertyDescriptor getPropertyDescriptor(String language, String group) ;

	/**
	 * Add a new Descriptor supplied
	 * 
	 * @param descriptor
	 */
	void addDescriptor(IRTPropertyDescriptor descriptor);

	/**
	 * Returns all the descriptors that are currently tracked
	 * 
	 * @return
	 */
	Map<String, IRTPropertyDescriptor> getDescriptors();
}
