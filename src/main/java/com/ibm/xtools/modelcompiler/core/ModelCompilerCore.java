package com.ibm.xtools.modelcompiler.core;

import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.tcjs.IModelBuildTask;
import com.hcl.xtools.modelcompiler.common.utils.Env;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;
import com.ibm.xtools.modelcompiler.core.storage.IRTModelLoader;
import com.ibm.xtools.modelcompiler.core.storage.impl.PlatformURIResolver;
import com.ibm.xtools.modelcompiler.core.storage.impl.RTModelLoader;
import com.ibm.xtools.modelcompiler.core.tc.ITransformConfigConverter;
import com.ibm.xtools.modelcompiler.core.tc.impl.JSConverter;
import com.ibm.xtools.modelcompiler.core.tc.impl.XMLConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.URI;

/**
 * Provides instances of various commonly used model compiler classes.
 */
public class ModelCompilerCore {

	/**
	 * @return a new instance of {@link IRTModelLoader}.
	 */
	public static IRTModelLoader createModelLoader() {
		return new RTModelLoader();
	}

	/**
	 * Supported formats of transform configuration files.
	 */
	public static enum TCFormat {
		/**
		 * Legacy XML format (see {@link XMLConverter}).
		 */
		XML,
		
		/**
		 * JavaScript format (see {@link JSConverter}).
		 */
		JS,

		/**
		 * Setup automatically based on the TC file name extension or content.
		 */
		AUTO;

		/**
		 * Tries to parse the given string representation of TC file format.
		 * @param str is the {@link String} representation
		 * @return enum value, {@link #AUTO} if the value is null, or {@link #XML} if the value is not resolved.
		 */
		public static TCFormat parse(String str) {
			// A null string selects AUTO. Names match case-insensitively, so "js" and "Js" both
			// give JS.
			if (str == null) return AUTO;
			for (TCFormat tc : TCFormat.values()) {
				if (tc.name().equalsIgnoreCase(str))
					return tc;
			}

			/*
			 * Default (it is an error case to be reported by the client later on,
			 * if it passes the earlier not null check).
			 */
			return XML;
		}
	}

	/**
	 * @param format is the transform config file source format
	 * @return a instance of {@link ITransformConfigConverter}.
	 */
	public static ITransformConfigConverter createTCConverter(TCFormat format) {
		// Switching on a null format throws NullPointerException. AUTO falls to the default
		// branch, which returns the detecting converter.
		switch (format) {
		case XML: return new XMLConverter();
		case JS: return new JSConverter();
		default:
			/*
			 * AUTO detection of the passed file type.
			 */ 
			return new ITransformConfigConverter() {
				final JSConverter jsConverter = new JSConverter();
				final XMLConverter tcConverter = new XMLConverter();
				// These are kept here so the getters can answer without choosing a delegate.
				IBuildVariants buildVariants;
				Path outputLocation;

				// Every setter forwards to both delegates, so whichever one select() picks for a
				// file is already configured.
				@Override
				public void setPlatformURIResolver(IPlatformURIResolver pIPlatformURIResolver) {
					jsConverter.setPlatformURIResolver(pIPlatformURIResolver);
					tcConverter.setPlatformURIResolver(pIPlatformURIResolver);
				}

				@Override
				public void setMessageList(MessageList messageList) {
					jsConverter.setMessageList(messageList);
					tcConverter.setMessageList(messageList);
				}

				boolean matchExtension(Path file, String ...extensions) {
					String fname = file.toString();
					// Matches from the last dot onward, including the dot, so extensions must be
					// given with it: "a.tcjs" yields ".tcjs". A name without a dot never matches.
					int idx = fname.lastIndexOf('.');
					if (idx < 0)
						return false;

					fname = fname.substring(idx);
					for (String ext : extensions)
						if (ext.equalsIgnoreCase(fname))
							return true;

					return false;
				}

				ITransformConfigConverter select(Path file) {
					Path fileName = file.getFileName();
					// The extension decides first, and the content is read only when no extension
					// matches. Comparisons are exact, so ".tc" does not match ".tcjs".
					if (matchExtension(fileName, ".tc"))
						return tcConverter;
					if (matchExtension(fileName, ".tcjs", ".js"))
						return jsConverter;

					try {
						try (InputStream is = Files.newInputStream(file)) {
							byte[] magic = "<?xml".getBytes();
							byte[] buf = new byte[magic.length];
							// Only one read is made. Unless it returns five bytes equal to
							// "<?xml", the JS converter is used, and an empty file also goes to
							// JS.
							int read = is.read(buf);
							if (read == buf.length && Arrays.equals(magic, buf))
								return tcConverter;
							return jsConverter;
						}
					} catch (Exception e) {
						// A file that cannot be opened or read is handed to the XML converter.
						return tcConverter;
					}
				}

				@Override
				public IModelBuildTask convert(int step, Path tcFile) {
					// The delegate is chosen anew on every call, so one instance can convert files
					// of both formats.
					return select(tcFile).convert(step, tcFile);
				}

				@Override
				public void setBuildVariants(IBuildVariants pIBuildVariants) {
					buildVariants = pIBuildVariants;
					jsConverter.setBuildVariants(pIBuildVariants);
					tcConverter.setBuildVariants(pIBuildVariants);
				}

				@Override
				public IBuildVariants getBuildVariants() {
					return buildVariants;
				}

				@Override
				public void setOutputLocation(Path outputPath) {
					outputLocation = outputPath;
					jsConverter.setOutputLocation(outputPath);
					tcConverter.setOutputLocation(outputPath);
				}

				@Override
				public Path getOutputLocation() {
					return outputLocation;
				}
	        };
		}
	}

	/**
	 * @return the singleton {@link IModelBuildTask}.
	 */
	public static IModelBuildTask getRTComponent() {
		// Returns the static instance held by XMLConverter, so every caller shares one object.
		return XMLConverter.RTComponent;
	}

	/**
	 * @param env {@link Env} to use
	 * @param mappingFile containing global workspace (see {@link IPlatformURIResolver})
	 * @return {@link IPlatformURIResolver}
	 */
	public static IPlatformURIResolver createPlatformURIResolver(Env env, String mappingFile) {
		return new PlatformURIResolver(env).readMap(mappingFile);
	}

	/**
	 * @param env {@link Env} to use
	 * @param patterns defining the global workspace (see {@link IPlatformURIResolver})
	 * @return {@link IPlatformURIResolver}
	 */
	public static IPlatformURIResolver createPlatformURIResolver(Env env, final String[] patterns) {
		return new PlatformURIResolver(env).readPatterns(patterns);
	}

	/**
	 * Memoizes the four lookups of the delegate, each in its own map. Error reporting,
	 * serialization and getEnv pass straight through uncached.
	 */
	static class ProxyURIResolver implements IPlatformURIResolver {
		final IPlatformURIResolver delegate;
		final Map<URI, URI> uriCache = new ConcurrentHashMap<>();
		final Map<URI, URI> invUriCache = new ConcurrentHashMap<>();
		final Map<URI, Path> pathCache = new ConcurrentHashMap<>();
		final Map<Path, URI> invPathCache = new ConcurrentHashMap<>();

	    public ProxyURIResolver(IPlatformURIResolver delegate) {
	        this.delegate = delegate;
	    }

		@Override
		public URI resolveAsURI(URI uri) {
			// ConcurrentHashMap stores no null value, so a null result is not cached and the
			// delegate is asked again next time. A null key throws NullPointerException.
			URI res = uriCache.computeIfAbsent(uri, ref -> delegate.resolveAsURI(uri));
			return res;
		}

		@Override
		public Path resolveAsPath(URI uri) {
			Path ret = pathCache.computeIfAbsent(uri, ref -> delegate.resolveAsPath(uri));
			return ret;
		}

		@Override
		public URI deresolve(URI uri) {
			URI res = invUriCache.computeIfAbsent(uri, ref -> delegate.deresolve(uri));
			return res;
		}

		@Override
		public URI deresolve(Path path) {
			URI res = invPathCache.computeIfAbsent(path, ref -> delegate.deresolve(path));
			return res;
		}

		@Override
		public void reportResolverError(URI uri, MessageList messageList, Object context) {
			delegate.reportResolverError(uri, messageList, context);
		}

		@Override
		public void serialize(OutputStream os) throws IOException {
			delegate.serialize(os);
		}

		@Override
		public Env getEnv() {
			return delegate.getEnv();
		}

		@Override
		public void dispose() {
			// Only the caches are emptied. The delegate is left as it is, and later calls
			// repopulate the caches from it.
			uriCache.clear();
			invUriCache.clear();
			pathCache.clear();
			invPathCache.clear();
		}
	}
}
