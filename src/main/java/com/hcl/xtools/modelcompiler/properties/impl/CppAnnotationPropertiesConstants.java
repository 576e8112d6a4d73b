/*
 * Names the visibility keywords and the None/Default/Delete choices used by
 * CppAnnotationProperties, each holding the exact string it stands for.
 */
package com.hcl.xtools.modelcompiler.properties.impl;

/**
 * This class contains all the constants used from CppAnnotationProperties.
 *
 */

public enum CppAnnotationPropertiesConstants {
	
	PUBLIC("public"),
	PROTECTED("protected"),
	PRIVATE("private"),
	NONE("None"),
	DEFAULT("Default"),
	DELETE("Delete");
	
	private final String name;
	
	private CppAnnotationPropertiesConstants (String s) {
		name = s;
	}
	
	/**
	 * The comparison is case-sensitive, so default does not match DEFAULT, whose name is Default.
	 */
	public boolean equalsName(String otherName) {
		return name.equals(otherName);
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
