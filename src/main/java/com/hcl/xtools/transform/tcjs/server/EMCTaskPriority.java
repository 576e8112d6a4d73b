/*
 * Named integer priority levels for tasks; ModelCompilerCall uses BUILD as its default priority.
 */
package com.hcl.xtools.transform.tcjs.server;

public interface EMCTaskPriority {
	final public static int FAST = 100;
	final public static int GENERATE = 50;
	final public static int BUILD = 25;
}
