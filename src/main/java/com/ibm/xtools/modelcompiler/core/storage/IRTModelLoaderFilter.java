package com.ibm.xtools.modelcompiler.core.storage;

import java.nio.file.Path;

/**
 * Decides which model files the loader may load.
 */
public interface IRTModelLoaderFilter {

	/**
	 * Returns false for a file that must be left out of loading.
	 */
	public boolean isIncluded(Path path);
}
