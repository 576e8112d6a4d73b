package com.hcl.xtools.modelcompiler.common.io;

import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream giving access to its internal buffer without copying it.
 */
public class SimpleByteArrayOutputStream extends ByteArrayOutputStream {

	public SimpleByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * @return the internal buffer; only the first {@link #size()} bytes are valid
	 */
	public byte[] buf() {
		// The array is shared, not copied. Later writes change it, and growing the stream replaces
		// it, so take it only after writing is done.
		return buf;
	}
}
