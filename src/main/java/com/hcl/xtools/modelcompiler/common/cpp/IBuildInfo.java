package com.hcl.xtools.modelcompiler.common.cpp;

import java.nio.file.Path;
import java.util.Collection;

public interface IBuildInfo {

	interface Entry {
		Path getLocation();

		String getCommand();

		String[] getArguments();

		/**
		 *
		 * @return true if this package needs the final environment that includes rtperl.
		 */
		default boolean needsEnv() {
			// A null command never needs the environment. Any command containing "rtperl" anywhere
			// does.
			if (getCommand() != null && getCommand().indexOf("rtperl") >= 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	Collection<Entry> getRoots();

	Entry getBuildEntry(Path path);
}
