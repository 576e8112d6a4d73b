/*
 * Maps references to file-system paths using a table of named workspace folders. A
 * "${workspaceFolder:name}" or "${ws:name}" variable becomes that folder's file URI. A platform
 * resource resolves under the folder registered for its project segment, a file URI converts
 * directly, and any other string is taken as a plain path.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IPathResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;

public class PathResolver implements IPathResolver {

	public static final IPathResolver DEFAULT_PATH_RESOLVER = new PathResolver();

	/**
	 * Group 2 captures the folder name, limited to word characters.
	 */
	public static final Pattern WS_FOLDER_REF = Pattern.compile("\\$\\{(workspaceFolder|ws):(\\w+)\\}");

	final Map<String, Path> wsFolders;

	public PathResolver() {
		this.wsFolders = new HashMap<>();
	}

	/**
	 * A null map is replaced by an empty one; otherwise the caller's map is kept as is, so
	 * addWsFolder writes into it.
	 */
	public PathResolver(Map<String, Path> wsFolders) {
		if (wsFolders == null) {
			wsFolders = new HashMap<>();
		}
		this.wsFolders = wsFolders;
	}

	public void addWsFolder(String folder, Path path) {
		this.wsFolders.put(folder, path);
	}

	@Override
	public InputStream openInputStream(String ref) throws IOException {
		Path path = resolveRef(ref);
		if (path == null) {
			throw new IOException("Cannot resolve ref: " + ref);
		}
		return Files.newInputStream(path);
	}

	@Override
	public String convertToPlatform(Path path) {
		return URI.createFileURI(path.toString()).toString();
	}

	@Override
	public String resolveVariables(String ref) {
		Matcher m = WS_FOLDER_REF.matcher(ref);
		// Only the first variable is replaced; an unregistered folder name leaves the reference
		// unchanged.
		if (m.find()) {
			String folderName = m.group(2);
			Path folderPath = wsFolders.get(folderName);
			if (folderPath != null) {
				// construct new ref
				var sb = new StringBuilder();
				sb.append(ref.substring(0, m.start()));
				sb.append(convertToPlatform(folderPath));
				sb.append(ref.substring(m.end()));
				ref = sb.toString();
			}
		}
		return ref;
	}

	public Path resolveRef(String ref) {
		// Decoding first turns escapes such as %20 into plain characters before the prefix checks.
		ref = URI.decode(ref);
		if (ref.startsWith("platform:/resource") || ref.startsWith("file:")) {
			URI uri = URI.createURI(ref);
			if (uri.isFile()) {
				return Paths.get(uri.toFileString());
			} else if (uri.isPlatformResource()) {
				return resolvePlatformResource(uri);
			}
		}
		else {
			return Paths.get(ref);
		}

		// else unknown URI
		return null;
	}

	@Override
	public Path resolvePlatformURI(String ref) {
		return resolveRef(ref);
	}

	/**
	 * Example: platform:/resource/projA/src/a.tc takes projA's folder and resolves "src" and
	 * "a.tc", joined with the platform separator, beneath it. An unregistered project yields null;
	 * any fragment is dropped first.
	 */
	protected Path resolvePlatformResource(URI uri) {
		uri = uri.trimFragment();
		String project = uri.segment(1);
		Path projectPath = wsFolders.get(project);
		if (projectPath == null) {
			return null;
		}
		var sb = new StringBuilder();
		for (int i = 2; i < uri.segmentCount(); i++) {
			if (sb.length() > 0) {
				sb.append(File.separator);
			}
			sb.append(uri.segment(i));
		}
		return projectPath.resolve(sb.toString());
	}
}
