/*
 * Command kinds exchanged with the model compiler server, looked up by name.
 */
package com.hcl.xtools.transform.tcjs.server;

/**
 * All the task commands<br/>
 * <br/>
 *
 */
public enum RTECommands {
	MC_SERVER_TASK_DONE,
	MC_SERVER_RUN_TASK,
	MC_SERVER_TERMINATE_TASK,
	MC_SERVER_STARTED,
	MC_SERVER_FAILED_PORT_RANGE,
	RTE_FETCH_CONTENT;

	/**
	 * Names are matched ignoring case. An unknown name returns null, and a null cmd throws
	 * NullPointerException.
	 */
	public static RTECommands decode (final String cmd) {
		for(final RTECommands c: values()) {
			if (cmd.equalsIgnoreCase(c.name())){
				return c;
			}
		}
		return null;
	}
}
