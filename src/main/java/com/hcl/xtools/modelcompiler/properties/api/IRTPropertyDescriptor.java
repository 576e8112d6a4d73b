package com.hcl.xtools.modelcompiler.properties.api;

import java.util.List;
import java.util.Map;

/**
 * 
 * This interface is used to provide access to the properties belonging to a certain element/group combination. It
 * models an entity which stores property names and entities related to manipulating properties for a certain element/language combination.
 * 
 */
public interface IRTPropertyDescriptor {
	/**
	 * Unique Id / Source URI to identify property provider
	 */
	static final String SOURCE_URI = "com.hcl.xtools.properties"; //$NON-NLS-1$
	/**
	 * Groups that contain properties
	 * 
	 */
	enum Groups {
		/**
		 * General and TargetRTS return display strings, and TargetRTS contains a space.
		 */
		General {
			@Override
			public String toString() {
				return "General"; //$NON-NLS-1$
			}
		},
		TargetRTS {
			@Override
			public String toString() {
				return "Target RTS"; //$NON-NLS-1$
			}
		},
		/**
		 * These two have no toString override, so toString returns the constant name, for example
		 * "General_Annotation". CppAnnotationProperties stores that name as the group.
		 */
		General_Annotation, TargetRTS_Annotation
	}

	/**
	 * Retrieves property value given element and group
	 * 
	 * @param element
	 * @param group 
	 * @param property
	 * @return Object
	 */
	Object getPropertyValue(Object element, String group, String property);

	/**
	 * Updates the property value given element and group
	 * 
	 * @param element
	 * @param group 
	 * @param property
	 * @param newValue
	 */
	void setPropertyValue(Object element, String group, String property, Object newValue);

	/**
	 * Fetches all properties of a platform
	 * 
	 * @param element
	 * @return map of property Id and property values
	 */
	Map<String, Object> getAllProperties(Object element);

	/**
	 *  Get all the properties
	 * 
	 */
	List<Object> getAllProperties(Object element, String group);
	
	/**
	 *  Get all the properties for a type
	 * 
	 */
	List<Object> getAllPropertiesForType(Object element, String type, String group);
	
	/**
	 * The default delegator keys descriptors by this id. A second descriptor with the same id is
	 * ignored.
	 */
	String getId();
	
	/**
	 * The delegator matches group names against this list with contains, so each entry must equal
	 * the string callers pass.
	 */
	List<String> getGroups();

	String getLanguage();
	
	/**
	 * Get inherited value of the element from parent
	 * 
	 * @param element group property
	 * @return the value inherited
	 */
	Object getInheritedValue(Object element, String group, String property);
	
	/**
	 * Is property overriden?
	 * 
	 * @param element language group  
	 * @param language
	 * @return true if overridden
	 */
	boolean isOverridden(String language, Object element, String group);

	/**
	 * Apply default values for overriding 
	 * 
	 * @param element language group
	 */
	void applyDefaults(String language, Object element, String group);
	
	/**
	 * Check if property is applied, true if applied 
	 * 
	 * @param element language group property
	 * @return true if applied
	 */
	boolean isApplied(String language, Object element, String group, String property);
	
	/**
	 * @param e
	 * @param group
	 * @return
	 */
	String getType(Object e, String group);

	/**
	 * PropertiesManagerService.clear calls this on every registered descriptor.
	 */
	void clearCache();
	
	/**
	 * @param language 
	 * @param element
	 * @return
	 */
	String[] getTypeNames(String language, Object element);

}
