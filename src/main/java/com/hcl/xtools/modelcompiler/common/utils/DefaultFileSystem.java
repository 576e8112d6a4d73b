/*
 * Reads and writes local files, and can serve reads from a byte cache that a background task fills
 * from a queue of paths. setPreloadQueue starts that filler on the common fork-join pool. openRead
 * uses a cached entry once and then goes to disk. cleanPreloadedData stops the filler and drops
 * the cache. A separate map of URIs to local paths, filled from the constructor text and by
 * addLinkedResource, records linked resources under keys stripped of fragment and query.
 */
package com.hcl.xtools.modelcompiler.common.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.eclipse.emf.common.util.URI;

public class DefaultFileSystem
	implements IRTFileSystem
{
	/** 
	 * <ul>
	 * 	<li>key/uri -&gt; value/path</li>
	 * </ul>
	 */	
	protected final Map<URI,Path>    linkedResources = new HashMap<>();
	
	/**
	 * Cached file content; both constructors set loaded to true, and the no-argument form holds
	 * zero bytes, which openRead treats like no entry at all.
	 */
	static final class Entry {
		final byte[] bytes;
		final boolean loaded;
		Entry( byte[] bytes ) {
			this.bytes = bytes;
			this.loaded = true;
		}
		Entry() {
			this.bytes = new byte[0]; 
			this.loaded = true;
		}
	}
	protected final Map<Path,Entry>  preloadedData = new ConcurrentHashMap<>();
	protected final AtomicBoolean preloadActive = new AtomicBoolean(false);
	
	protected BiConsumer<String,Object[]> tracer;

	
	public DefaultFileSystem(String linkedResources) {
        readLinkedResources(linkedResources);
	}

	public DefaultFileSystem setTracer(BiConsumer<String,Object[]> tracer) {
		this.tracer = tracer;
		return this;
	}

	public DefaultFileSystem setPreloadQueue(Collection<Path> paths) {
		if( paths == null ) { return this; }
		// The queue is copied when the task is created, so later changes to the caller's
		// collection do not affect which files are preloaded.
		ForkJoinPool.commonPool().submit( new Callable<Void>() {
			
			final Deque<Path> preloadQueue;
			{
			    preloadQueue = new ArrayDeque<>(paths);
			}
			
			@Override
			public Void call() throws Exception {
				preloadActive.set(true);
				// Stops early once preloadActive is cleared, for example by cleanPreloadedData; a
				// path that already has an entry, including one openRead has consumed, is not read
				// again.
				while( !preloadQueue.isEmpty() && preloadActive.get() ) {
					Path path = preloadQueue.poll();
					try {
						Entry entry = preloadedData.get(path);
						if( entry == null ) {
							entry = new Entry( Files.readAllBytes(path) );
							trace("Preloading: %s", path);
							preloadedData.put( path, entry );
						}
					}
					catch( Exception e ) {
						// A failed read stores an empty entry so openRead falls back to reading
						// the file from disk.
						preloadedData.put( path, new Entry() );
					}						
				}
				preloadActive.set(false);
				return null;
			}			
		});
		return this;
	}
	
	protected void trace( String msg, Object... args ) {
		if( tracer != null ) {
			tracer.accept(msg, args);
		}
	}

	/**
	 * Reads alternating lines: a URI followed by its location path.
	 */
	protected void readLinkedResources(String file) {
		if( file == null ) { return; }
		try( BufferedReader reader = new BufferedReader(new StringReader(file)) ) {
	        String line = null;
	        int state = 0;
	        String uri = null, location = null;
	        // Lines pair up as URI then location; a trailing line without a partner is dropped,
	        // and an I/O error empties the whole map.
	        while( (line = reader.readLine()) != null ) {
	            switch( state ) {
	                case 0:
	                    uri = line;
	                    state = 1;
	                    break;

	                case 1:
	                    location = line;
                        addLinkedResource(uri, location);
                        uri = location = null;
	                    state = 0;
	                    break;
	            }
	        }
		}
		catch( IOException ex ) {
		    this.linkedResources.clear();
		}
	}
	
	void addLinkedResource(String strUri, String location) {
	    if( strUri == null || location == null) { return; }
	    URI uri = URI.createURI(strUri);
        Path path  = Paths.get(location);
        addLinkedResource(uri, path);	    
	}
	
	@Override
	public InputStream openRead( Path path ) throws IOException {
		try {
			Entry entry = preloadedData.get(path);
			if( entry == null || entry.bytes == null || entry.bytes.length == 0 ) {
				return Files.newInputStream(path);
			}
			else {
				return new ByteArrayInputStream(entry.bytes);
			}			
		}
		finally {
			// Runs whether or not the open succeeded and replaces the entry with an empty one, so
			// cached bytes serve one read only, and a preload that has not yet reached this path
			// skips it.
			preloadedData.put(path, new Entry() );
		}
	}
	
	@Override
	public InputStream openRead( URI uri ) throws IOException {
		if( uri.isFile() ) {
			return openRead(Paths.get(uri.toFileString()));
		}
		else {
			throw new IOException("Unsupported URI scheme: " + uri.toString()); 
		}
	}

	@Override
	public OutputStream openWrite( Path path ) throws IOException {
		return Files.newOutputStream(path);
	}

	@Override
	public OutputStream openWrite( URI uri ) throws IOException {
		if( uri.isFile() ) {
			return openWrite(Paths.get(uri.toFileString()));
		}
		else {
			throw new IOException("Unsupported URI scheme: " + uri.toString()); 
		}
	}

	@Override
	public boolean isLinkedResource( URI uri ) {
		// Fragment and query are removed before lookup, matching how keys are stored, so a URI
		// with "#frag" or "?q" appended finds the same entry as the bare URI.
		return linkedResources.containsKey(uri.trimFragment().trimQuery());
	}
	
	@Override
	public void addLinkedResource( URI uri, Path path ) {
		if( uri != null && path != null ) {
			linkedResources.put(uri.trimFragment().trimQuery(), path);
		}
		else if( uri != null && path == null ) {
			linkedResources.remove(uri.trimFragment().trimQuery());
		}
	}
	
	public void cleanPreloadedData() {
		preloadActive.set(false);
		preloadedData.clear();
	}
}
