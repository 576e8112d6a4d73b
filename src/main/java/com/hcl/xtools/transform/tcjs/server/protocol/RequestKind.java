/*
 * Maps request kinds to single-byte wire codes; decode scans every constant and returns
 * UNRECOGNIZED for any byte that matches none.
 */
package com.hcl.xtools.transform.tcjs.server.protocol;

public enum RequestKind {

	RTE(1), MC(2), CDT(3), CLOSE(4), UNRECOGNIZED(-1);

	public final byte code;

	private RequestKind(int code) {
		this.code = (byte) code;
	}

	public static RequestKind decode(byte value) {
		for (RequestKind candidate : RequestKind.values()) {
			if (candidate.code == value) {
				return candidate;
			}
		}

		return UNRECOGNIZED;
	}
}
