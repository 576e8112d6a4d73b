/*
 * Caches script bytes per id for the whole process, so each source is read once and every caller
 * gets its own stream over the same bytes.
 */
package com.hcl.xtools.transform.tcjs.parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ShareableScripts {

	static final Map<String, byte[]> scripts = new ConcurrentHashMap<>();

	public static InputStream getShareableScript(String id, Supplier<InputStream> in) {
		// The supplier runs only when the id is absent; a later call with a different supplier for
		// the same id still gets the first bytes.
		byte[] bytes = scripts.computeIfAbsent(id, (k) -> {
			return readBytes(in);
		});
		return new ByteArrayInputStream(bytes);
	}

	static byte[] readBytes(Supplier<InputStream> s) {
		byte[] buff = new byte[1024];
		try (InputStream in = s.get();
				ByteArrayOutputStream out = new ByteArrayOutputStream();) {
			for (int i = -1; (i = in.read(buff)) >= 0;) {
				out.write(buff, 0, i);
			}
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A read failure prints the trace and returns an empty array, which computeIfAbsent then
		// stores for that id.
		return new byte[0];
	}
}
