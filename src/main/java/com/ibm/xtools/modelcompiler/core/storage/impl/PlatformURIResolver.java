/*
 * Maps workspace project names to file-system folders, so EMF platform:/resource URIs can be
 * turned into file paths and file URIs can be turned back into platform URIs. The project table
 * comes from map text or map files made of name=path lines, or from scanning folders given as
 * --root patterns. It is kept both as a name lookup and as a list that is sorted after each map
 * read. resolveAsPath and resolveAsURI use the name lookup, while deresolve walks the sorted list
 * and caches every answer. Resolver errors are reported once per missing project, and dispose
 * empties all tables.
 */
package com.ibm.xtools.modelcompiler.core.storage.impl;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.Message;
import com.hcl.xtools.modelcompiler.common.messages.MessageKind;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.modelcompiler.common.utils.VarReplacer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;

public class PlatformURIResolver implements IPlatformURIResolver
{
  /**
   * Pairs a project name with its folder for the prefix search in deresolve.
   */
  static class Entry
  {
    final String projectName;
    final Path path;

    Entry(String name, Path path)
    {
      this.projectName = name;
      this.path = path;
    }
  }

  final Env env;
  /**
   * Project name to folder; a later entry with the same name replaces the earlier value.
   */
  final Map<String, Path> map = new HashMap<>();
  /**
   * Holds the same pairs as map; readMapFile re-sorts it after its loop, so longer, nested folders
   * come ahead of their parents.
   */
  final List<Entry> projectPaths = new ArrayList<>();
  /**
   * Cache of deresolve results keyed by the full file URI, fragment included; being a
   * ConcurrentHashMap, its computeIfAbsent runs atomically per key.
   */
  final Map<URI, URI> inverseMap = new ConcurrentHashMap<>();
  /**
   * Projects already reported as missing, kept in first-seen order, so each one is reported only
   * once.
   */
  final Set<String> unresolvedProjects = new LinkedHashSet<>();
  /**
   * Linked-resource URIs that have already been warned about; each URI is warned about once.
   */
  final Set<URI> linkedResources = new HashSet<>();
  final VarReplacer replacer;
  /**
   * Base for relative paths; readMapFile(Path) points it at the map file's folder while reading
   * and restores it afterwards.
   */
  Path cwd;

  public PlatformURIResolver(Env env)
  {
    this.env = env;
    this.replacer = new VarReplacer(env);
    cwd = env.getCWD();
  }

  public PlatformURIResolver readMap(String map)
  {
    readMapFile(map);
    return this;
  }


  /**
   * Each pattern is variable-replaced and trimmed, and relative paths are resolved against cwd. A
   * folder is scanned with MapFileGenerator, a regular file is read as a map file, and anything
   * else is skipped.
   */
  public PlatformURIResolver readPatterns(String... patterns)
  {
    boolean parsed = false;

    for (String rawPattern : patterns) 
    {
      env.getMessageList().trace("Processing --root pattern %s", rawPattern);

      String pattern = replacer.replace(rawPattern).trim();
      String pathText = null;
      boolean subFolders = false;

      if (pattern.endsWith("*"))
      {
        subFolders = true;
        pathText = pattern.substring(0, pattern.indexOf('*'));
      }
      else
      {
        pathText = pattern;
      }

      try
      {
        Path path = Paths.get(pathText);

        if (!path.isAbsolute())
        {
          path = cwd.resolve(path);
        }

        path = path.normalize();

        if (Files.isDirectory(path)) 
        { 
          env.getMessageList().trace("Reading --root directory %s", path);
          parsed = true;
          MapFileGenerator generator = new MapFileGenerator(this, env.getMessageList(), path);
          if (subFolders)
          {
            generator.setOption(MapFileGenerator.Options.ScanSubfolders);
          }
          generator.generate(); 
        }
        else if (Files.exists(path) && Files.isRegularFile(path)) 
        {
          env.getMessageList().trace("Reading --root map file %s", path);
          parsed = true;
          readMapFile(path); 
        }
      }
      catch (Exception e)
      {
        // A failing pattern is only logged as a debug message, and the loop moves on to the next
        // one.
        env.getMessageList().add(new Message(MessageKind.DEBUG, e));
      }
    }

    // When no pattern named an existing folder or file, which includes an empty pattern list, cwd
    // is scanned with subfolders.
    if (!parsed) 
    {
      MapFileGenerator generator = new MapFileGenerator(this, env.getMessageList(), cwd);
      generator.setOption(MapFileGenerator.Options.ScanSubfolders);
      generator.generate(); 
    }

    return this;
  }

  /**
   * Parses map content passed in as a string; any read error becomes an IllegalArgumentException
   * that carries the cause.
   */
  protected void readMapFile(String text)
  {
    try (BufferedReader reader = new BufferedReader(new StringReader(text)))
    {
      readMapFile(reader);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot read map file: ", e);
    }
  }

  protected void readMapFile(Path path)
  {
    try (BufferedReader reader = Files.newBufferedReader(path))
    {
      // Relative entries in a map file resolve against the file's own folder; the finally block
      // resets cwd even when reading fails.
      cwd = path.getParent();
      readMapFile(reader);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Cannot open map file: " + path);
    }
    finally
    {
      cwd = env.getCWD();
    }
  }

  /**
   * Only lines containing '=' count, and the first '=' splits them, so a path may itself contain
   * '='. Both sides are trimmed, and variables in the path are replaced.
   */
  protected void readMapFile(BufferedReader reader) throws IOException 
  {
    VarReplacer varReplacer = new VarReplacer(env);
    String line = null;

    while ((line = reader.readLine()) != null)
    {
      int sep = line.indexOf('=');

      if (sep < 0)
      {
        continue;
      }

      String project = line.substring(0, sep).trim();
      Path projectPath = Paths.get(varReplacer.replace(line.substring(sep + 1).trim(), false));

      // Relative or missing paths are retried against cwd; an absolute path comes out unchanged,
      // because Path.resolve returns an absolute argument as is.
      if (!Files.exists(projectPath) || !projectPath.isAbsolute())
      {
        projectPath = cwd.resolve(projectPath).normalize();
      }

      // Entries whose path still does not exist are dropped silently. A file entry registers its
      // parent folder, so "P=/w/p/.project" maps P to /w/p.
      if (Files.exists(projectPath)) 
      {
        boolean add = false;

        if (Files.isRegularFile(projectPath)) 
        {
          projectPath = projectPath.getParent();
          add = true;
        }
        else if (Files.isDirectory(projectPath)) 
        {
          add = true;
        }

        if (add) 
        {
          internalAddMap(project, projectPath);
        }
      }
    }

    // descending order, so nested project paths come before their parents
    projectPaths.sort((s1, s2) -> s2.path.compareTo(s1.path)); 
  }

  /**
   * Does not sort projectPaths; readMapFile sorts the list after its loop.
   */
  void internalAddMap(String project, Path projectPath)
  {
    map.put(project, projectPath);
    projectPaths.add(new Entry(project, projectPath));
  }

  @Override
  public URI resolveAsURI(URI uri)
  {
    // resolveAsPath repeats this check, but the set's add returns false the second time, so one
    // resolveAsURI call warns only once.
    if (env.getFileSystem().isLinkedResource(uri) && linkedResources.add(uri))
    {
      env.getMessageList().formatWarning("URI %s corresponds to linked resource. Linked resources are not yet supported", uri);
    }

    String fragment = uri.fragment();
    String query = uri.query();
    Path path = resolveAsPath(uri);

    // A null path means the project has no mapping.
    if (path == null)
    {
      return null;
    }

    URI fileURI = URI.createFileURI(path.toString());

    // A non-empty fragment takes precedence; the query is kept only when there is no fragment at
    // all.
    if ((fragment != null) && (fragment.length() != 0))
    {
      return fileURI.appendFragment(fragment);
    }
    else if (query != null)
    {
      return fileURI.appendQuery(query);
    }

    return fileURI;
  }

  @Override
  public Path resolveAsPath(URI uri)
  {
    if (env.getFileSystem().isLinkedResource(uri) && linkedResources.add(uri))
    {
      env.getMessageList().formatWarning("URI %s corresponds to linked resource. Linked resources are not yet supported", uri);
    }

    if (!uri.isPlatformResource())
    {
      // Only platform:/resource URIs are accepted; any other URI throws.
      throw new IllegalArgumentException("Platform resource URI expected: " + uri);
    }

    uri = uri.trimFragment();
    // Segment 0 is "resource" and segment 1 is the project name, decoded from URI escaping.
    String project = URI.decode(uri.segment(1));
    Path projectPath = map.get(project);

    if (projectPath != null)
    {
      StringBuilder sb = new StringBuilder();

      // The remaining segments are decoded and joined with the platform separator, so
      // platform:/resource/P/a/b.emx gives the folder of P resolved with a/b.emx. With no further
      // segments, the project folder itself is returned.
      for (int i = 2; i < uri.segmentCount(); i++)
      {
        if (sb.length() > 0)
        {
          sb.append(File.separator);
        }

        sb.append(URI.decode(uri.segment(i)));
      }

      return projectPath.resolve(sb.toString());
    }

    return null;
  }

  /**
   * Builds platform:/resource/<project>/<relative path> with forward slashes, has EMF encode the
   * segments, and adds the fragment.
   */
  protected URI makePlatformResourceURI(String projectName, Path relativePath, String fragment)
  {
    Path path = Paths.get(projectName).resolve(relativePath);
    return URI.createPlatformResourceURI(Env.toUnixPath(path), true).appendFragment(fragment);
  }

  /**
   * Returns the real path when the file exists; otherwise only the parent is made real, so a file
   * not yet written still maps through a linked folder. Any error, such as a missing parent,
   * returns the input unchanged.
   */
  protected Path resolveSymbolicLinks(Path path)
  {
    try 
    {
      if (Files.exists(path))
      {
        return path.toRealPath();
      }
      return path.getParent().toRealPath().resolve(path.getFileName());
    }
    catch (Exception e)
    {
      return path;
    }
  }

  @Override
  public URI deresolve(URI uri)
  {
    if (uri == null)
    {
      return null;
    }

    if (!uri.isFile())
    {
      // Non-file URIs, platform ones included, pass through unchanged.
      return uri;
    }

    final String fragment = uri.fragment();

    // The result is computed once per URI and cached, misses included; a miss caches the input URI
    // itself.
    URI map = inverseMap.computeIfAbsent(uri, key -> {

        Path path = Paths.get(uri.toFileString());

        for (Entry entry : projectPaths)
        {
          // The first match wins. With entries /w/p/sub (Sub) and /w/p (P), the file
          // /w/p/sub/x.emx yields platform:/resource/Sub/x.emx rather than P/sub/x.emx.
          if (path.startsWith(entry.path)) 
          {
            return makePlatformResourceURI(entry.projectName, entry.path.relativize(path), fragment);
          }
        }

        // retry with symbolic links resolved on both sides
        path = resolveSymbolicLinks(path);

        for (Entry entry : projectPaths)
        {
          Path entryRealPath = resolveSymbolicLinks(entry.path);

          if (path.startsWith(entryRealPath))
          {
            return makePlatformResourceURI(entry.projectName, entryRealPath.relativize(path), fragment);
          }
        }

        return uri;
    });

    return map;
  }

  @Override
  public URI deresolve(Path path)
  {
    // Converts the path to a file URI first; a null path gives null.
    return (path != null) ? deresolve(URI.createFileURI(path.toString())) : null;
  }

  @Override
  public void reportResolverError(URI uri, MessageList messages, Object context)
  {
    if ((uri != null) && uri.isPlatformResource()) 
    {
      String project = URI.decode(uri.segment(1));
      Path projectPath = map.get(project);

      // The missing-project error appears once per project until dispose, while the context string
      // is added as an error on every call.
      if ((projectPath == null) && unresolvedProjects.add(project))
      {
        messages.formatError("Can not find path for project '%s'", project);
      }

      if (context instanceof String)
      {
        messages.add(new Message(MessageKind.ERROR, (String) context));
      }
    }
  }

  @Override
  public void serialize(OutputStream out) throws IOException
  {
    // Writes one name=path line per project in UTF-8 with the platform line separator, the form
    // readMapFile reads back; the order follows HashMap iteration.
    for (Map.Entry<String, Path> entry : map.entrySet())
    {
      out.write(entry.getKey().getBytes("UTF-8"));
      out.write("=".getBytes("UTF-8"));
      out.write(entry.getValue().toString().getBytes("UTF-8"));
      out.write(System.lineSeparator().getBytes("UTF-8"));
    }
  }

  @Override
  public Env getEnv()
  {
    return env;
  }
  
  @Override
  public void dispose()
  {
    // env and cwd are left in place, so the resolver can be filled again afterwards.
    map.clear();
    projectPaths.clear();
    inverseMap.clear();
    unresolvedProjects.clear();
    linkedResources.clear();
  }

  public String getProjectAbsolutePath(String project) 
  {
    // Null or empty names and unmapped projects all give null.
    if (project != null && !project.isEmpty())
    {
      Path path = map.get(project);
      return path == null ? null : path.toString();  
    }
    else
    {
      return null;
    }
  }
}
