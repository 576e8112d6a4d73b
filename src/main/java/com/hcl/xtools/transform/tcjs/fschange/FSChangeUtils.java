/*
 * Computes SHA-1 digests of files and recomputes them later to find which files changed. digest()
 * turns a set of paths into FileDigest records, and detectChangedFiles and isAnyChanged compare
 * those records with fresh hashes from fastSHA1. Each file is streamed through an 8 KiB buffer,
 * and the multi-file methods hash in parallel with Arrays.parallelSetAll. A file that can no
 * longer be read is treated as changed.
 */
package com.hcl.xtools.transform.tcjs.fschange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Utility class to detect changed files
 * </p>
 */
final public class FSChangeUtils {
	
	public static final class FileDigest implements Comparable<FileDigest> {
		public final byte[] digest;
		public final Path   file;
		
		public FileDigest( Path path, byte[] digest ) {
			this.file = path;
			this.digest = digest;
		}
		
		public final boolean isEmpty() {
			return (file == null);
		}
		
		/**
		 * Returns false when either digest is null, so a record without a digest never matches.
		 */
		public final boolean match( byte[] digest ) {
			return (this.digest != null && digest != null && Arrays.equals(this.digest, digest));
		}
		
		@Override
		public int compareTo(FileDigest o) {
			// Orders by path only; the digest is ignored.
			return file.compareTo(o.file);
		}
	}
	
	public static byte[] fastSHA1(Path location) throws IOException {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(8*1024);
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			
			try(ByteChannel channel = Files.newByteChannel(location, StandardOpenOption.READ)) {
				// read returns -1 at end of file. flip exposes the bytes just read to the digest,
				// and clear readies the buffer for the next read.
				while( channel.read(buffer) >= 0 ) {
					buffer.flip();
					digest.update(buffer);
					buffer.clear();
				}
				return digest.digest();
			}
		} catch( Exception ex ) {
			// Errors from an unavailable algorithm and from I/O are both wrapped as IOException.
			throw new IOException(ex);
		}
	}
	
	/**
	 * The caller owns the MessageDigest, so several files can be fed into one hash; this method
	 * never calls digest().
	 */
	public static void updateDigest(Path location, MessageDigest digest) throws IOException {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(8*1024);	
			try(ByteChannel channel = Files.newByteChannel(location, StandardOpenOption.READ)) {
				while( channel.read(buffer) >= 0 ) {
					buffer.flip();
					digest.update(buffer);
					buffer.clear();
				}
			}
		} catch( Exception ex ) {
			throw new IOException(ex);
		}
	}
	
	public static FileDigest[] digest( Path[] locations ) throws IOException {
		if( locations == null || locations.length == 0 )
			return null;
		
		final AtomicBoolean invalid = new AtomicBoolean(false);
		// The caller's array is sorted in place by normalized path, so the result follows that
		// order; for example, a/./b sorts as a/b.
		Arrays.sort(locations, (d1,d2) -> d1.normalize().compareTo(d2.normalize()));
		FileDigest[] result = new FileDigest[locations.length];
		try {
			Arrays.parallelSetAll(result, i -> {
				try {
					// A new MessageDigest is created per index because parallel tasks must not
					// share one instance.
					MessageDigest digest = MessageDigest.getInstance("SHA-1");
					updateDigest(locations[i], digest);
					return new FileDigest(locations[i], digest.digest());
				} catch(Exception ex) {
					// Any failure sets the flag, and the method then returns null instead of a
					// partly filled array.
					invalid.set(true);
				}
				return null;
			});
		}
		catch( Exception ex )
		{
			return null;
		}
		return (invalid.get() ? null : result);
	}
	
	//returns set of changed files
	public static Set<Path/*changed files*/> detectChangedFiles( FileDigest[] digest ) {
		if( digest == null || digest.length == 0 )
			return Collections.emptySet();
		Path result[] = new Path[digest.length];
		Arrays.parallelSetAll(result, i -> {
			try {
				byte[] newDigest = fastSHA1(digest[i].file);
				// A null slot marks a file whose hash is unchanged.
				return (digest[i].match(newDigest) ? null/*not changed*/ : digest[i].file);
			}
			catch( Exception ex ) {
				//assume the file is changed
				return digest[i].file;
			}
		});
		// LinkedHashSet keeps input order and drops duplicate paths.
		Set<Path> set = new LinkedHashSet<>();
		for( Path path : result )
			if( path != null )
				set.add(path);
		return set;
	}
	
	//returns any changed file; returns null if no files are changed
	public static Path isAnyChanged( FileDigest[] digest ) {
		if( digest == null || digest.length == 0 )
			return null;
		// val holds the index of a changed file, or -1 if none has been found. Tasks check it
		// first and skip hashing once a change is known. Because tasks run in parallel, the
		// reported file may be any changed one, not necessarily the first. parallelSetAll writes
		// each record back unchanged and serves only to run the checks in parallel.
		AtomicInteger val = new AtomicInteger(-1);
		Arrays.parallelSetAll(digest, i -> {
			if( val.get() == -1 ) {
				try {
					byte[] newDigest = fastSHA1(digest[i].file);
					if( ! digest[i].match(newDigest) )
						val.set(i);
				} 
				catch( Exception ex ) {
					//assume changed
					val.set(i);
				}
			}
			return digest[i];
		});
		if( val.get() == -1 )
			return null;
		return digest[val.get()].file;
	}
	
}
