package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.utils.IRTFileSystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;

/**
 * A {@link ExtensibleURIConverterImpl} that filters some http URIs and reads files through the file system
 */
public final class RTURIConverter extends ExtensibleURIConverterImpl {

	/**
	 * Pattern of http URIs to be filtered.
	 */
	static final Pattern IGNORE_PATTERN = Pattern.compile("notation|xtools|gmf");

	/**
	 * My model-loader
	 */
	final RTModelLoader loader;

	/**
	 * The file system
	 */
	final IRTFileSystem fileSystem;

	/**
	 * Constructor
	 * @param loader the model-loader
	 */
	public RTURIConverter(RTModelLoader loader) {
		this.loader = loader;
		this.fileSystem = loader.getEnv().getFileSystem();
	}

	/**
	 * Checks whether an http URI matches the ignore pattern.
	 * @param uri the uri
	 * @return true when filtered
	 */
	static boolean isFiltered(URI uri) {
		// Only the "http" scheme is checked, so "https" URIs are never filtered.
		if ("http".equals(uri.scheme())) {
			final String text = uri.toString();

			// find() matches the pattern anywhere in the full URI text, not the whole string.
			return IGNORE_PATTERN.matcher(text).find();
		}
		return false;
	}

	/**
	 * Opens file URIs through the file system; all streams are buffered
	 */
	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		if (isFiltered(uri)) {
			// Throwing makes the load of this URI fail instead of reaching the network.
			throw new IOException("Filtered: " + uri);
		}
		if (uri.isFile()) {
			// The file is tracked before opening, so it is recorded even when the open fails.
			this.loader.trackLoadedFile(uri);
			InputStream in = this.fileSystem.openRead(uri);

			// A ByteArrayInputStream is already in memory, so buffering it would add nothing.
			if (!(in instanceof ByteArrayInputStream) && !(in instanceof BufferedInputStream)) {
				in = new BufferedInputStream(in);
			}
			return in;
		}
		InputStream result = super.createInputStream(uri, options);
		if (result != null && !(result instanceof BufferedInputStream)) {
			result = new BufferedInputStream(result);
		}
		return result;
	}
}
