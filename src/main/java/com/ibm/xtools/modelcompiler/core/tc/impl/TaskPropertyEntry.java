/*
 * Exposes one named property of a model build task as a read-only map entry whose value is read
 * from the task on every getValue call, so it reflects later property changes.
 */
package com.ibm.xtools.modelcompiler.core.tc.impl;

import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;

import java.util.Map;

class TaskPropertyEntry implements Map.Entry<String, Object> {
  final XML2JS outer;
  
  private final String prop;
  private final IModelBuildTask task;
  TaskPropertyEntry(XML2JS js, String prop, IModelBuildTask task) {
    outer = js;
    this.prop = prop;
    this.task = task;
  }
  @Override
  public String getKey() {
    return prop;
  }
  @Override
  public Object getValue() {
    // No value is stored in the entry; each call asks the task again.
    return task.getProperty(prop);
  }
  @Override
  public Object setValue(Object value) {
    // Entries are read-only; any attempt to change the task through the entry fails.
    throw new UnsupportedOperationException("setValue is not supported");
  }
  
  
}
