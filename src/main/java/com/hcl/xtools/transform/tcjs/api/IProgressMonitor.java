/*
 * Callback receiving progress steps, completion, cancellation state and formatted trace messages.
 */
package com.hcl.xtools.transform.tcjs.api;

public interface IProgressMonitor {

  void completed();
  
  void progress();
  
  void cancel();
  
  boolean isCanceled();

  void trace(String message, Object ...args);  
}
