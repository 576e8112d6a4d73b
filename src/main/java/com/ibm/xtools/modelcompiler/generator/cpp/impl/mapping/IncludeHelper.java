/*
 * Resolves a C++ include to the CPPSourceFile it names by walking its relative path through the
 * model's container tree, and caches the answer as an extension on the include. A second extension
 * on each container caches name lookups among that container's resources, including misses.
 * findSourceFile is the entry point, and getSourceFile and setSourceFile read and write the
 * per-include cache.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping;

import com.ibm.xtools.cpp2.model.CPPContainer;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPResource;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.modelcompiler.models.cpp.util.ExtensionHelper;
import com.ibm.xtools.modelcompiler.models.cpp.util.ICPPModelExtension;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class IncludeHelper implements ICPPModelExtension {

	public static final String ID = "IncludeHelper";

	@Override
	public String getID() {
		return ID;
	}

	CPPSourceFile file;

	public void set(CPPSourceFile file) {
		this.file = file;
	}

	public CPPSourceFile get() {
		return file;
	}

	// *** caching ***

	static class FileCache implements ICPPModelExtension {

		static final String ID = "FileCache";
		// cached marker for names with no matching resource
		static final Object NO = new Object();

		final Map<String, Object> resources = new HashMap<>(3);

		@Override
		public String getID() {
			return ID;
		}

		/**
		 * Matches a resource whose name equals the segment, or whose name plus .h does, so segment
		 * Foo.h matches a resource named Foo; the first match in resource order wins. The hit or
		 * miss is stored per name, so later changes to the container's resources go unseen for
		 * names already asked.
		 */
		public static CPPResource getResource(CPPContainer container,
				String name) {
			FileCache helper = (FileCache) ExtensionHelper.getExtension(
					container, ID);
			if (helper == null) {
				helper = new FileCache();
				container.getExtension().add(helper);
			}
			Object v = helper.resources.computeIfAbsent(name, key -> {
				for (CPPResource res : container.getResources()) {
					String tmp = res.getName() + ".h";
					if (name.equals(res.getName()) || name.equals(tmp))
						return res;
				}
				return NO;
			});
			return v == NO ? null : (CPPResource) v;
		}
	}

	// *** API ***

	public static CPPSourceFile getSourceFile(CPPInclude include) {
		// Even a read attaches an empty helper when none exists, so an include with no cached file
		// returns null but gains the extension.
		IncludeHelper helper = (IncludeHelper) ExtensionHelper.getExtension(
				include, ID);
		if (helper == null) {
			helper = new IncludeHelper();
			include.getExtension().add(helper);
		}
		return helper.get();
	}

	public static void setSourceFile(CPPInclude include, CPPSourceFile file) {
		IncludeHelper helper = (IncludeHelper) ExtensionHelper.getExtension(
				include, ID);
		if (helper == null) {
			helper = new IncludeHelper();
			include.getExtension().add(helper);
		}
		helper.set(file);
	}

	/**
	 * Only relative names are walked, starting at the container of the file that holds the
	 * include. For ../util/Foo.h included from a file in container B under A, .. moves to A, util
	 * must name a container in A, and Foo.h matches a source file named Foo there.
	 */
	public static CPPSourceFile findSourceFile(CPPInclude include) {
		CPPSourceFile result = getSourceFile(include);
		if (result != null)
			return result;
		String name = include.getFilename();
		if (name == null || name.length() == 0)
			return null;
		Path path = Paths.get(name);
		if (path.isAbsolute())
			return null;

		CPPContainer container = include.getSourceFile().getContainer();

		for (Path segment : path) {
			String n = segment.getFileName().toString();
			if (n.equals("."))
				continue;
			if (n.equals("..")) {
				container = container.getContainer();
				if (container == null) // can not continue
					return null;
				continue;
			}

			CPPResource res = FileCache.getResource(container, n);
			if (res == null) // can not continue
				return null;

			// The first source file found ends the walk, even if segments remain.
			if (res instanceof CPPSourceFile) {
				result = (CPPSourceFile) res;
				break;
			}
			if (res instanceof CPPContainer) {
				container = (CPPContainer) res;
				continue;
			}
		}

		// Only a found file is cached on the include; a failed lookup is walked again on the next
		// call, though its name misses stay cached per container.
		if (result != null) {
			setSourceFile(include, result);
		}

		return result;
	}
}
