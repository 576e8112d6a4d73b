package com.hcl.xtools.transform.tcjs.api;

import java.util.Set;

import javax.script.Bindings;

/**
 * Describes one configuration kind: its property names, kinds, defaults, aliases and script
 * bindings.
 */
public interface ITCDescriptor {
  /**
   * @return ID of configuration this descriptor is managing.
   */
  String getId();
  
  /**
   * @return name of configuration this descriptor is managing.
   */
  String getName();
  
  /**
   * @param p property name
   * @return short (command line) name of configuration property.
   */
  String shortName(String p);

  /**
   * @param p property name
   * @return long (tcjs) name of configuration property.
   */
  String longName(String p);
  

  /**
   * @param prop
   * @return true if property is multiline string
   */
  default boolean isMultiline(String prop) {
    // All of the type checks default to false; implementations override the ones that apply.
    return false;
  };
  
  default boolean isStringList(String prop) {
    return false;
  }
  
  /**
   * getEnumLiterals and getEnumType are abstract while this defaults to false. Keep them
   * consistent when implementing.
   */
  default boolean isEnumeration(String prop) {
    return false;
  }
  
  /**
   * @param prop
   * @return enum literals of property or null if not enumeration.
   */
  String[] getEnumLiterals(String prop);
  
  /**
   * @param prop
   * @return enum type of property or null if not a type.
   */
  String getEnumType(String prop);
  
  default boolean isBoolean(String prop) {
    return false;
  }
  
  /**
   * @return true if property is applicable to configuration managed by this descriptor.
   */
  boolean isValidProperty(String propName);
  
  /**
   * Provide bindings for script items and also
   * hooks and utilities associated with the method.
   * 
   * @param b bindings to add builtins/utility functions to.
   */  
  void contributeBindings(Bindings b);
  
  /**
   * @return names of all properties.
   */
  Set<String> getAllProperties();
  
  /**
   * @param prop property
   * @return default value of property.
   */
  Object getDefaultValue(String prop);
  
  /**
   * Update default value of property.
   * @param prop property to update
   * @param defaultValue default value to set
   */
  void setDefaultValue(String prop, Object defaultValue);  
  
  /**
   * Translate alias to proper property name.
   * @param propName name in alias form
   * @return name in other form 
   */
  String translatePropertyAlias(String propName);
}
