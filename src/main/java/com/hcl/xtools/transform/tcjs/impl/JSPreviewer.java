/*
 * Previews transformation-configuration scripts by running a JSLoader over a set of collected
 * files and translating between file-system paths and Eclipse-style URIs. Files are added with
 * addFile and may be scoped to a project with setScope; execute hands them to the loader, runs it
 * and forwards its messages to an optional callback. The inner resolver, installed on the loader,
 * turns paths under the project directory into platform:/resource URIs and other paths into file:
 * URIs, and reverses that mapping. getTops and getTC use the same resolver to convert between the
 * loader's ids and paths.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.TCJSFacade;
import com.hcl.xtools.transform.tcjs.api.IJSLoader;
import com.hcl.xtools.transform.tcjs.api.IJSPreviewer;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.api.IPathResolver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.URI;

/**
 * Implementation of IJSPreviewer as enhanced interface
 */
public class JSPreviewer implements IJSPreviewer {

    /**
     * Common Eclipse Resource URI
     */
    //@formatter:off
    public static final String platformResource = "platform:/resource";
    /**
     * Common Eclipse File URI
     */
    public static final String file = "file:";
    //@formatter:on

    final Set<Path> files = new LinkedHashSet<Path>();
    /**
     * Defaults to the file: scheme with an empty prefixPath, which means no project scope is set
     * and every path becomes a file URI.
     */
    String prefix = file;
    String prefixPath = "";
    final IJSLoader loader;

    /**
     * Simplified JS Resolver
     */
    class JSPreviewResolver implements IPathResolver {

        /* (non-Javadoc)
         * @see com.hcl.xtools.transform.tcjs.api.IPathResolver#openInputStream(java.lang.String)
         */
        public InputStream openInputStream(String pathStr) throws IOException {
            return Files.newInputStream(resolvePlatformURI(pathStr));
        }

        /**
         * Convert a file system path string to a platform URI string
         */
        public String convertToPlatform(String pathStr) {
            // With a scope, backslashes are made forward slashes before matching; e.g. prefixPath
            // "/ws/proj", project "proj" and path "/ws/proj/src/a.js" give
            // "platform:/resource/proj/src/a.js".
            if (!prefixPath.isEmpty()) {
                String pathString = pathStr.replaceAll("\\\\", "/");
                if (pathString.startsWith(prefixPath)) {
                    return URI.createURI(prefix + pathString.substring(prefixPath.length()), true,
                            1).toString();
                }
            }
            // Paths outside the project, or any path when no scope is set, become file URIs.
            return URI.createFileURI(pathStr).toString();
        }

        /* (non-Javadoc)
         * @see com.hcl.xtools.transform.tcjs.api.IPathResolver#convertToPlatform(java.nio.file.Path)
         */
        public String convertToPlatform(Path path) {
            return convertToPlatform(path.toString());
        }

        /* (non-Javadoc)
         * @see com.hcl.xtools.transform.tcjs.api.IPathResolver#resolvePlatformURI(java.lang.String)
         */
        public Path resolvePlatformURI(String ref) {
            // File URIs are turned back into file-system paths.
            if (ref.startsWith(file)) {
                URI uri = URI.createURI(ref);
                return Paths.get(uri.toFileString());
            }
            // Reverses convertToPlatform: the encoded remainder after the prefix is decoded and
            // appended to prefixPath, e.g. "platform:/resource/proj/src/a.js" becomes
            // "/ws/proj/src/a.js".
            if (!prefixPath.isEmpty() && ref.startsWith(prefix)) {
                return Paths.get(prefixPath + URI.decode(ref.substring(prefix.length())));
            }
            // Anything else is taken as a plain path string.
            return Paths.get(ref);
        }
    }


    final JSPreviewResolver resolver = new JSPreviewResolver();


    /**
     * Simple constructor
     */
    public JSPreviewer() {
        // The resolver is installed before any file is added, so every loader id is in the URI
        // form this class produces.
        this.loader = TCJSFacade.createLoader();
        this.loader.setPathResolver(this.resolver);
        this.loader.setProgressMonitor(new DefaultProgressMonitor());
    }

    /* (non-Javadoc)
     * @see com.hcl.xtools.transform.tcjs.api.IJSPreviewer#execute()
     */
    @Override
    public void execute() {
        execute(null);
    }

    /* (non-Javadoc)
     * @see com.hcl.xtools.transform.tcjs.api.IJSPreviewer#execute(java.util.function.Consumer)
     */
    @Override
    public void execute(final Consumer<EvalError> onEvalMessage) {
        // With no files the loader is never executed, so no messages are delivered.
        if (this.files.isEmpty()) {
            return;
        }
        for (Path file : this.files) {
            this.loader.addPath(file);
        }
        // Runs with unresolved references treated as errors, no pre/post processing and closure
        // loading on.
        this.loader.execute();
        if (onEvalMessage != null) {
            this.loader.getMessages().forEach(mess -> onEvalMessage.accept(mess));
        }
    }

    /* (non-Javadoc)
     * @see com.hcl.xtools.transform.tcjs.api.IJSPreviewer#setScope(java.lang.String, java.lang.String)
     */
    @Override
    public void setScope(String projectName, String projectFullPath) {
        // Both values are needed; if either is null the scope stays as it was.
        if (projectName != null && projectFullPath != null) {
            String encodedProjName = URI.encodeSegment(projectName, true);
            this.prefix = platformResource + "/" + encodedProjName;
            this.prefixPath = projectFullPath;
        }
    }

    /* (non-Javadoc)
     * @see com.hcl.xtools.transform.tcjs.api.IJSPreviewer#addFile(java.lang.String)
     */
    @Override
    public void addFile(String file) {
        if (file == null) {
            return;
        }
        // String paths are normalized, while Path arguments are stored as given; the set drops
        // exact duplicates.
        this.files.add(Paths.get(file).normalize());
    }

    /* (non-Javadoc)
     * @see com.hcl.xtools.transform.tcjs.api.IJSPreviewer#addFile(java.nio.file.Path)
     */
    @Override
    public void addFile(Path path) {
        if (path == null) {
            return;
        }
        this.files.add(path);
    }

    /**
     *
     * @return Set<String>
     */
    @Override
    public Set<String> getTops() {
        Set<String> tops = new LinkedHashSet<String>();
        if (this.loader != null) {
            for (String top : loader.getTops()) {
                // Each top id is turned back into a path string with forward slashes, so callers
                // get paths rather than URIs.
                tops.add(this.resolver.resolvePlatformURI(top).toString().replaceAll("\\\\", "/"));
            }
            return tops;
        }
        return tops;
    }

    /**
     * See IJSPreviewer
     */
    @Override
    public IJSTransformConfiguration getTC(String fullPathString) {
        // The full path is converted into the same id form the loader uses, so lookups match ids
        // created in addPath.
        String id = this.resolver.convertToPlatform(fullPathString);
        if (this.loader != null && id != null) {
            return this.loader.getTC(id);
        }
        return null;
    }
}
