/*
 * Result of a command: its exit code and message lines.
 */
package com.hcl.xtools.transform.tcjs.api;

public interface ICommandResult {

  int getExitCode();
  String[] getMessages();
}
