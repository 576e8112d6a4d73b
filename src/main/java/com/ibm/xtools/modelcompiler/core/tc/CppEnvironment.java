/*
 * Names the two C++ environments a build can target and resolves one from an ordinal Integer, from
 * its display text, or from a build task's Environment property. A task whose property is missing
 * or is not an Integer is treated as TargetRTS.
 */
package com.ibm.xtools.modelcompiler.core.tc;

import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;

public enum CppEnvironment {
  Standalone ("C++"),
  TargetRTS ("C++ TargetRTS");

  /**
   * Matches by ordinal, Standalone 0 and TargetRTS 1, so reordering the constants changes what
   * stored numbers mean; any other number gives null, and a null argument throws
   * NullPointerException when unboxed.
   */
  public static CppEnvironment get(Integer intValue){
    if (Standalone.ordinal() == intValue) {
      return Standalone;
    }
    if (TargetRTS.ordinal() == intValue) {
      return TargetRTS;
    }

    return null;
  }

  /**
   * A null task or a String value such as C++ also yields TargetRTS, while an Integer other than 0
   * or 1 yields null.
   */
  public static CppEnvironment get (IModelBuildTask context) {
    Object type = getRawProperty(context);
    if (type instanceof Integer){
      return get((Integer) type);
    }   
	else {
      return TargetRTS;
    }
  }

  /**
   * Compares the display text, not the constant name: C++ TargetRTS gives TargetRTS, but TargetRTS
   * gives null.
   */
  public static CppEnvironment get (String value) {
    if (Standalone.name.equals (value))
      return Standalone;
    if (TargetRTS.name.equals (value))
      return TargetRTS;


    return null;
  }

  private static Object getRawProperty (IModelBuildTask context) {
    if (context == null) {
      return null;
    }
    
    return context.getProperty ("com.ibm.xtools.umldt.rt.transform.Environment");
  }

  private final String name;
  
  CppEnvironment (String rep) {
    name = rep;
  }
  
  public boolean matches (IModelBuildTask context) {
    return matches (getRawProperty (context));
  }
  
  /**
   * Enum equals is identity, so only the constant itself or its ordinal as an Integer matches; the
   * display string does not.
   */
  public boolean matches (Object value) {
    if (value instanceof Integer && ((Integer) value).intValue() == ordinal()){
      return true;
    }
    
    return equals (value);
  }
 
  public String toString () {
    return name;
  }  
}
