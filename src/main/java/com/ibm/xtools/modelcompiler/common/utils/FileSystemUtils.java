package com.ibm.xtools.modelcompiler.common.utils;

import java.nio.file.Path;

/**
 * Path related utilities.
 *
 */
public class FileSystemUtils {
	/**
	 * Returns {@code true} if both passed in paths have a root and share the same root.
	 *
	 */
	public static boolean sameDevice(Path path1, Path path2) {
		Path root1 = path1.getRoot();
		Path root2 = path2.getRoot();

		// Relative paths have no root, so they never count as the same device.
		if (null == root1 || null == root2)
			return false;

		return root1.equals(root2);
	}
	/**
	 * Returns a relative path from path1 to path2 if both paths are absolute and share the same device name, whatever
	 * path2 is otherwise.
	 *
	 */
	public static Path makeRelative(Path path1, Path path2) {
		if (null == path1 || null == path2)
			return path2;

		if (!path1.isAbsolute() || !path2.isAbsolute())
			return path2;

		if (!sameDevice(path1, path2)) {
			return path2;
		}
		// Both paths are absolute on one root here, e.g. /a/b to /a/c/d gives ../c/d.
		return path1.relativize(path2);
	}

}
