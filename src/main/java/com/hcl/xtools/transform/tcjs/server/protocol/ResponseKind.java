/*
 * Maps response kinds to single-byte wire codes; decode scans every constant and falls back to
 * UNRECOGNIZED for unknown bytes.
 */
package com.hcl.xtools.transform.tcjs.server.protocol;

public enum ResponseKind {
	
	OK(0), ERROR(1), UNRECOGNIZED(-1);
	
	public final byte code;
	
	private ResponseKind(int code) {
		this.code = (byte) code;
	}
	
	public static ResponseKind decode(byte value) {
		for(ResponseKind candidate : ResponseKind.values()) {
			if(candidate.code == value) {
				return candidate;
			}
		}
		
		return UNRECOGNIZED;
	}
}
