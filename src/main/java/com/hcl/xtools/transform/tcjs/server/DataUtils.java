package com.hcl.xtools.transform.tcjs.server;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Helpers to write/read values with DataOutput.writeUTF/DataInput.readUTF, which do not accept null.
 */
public class DataUtils {

	private DataUtils() {
	}

	/**
	 * @param path path or null
	 * @return path string, empty for null
	 */
	public static String encodePath(Path path) {
		// An empty Path also prints as "", so it decodes back as null rather than an empty path.
		return path == null ? "" : path.toString();
	}

	/**
	 * @param value string written by {@link #encodePath(Path)}
	 * @return path, null for an empty string
	 */
	public static Path decodePath(String value) {
		return value == null || value.isEmpty() ? null : Paths.get(value);
	}
}
