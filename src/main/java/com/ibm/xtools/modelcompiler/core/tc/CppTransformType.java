/*
 * Names the four C++ build outputs and resolves one from an ordinal Integer, from its display
 * text, or from a build task's Type property, which falls back to Executable when absent. Each
 * constant carries its display text, which toString returns.
 */
package com.ibm.xtools.modelcompiler.core.tc;

import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;

public enum CppTransformType {
  Library ("C++ Library"),
  ExternalLibrary ("C++ External Library"),
  Executable ("C++ Executable"),
  TestExecutable ("C++ Test Executable");
  
  /**
   * Ordinals run Library 0, ExternalLibrary 1, Executable 2, TestExecutable 3; any other number
   * gives null, and a null Integer throws NullPointerException when unboxed.
   */
  public static CppTransformType get (Integer intValue) {
    if (Library.ordinal() == intValue) {
      return Library;
    }
    if (ExternalLibrary.ordinal() == intValue) {
    	return ExternalLibrary;
    }    
    if (Executable.ordinal() == intValue) {
      return Executable;
    }
    if (TestExecutable.ordinal() == intValue) {
      return TestExecutable;
    }

    return null;
  }
  
  /**
   * Uses the same display text as toString, so get(x.toString()) returns x for each constant,
   * while a bare constant name such as Library returns null.
   */
  public static CppTransformType get (String value) {
    if (Library.name.equals (value))
      return Library;
    if (ExternalLibrary.name.equals (value))
    	return ExternalLibrary;
    if (Executable.name.equals (value))
      return Executable;
    if (TestExecutable.name.equals (value))
      return TestExecutable;

    return null;
  }

  private final String name;
  
  CppTransformType (String rep) {
    name = rep;
  }
  
  /**
   * True for the constant itself or an Integer equal to its ordinal, e.g. Integer 3 for
   * TestExecutable; strings do not match.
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
  
  /**
   * The property is cast to Integer, so a non-Integer value throws ClassCastException; a missing
   * value gives Executable, and an unknown number such as 7 gives null.
   */
  public static CppTransformType getType (IModelBuildTask task) {
    Integer value = (Integer) task.getProperty ("com.ibm.xtools.umldt.rt.transform.Type");    
    return value == null ? Executable : get (value);
  }  
}
