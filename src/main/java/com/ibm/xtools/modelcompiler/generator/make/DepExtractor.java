/*
 * Computes the header dependencies of C/C++ files by scanning their #include lines and resolving
 * each name against an ordered list of include directories. Three static caches are shared by
 * every instance: parsed include lists per file, transitive dependency sets per file, and
 * per-directory indexes from relative name to file. Each instance merges the directory indexes
 * into its own unitFileCache at construction, and findFile consults that before probing the disk.
 * Recursion follows only files under outputDir, and the public getters report paths relative to
 * root.
 */
package com.ibm.xtools.modelcompiler.generator.make;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extracts dependencies of translation units from the files included through
 * #include "..." / #include<...> directives.
 */
public class DepExtractor
{
	static Map<Path, IncludeParser> includeParsers;
	/**
	 * A key mapped to null marks a file whose collection is still in progress, which is how
	 * collectAllDependencies detects include cycles.
	 */
	static Map<Path, Set<Path>> depCache;
	/**
	 * Values are Map<String, List<Path>> indexes keyed by include directory, stored as Object and
	 * cast back in fillFileCache.
	 */
	static Map<Path, Object> fileCache;

	/**
	 * Fast (simple) include finder
	 */
	static class IncludeParser
	{
		static final Charset UTF8_CHARSET = Charset.forName("UTF-8"); //$NON-NLS-1$
		static final CharsetDecoder UTF8_DECODER = UTF8_CHARSET.newDecoder();
		static final java.util.regex.Pattern LINES = java.util.regex.Pattern.compile(".*\r?\n"); //$NON-NLS-1$
		/**
		 * Group 1 captures the include name between the opening and closing delimiter; (?s) lets
		 * the trailing .* also consume a line terminator.
		 */
		static final java.util.regex.Pattern INCLUDE = java.util.regex.Pattern.compile("(?s)\\s*#\\s*include\\s*[<|\"]([\\w|.|\\|/|:|\\_|\\-|\\+]*)[>|\"].*"); //$NON-NLS-1$

		final Path path;
		List<String> includes;

		public IncludeParser(Path path)
		{
			this.path = path;
		}

		void addInclude(String include)
		{
			if (include != null)
			{
				if (includes == null)
					includes = new ArrayList<String>();
				includes.add(include);
			}
		}

		/**
		 * Parses at most once: a file with no includes, or one that fails to parse, is given an
		 * empty list so later calls do not reread it.
		 */
		List<String> getIncludes()
		{
			try
			{
				if (includes == null)
					parse();
			} catch (IOException e)
			{
			}
			if (includes == null)
			{
				includes = Collections.emptyList();
			}
			return includes;
		}

		void findIncludes(CharBuffer buffer)
		{
			java.util.regex.Matcher lines = LINES.matcher(buffer);
			java.util.regex.Matcher inclMatcher = null;
			while (lines.find())
			{
				CharSequence cs = lines.group();
				if (inclMatcher == null)
				{
					inclMatcher = INCLUDE.matcher(cs);
				} else
					inclMatcher.reset(cs);
				if (inclMatcher.matches())
				{
					addInclude(inclMatcher.group(1).trim());
				}
			}
		}

		void parse() throws IOException
		{
			findIncludes(path.toFile());
		}

		void findIncludes(File file)
		{
			try
			{
				// String.lines splits on \n, \r or \r\n and drops the terminators; an unreadable
				// file leaves includes null, so getIncludes returns an empty list.
				List<String> strings = new String(Files.readAllBytes(file.toPath()), UTF8_CHARSET).lines().collect(java.util.stream.Collectors.toList());
				java.util.regex.Matcher inclMatcher = null;
				for (String input : strings)
				{
					if (inclMatcher == null)
					{
						inclMatcher = INCLUDE.matcher(input);
					} else
					{
						inclMatcher.reset(input);
					}
					if (inclMatcher.matches())
					{
						addInclude(inclMatcher.group(1).trim());
					}
				}
			} catch (IOException e)
			{
				// Do nothing
			}
		}
	}

	final Path outputDir; // used to filter out external locations such as #include <string> etc
	final Path root; // root of the project
	Path[] depPaths; // include locations
	/**
	 * Maps an include name to its resolved files; seeded from the directory indexes in initDepPath
	 * and extended by every findFile miss.
	 */
	Map<String, List<Path>> unitFileCache; // per translation unit cache

	public DepExtractor(Path outputDir, Path root, Set<Path> paths)
	{
		this.root = root;
		this.outputDir = outputDir;
		initDepPath(paths);
	}

	/**
	 * None of the static caches is ever invalidated, so this must be called before changed files
	 * can be seen again.
	 */
	public static void clearCache()
	{
		if (includeParsers != null)
		{
			includeParsers.clear();
			includeParsers = null;
		}
		if (depCache != null)
		{
			depCache.clear();
			depCache = null;
		}
		if (fileCache != null)
		{
			fileCache.clear();
			fileCache = null;
		}
	}

	public final boolean matchRoot(Path path)
	{
		if (path == null)
			return false;
		return path.equals(root);
	}

	/**
	 * It collects all dependencies of translation unit including all implicitly included ones found through #include directives.
	 * To speed up collection multiple level cache (file/unit dep lists) is used.
	 */
	public Set<Path> collectAllDependencies(Path path)
	{
		if (depCache == null)
		{
			depCache = new HashMap<Path, Set<Path>>();
		}
		// Cycle example: A includes B and B includes A. collect(A) stores A->null, then recurses
		// into B; collect(B) finds A's null entry and gets an empty set, so B's result is {A}.
		Set<Path> deps = depCache.get(path); // get cached dependencies found for path
		if (deps != null)
			return deps; // no need to process file twice
		if (depCache.containsKey(path))
			return Collections.emptySet(); // protected against circular dependencies processing
		depCache.put(path, null); // prepare dependencies container in case processing file for second time (due circular dependency)
		deps = new LinkedHashSet<Path>();
		Set<String> visited = new HashSet<String>();
		List<Path> postprocess = new ArrayList<Path>(); // workspace files to be processed recursively

		// Just use collection to prevent adding objects processed 2nd time
		for (String include : getIncludes(path))
		{
			if (!visited.add(include))
				continue; // already processed dependency

			for (Path file : findFile(include))
			{
				// A file reached through two different include names is added and queued only
				// once.
				if (deps.add(file))
				{ // external locations are added to deps list but not processed recursively
					if (isWorkspaceResource(file))
						postprocess.add(file);
				}
			}
		}
		// Recursion runs after the loop so that direct includes come first in the ordered set.
		for (Path file : postprocess)
		{
			deps.addAll(collectAllDependencies(file));
		}
		if (deps.isEmpty())
		{
			deps = Collections.emptySet();
		}
		depCache.put(path, deps);
		return deps;
	}

	/**
	 * Finds the files an include resolves to within the include locations, using the per translation unit cache.
	 */
	List<Path> findFile(String file)
	{
		// With no include directories unitFileCache is an immutable empty map, so this return also
		// keeps the put below from being reached.
		if (depPaths.length == 0)
			return Collections.emptyList();
		List<Path> result = unitFileCache.get(file);
		if (result != null)
			return result;
		result = new ArrayList<Path>();
		// On a miss the directories are probed in order and the result, even an empty one, is
		// cached so the disk is not probed again for that name.
		for (Path it : depPaths) // take paths in order
		{
			Path tmp = it.resolve(file);
			if (Files.exists(tmp))
			{
				result.add(tmp);
				break; // first match wins
			}
		}
		unitFileCache.put(file, result);
		return result;
	}

	public Set<Path> collectLocalDependencies(Path path)
	{
		Set<Path> result = new LinkedHashSet<Path>();
		for (String include : getIncludes(path))
		{
			for (Path file : findFile(include))
			{
				result.add(file);
			}
		}
		return result;
	}

	boolean isWorkspaceResource(Path path)
	{
		// Path.startsWith compares whole name elements, so /out2/x does not count as lying under
		// /out.
		return path.startsWith(outputDir);
	}

	public final Set<Path> getLocalDependencies(Path path)
	{
		Set<Path> result = new LinkedHashSet<Path>();
		for (Path file : collectLocalDependencies(path))
		{
			result.add(makeRelative(file, root));
		}
		return result;
	}

	public final Set<Path> getAllDependencies(Path path)
	{
		Set<Path> result = new LinkedHashSet<Path>();
		for (Path file : collectAllDependencies(path))
		{
			result.add(makeRelative(file, root));
		}
		return result;
	}

	Path makeRelative(Path path, Path base)
	{
		if (path == null || base == null)
			return path;
		// For example, root /p and file /p/gen/a.h give gen/a.h; relativize throws if only one of
		// the two paths is absolute.
		return base.relativize(path);
	}

	static List<String> getIncludes(Path aPath)
	{
		if (includeParsers == null)
		{
			includeParsers = new HashMap<Path, IncludeParser>();
		}
		IncludeParser parser = includeParsers.get(aPath);
		if (parser == null)
		{
			parser = new IncludeParser(aPath);
			includeParsers.put(aPath, parser);
		}
		return parser.getIncludes();
	}

	void initDepPath(Set<Path> paths)
	{
		if (paths != null && !paths.isEmpty())
		{
			Set<Path> tmp = new LinkedHashSet<Path>(); // remove duplicates
			unitFileCache = new HashMap<String, List<Path>>();

			for (Path it : paths)
			{
				// Relative directories are resolved against root and normalized; absolute ones are
				// kept as given, and duplicates after resolution are dropped before indexing.
				Path path = it.isAbsolute() ? it : root.resolve(it).normalize();
				if (tmp.add(path))
				{
					fillFileCache(path);
				}
			}
			depPaths = tmp.toArray(new Path[tmp.size()]);
		} else
		{
			depPaths = new Path[0];
			unitFileCache = Collections.emptyMap();
		}
	}

	void fillFileCache(Path path)
	{
		if (fileCache == null)
		{
			fileCache = new HashMap<Path, Object>();
		}
		@SuppressWarnings("unchecked")
		Map<String, List<Path>> cache = (Map<String, List<Path>>) fileCache.get(path);
		if (cache == null)
		{
			cache = new HashMap<String, List<Path>>();
			fileCache.put(path, cache);
			doFillFileCache(cache, path, ""); //$NON-NLS-1$
		}
		// Existing keys are kept, so a name in an earlier include directory shadows the same name
		// in a later one, matching findFile's order.
		for (Map.Entry<String, List<Path>> entry : cache.entrySet())
		{
			if (!unitFileCache.containsKey(entry.getKey()))
				unitFileCache.put(entry.getKey(), entry.getValue());
		}
	}

	void doFillFileCache(Map<String, List<Path>> cache, Path path, String prefix)
	{
		File rootDir = path.toFile();
		if (!rootDir.isDirectory())
			return;
		for (File file : rootDir.listFiles())
		{
			String fileName = file.getName();
			if (file.isDirectory())
			{
				// The test is on the directory being listed, so a directory outside outputDir
				// indexes only its top-level files.
				if (isWorkspaceResource(path))
				{
					// Keys join the relative folders with '/', for example x.h found in a/b is
					// stored as a/b/x.h.
					doFillFileCache(cache, path.resolve(fileName), prefix.length() != 0 ? prefix + '/' + fileName : fileName);
				}
			} else
			{
				if (prefix.length() == 0)
				{
					addToFileCache(cache, fileName, path.resolve(fileName));
				} else
					addToFileCache(cache, prefix + '/' + fileName, path.resolve(fileName));
			}
		}
	}

	void addToFileCache(Map<String, List<Path>> cache, String file, Path path)
	{
		List<Path> value = cache.get(file);
		if (value == null)
		{
			cache.put(file, value = new ArrayList<Path>());
		}
		value.add(path);
	}
}
