package com.hcl.xtools.modelcompiler.properties.api;

/**
 * This interface is used to store static information related to RoseTta code generation properties.
 */
public interface IAnnotationProperty {
	String getDisplayName();

	String getTypeId();

	Object getDefaultValue();

	String getAnnotationKey();

	String getGroup();

	String getId();

	/**
	 * Holds the choice labels for enumeration-typed properties.
	 */
	String[] getLabels();
}
