/*
 * Severity kinds for server messages, decoded from a byte by ordinal.
 */
package com.hcl.xtools.transform.tcjs.server;

public enum MessageKind {
	TEXT,
	DEBUG,
	INFO,
	LIST,
	WARNING,
	ERROR;

	public static MessageKind decode(final byte v) {
		// An out-of-range byte, such as -1 or 6, falls back to INFO instead of throwing.
		return ((v >= 0) && (v < MessageKind.values().length)) ? MessageKind.values()[v] : INFO;
	}
}
