/*
 * Persists per-root-configuration build state across runs: file digests, a code generation status
 * byte, an optional build entry and an optional build variants config. The static methods forward
 * to impl, which starts as the no-op EmptyStore and becomes a FileStore once setLocation gets a
 * file URI. Getters load and cache each root's data on first use, updateFileDigest and
 * setCodegenProblemsStatus record changes, and save then writes changed data and deletes dropped
 * files. I/O failures go to error, which uses the calling thread's handler or standard error.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo;
import com.hcl.xtools.modelcompiler.common.cpp.IBuildInfo.Entry;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.transform.tcjs.fschange.FSChangeUtils.FileDigest;
import com.hcl.xtools.transform.tcjs.impl.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.common.util.URI;

public class StateStore
{
	/**
	 * Written first in every digest file; load treats a file with any other number as holding no
	 * data, so bumping it makes files in an older layout be ignored rather than misread.
	 */
	static final int VERSION = 3;
	
	static final String DIGEST_DATA_FILE = ".digest";			// $NON-NLS$
	
	enum CleanupActionKind
	{
		DIGEST
	}
	
	/**
	 * Status bytes kept per root and written as one byte in each digest file; NOINFO is what the
	 * empty store and a missing or unreadable file report.
	 */
	public static final byte CODEGEN_NOINFO = 1;
	public static final byte CODEGEN_PROBLEMS = 2;
	public static final byte CODEGEN_SUCCESS = 3;
	
	/**
	 * A pending deletion of one root's digest file, carried out by FileStore.save.
	 */
	static class CleanupAction implements Comparable<CleanupAction>
	{
		CleanupAction(Path path, CleanupActionKind kind)
		{
			this.rootConfig = path;
			this.kind = kind;
		}
		
		/**
		 * Orders by path, then kind; the skip-list set uses this instead of equals, so two actions
		 * with the same path and DIGEST kind compare as 0 and count as one, which lets
		 * updateDigest remove an action by building a new, equal one.
		 */
		@Override
		public int compareTo(CleanupAction o)
		{
			int v = rootConfig.compareTo(o.rootConfig);
			if( v==0 )
			{
				v = kind.ordinal() - o.kind.ordinal();
			}
			return v;
		}
		
		final CleanupActionKind kind;
		final Path rootConfig;
	}
	
	/**
	 * Build command record stored in the optional BuildInfo block of a digest file.
	 */
	public static class BuildEntry implements IBuildInfo.Entry
	{
		public BuildEntry(String location, String command, String[] arguments)
		{
			this.command = command;
			this.arguments = arguments;
			this.location = location;
		}
		
		@Override
		public Path getLocation()
		{
			// The location is kept as a string because it is written and read with writeUTF; each
			// call builds a new Path from it.
			return Paths.get(location);
		}

		@Override
		public String getCommand()
		{
			return command;
		}

		@Override
		public String[] getArguments()
		{
			return arguments;
		}

		final String location;
		final String command;
		final String[] arguments;
	}
	
	// no-op store used until a file location is set
	static final class EmptyStore implements IStateStoreImpl
	{
		private EmptyStore() {}
		
		static IStateStoreImpl instance = new EmptyStore();
		
		@Override
		public void save(MessageList messages)
		{
		}

		@Override
		public FileDigest[] getFileDigest(Path rootConfig, MessageList messages)
		{
			return null;
		}

		@Override
		public void updateDigest(Path rootConfig, FileDigest[] digest, String bvConfig, BuildEntry buildEntry)
		{
		}

		@Override
		public byte getCodegenStatus(Path rootConfig, MessageList messages)
		{
			return CODEGEN_NOINFO;
		}

		@Override
		public void setCodegenProblemsStatus(Path rootConfig)
		{
		}

		@Override
		public String getBuildVariantsConfig(Path rootConfig, MessageList messages)
		{
			return null;
		}

		@Override
		public Entry getBuildEntry(Path rootConfig, MessageList messages)
		{
			return null;
		}

		@Override
		public boolean digestDataFilesExist(Path[] rootConfigs)
		{
			return false;
		}
	}

	/**
	 * Immutable snapshot of one root's state, cached in FileStore.data and written by save.
	 */
	static final class StoredData
	{
		private StoredData()
		{
			digest = new FileDigest[0];
			codegenStatus = CODEGEN_NOINFO;
			buildVariantsConfig = null;
			buildEntry = null;
		}
		
		/**
		 * Copies everything but the status; setCodegenProblemsStatus passes EMPTY here, so the
		 * result has no digest, build entry or variants config.
		 */
		StoredData(StoredData data, byte newCodegenStatus)
		{
			this.codegenStatus = newCodegenStatus;
			this.digest = data.digest;
			this.buildVariantsConfig = data.buildVariantsConfig;
			this.buildEntry = data.buildEntry;
		}
		
		StoredData(FileDigest[] digest, byte status, String bvConfig, BuildEntry buildEntry)
		{
			this.digest = digest;
			this.codegenStatus = status;
			this.buildVariantsConfig = bvConfig;
			this.buildEntry = buildEntry;
		}
		
		final FileDigest[] digest;
		final byte codegenStatus;
		final String buildVariantsConfig;
		final BuildEntry buildEntry;
		
		/**
		 * Shared instance returned for a missing, outdated or unreadable file and for a read with
		 * nothing useful; load's empty check compares against its status.
		 */
		static final StoredData EMPTY = new StoredData();
	}
	
	// keeps one gzipped digest file per root configuration in the store location
	static final class FileStore implements IStateStoreImpl
	{
		FileStore(Path path)
		{
			location = path;
		}
		
		/**
		 * The file name is Utils.sha1 of the root path plus the .digest suffix; callers pass
		 * normalized paths, so different spellings of one path share a file.
		 */
		Path getDigestDataFilePath(Path rootConfig)
		{
			final String guid = Utils.sha1(rootConfig);
			return location.resolve(guid + DIGEST_DATA_FILE);
		}
		
		final Path location;
		/**
		 * Cache of loaded or updated data per normalized root; save writes every entry, including
		 * ones that were only loaded, then clears it so later reads go back to disk.
		 */
		final Map<Path, StoredData> data = new ConcurrentHashMap<Path, StoredData>();
		/**
		 * Roots whose digest file save should delete; updateDigest adds and removes entries here.
		 */
		final Set<CleanupAction> cleanupActions = new ConcurrentSkipListSet<CleanupAction>();
		/**
		 * Set by any change, by a failed load or by a missing file in digestDataFilesExist; save
		 * returns at once while it is false.
		 */
		final AtomicBoolean modified = new AtomicBoolean(false);
		
		// in-memory only, never persisted
		volatile byte buildState = CODEGEN_NOINFO;

		@Override
		public void save(MessageList messages)
		{
			if( !modified.get() )
			{
				return;
			}
			
			// Deletions run before writes, so a root that has both a pending deletion and cached
			// data ends up with a freshly written file.
			for( Iterator<CleanupAction> iter = cleanupActions.iterator(); iter.hasNext(); )
			{
				CleanupAction action = iter.next();
				switch( action.kind )
				{
				case DIGEST:
					Path file = getDigestDataFilePath(action.rootConfig);
					try
					{
						Files.deleteIfExists(file);
					}
					catch (IOException e)
					{
						error(e.getLocalizedMessage(), e);
					}
					break;
				default:
					break;
				}
			}
			
			// Each cached root has its file rewritten in full; an IOException is reported and the
			// loop goes on to the next root.
			for( Iterator<Path> iter = data.keySet().iterator(); iter.hasNext(); )
			{
				Path rootConfig = iter.next();
				Path file = getDigestDataFilePath(rootConfig);
				StoredData storedData =  data.get(rootConfig);
				messages.formatInfo("File digest (%s) : Saving %s ...", rootConfig.getFileName(), file.getFileName());
				
				try( OutputStream os = Files.newOutputStream(file);
					// compressed format as we may have a lot of files to write info where most of the length is path (and hence may have common parts)
					GZIPOutputStream gos =  new GZIPOutputStream(os); 
					DataOutputStream out = new DataOutputStream(gos); )
				{
					// The format of the .digest file is :
					// key : Version <version_int> eol
					//       CodegenStatus <byte> eol
					//       [BuildInfo eol                                // <<< BuildInfo block is optional
					//        BuildLocation <path-str>  eol
					//		  BuildCommand <command_str> eol
					//		  BuildArguments <arg_count_int> <arglist> eol]
					//		 BuildVariantsConfig <config_str> eol // <<< is optional
					//       FileDigest eol
					//       ( <path_string> <byte_count_int> <digest_bytes> eol ) +
					
		            out.writeUTF("Version");           // $NON-NLS-BEGIN$ $NON-NLS-END$
		            out.writeInt(VERSION);
		            out.writeChar('\n');
		            
		            out.writeUTF("CodegenStatus");
		            out.writeByte(storedData.codegenStatus);
		            out.writeChar('\n');
		            
		            // Now the build info
		            if( storedData.buildEntry != null )
		            {
			            out.writeUTF("BuildInfo");
			            out.writeChar('\n');
			            out.writeUTF("BuildLocation");
			            out.writeUTF(storedData.buildEntry.location);
			            out.writeChar('\n');

			            out.writeUTF("BuildCommand");
			            out.writeUTF(storedData.buildEntry.command);
			            out.writeChar('\n');

			            out.writeUTF("BuildArguments");
			            String[] args = storedData.buildEntry.arguments;
			            // The count precedes the strings so load can size its array; for example,
			            // arguments {"-c", "x.cpp"} write 2 and then the two strings.
			            final int argsLength = args.length;
			            out.writeInt(argsLength);
			            for( int i = 0; i < argsLength; ++i )
			            {
			            	String arg = args[i];
			            	out.writeUTF(arg);
			            }
			            out.writeChar('\n');
			       }
		           else
		           {
		        	   // Marker written in place of the block, so load can tell the two cases
		        	   // apart by reading one string and a newline.
		        	   out.writeUTF("BuildInfo_Absent");
		        	   out.writeChar('\n');
		           }
		            
		            if( storedData.buildVariantsConfig != null )
		            {
		            	out.writeUTF("BuildVariantsConfig");
		            	out.writeUTF(storedData.buildVariantsConfig);
		            	out.writeChar('\n');
		            }
		            
		            out.writeUTF("FileDigest");      // $NON-NLS-BEGIN$ $NON-NLS-END$
		            out.writeChar('\n');
		            for( FileDigest fd : storedData.digest)
		            {
		                out.writeUTF(fd.file.toString());     // $NON-NLS-BEGIN$ $NON-NLS-END$
		                // The length precedes the bytes because the format does not fix a digest
		                // size.
		                out.writeInt(fd.digest.length);
		                out.write(fd.digest);
		                out.writeChar('\n');
		            }
				}
				catch(IOException e)
				{
					error(e.getLocalizedMessage(), e);
				}
			}
			
			// Dropping the cache makes the next getter reload what was just written.
			data.clear();
			modified.set(false);
		}
		
		/**
		 * Reads one root's file in the order save writes it; only BuildInfo_Absent and
		 * BuildVariantsConfig are compared, and the other field names are read without being
		 * checked, so the layout has to match save exactly.
		 */
		StoredData load(final Path rootConfig, MessageList messages)
		{
			List<FileDigest> result = new ArrayList<FileDigest>();
			byte codegenStatus = CODEGEN_NOINFO;
			String bvConfig = null;
			BuildEntry buildEntry = null;
			
			Path file = getDigestDataFilePath(rootConfig);
			if( !Files.exists(file) )
			{
				return StoredData.EMPTY;
			}
			
			messages.formatInfo("File digest (%s) : Loading %s ...", rootConfig.getFileName(), file.getFileName());
			int version = 0;
			try( InputStream is = Files.newInputStream(file);
				GZIPInputStream gis =  new GZIPInputStream(is);
				DataInputStream in = new DataInputStream(gis); )
			{
	            String fieldName = in.readUTF();
	            version = in.readInt();
	            in.readChar();
	            // Files with another version give EMPTY without setting modified, so they stay on
	            // disk until a save runs with modified set for some other reason.
	            if( version != VERSION )
	            {
	    			return StoredData.EMPTY;
	            }
	            
	            fieldName = in.readUTF();    // $NON-NLS$
	            codegenStatus = in.readByte();
	            in.readChar();
	            
	            // BuildInfo and BuildInfo_Absent are each followed only by a newline, so the
	            // marker and its newline are consumed before branching.
	            fieldName = in.readUTF();	// $NON-NLS$
	            in.readChar();
	            
	            if( !fieldName.equals("BuildInfo_Absent") )
	            {		
		            fieldName = in.readUTF();	// $NON-NLS$
		            String buildLocation = in.readUTF();
		            in.readChar();
		            
		            fieldName = in.readUTF();	// $NON-NLS$
		            String command = in.readUTF();
		            in.readChar();
		 
		            fieldName = in.readUTF();	// $NON-NLS$
		            final int argsLength = in.readInt();
		            String[] args = new String[argsLength];
		            for( int i = 0; i < argsLength; ++i )
		            {
		            	String str = in.readUTF();
		            	args[i] = str;
		            }
		            
		            in.readChar();
		            
		            buildEntry = new BuildEntry(buildLocation, command, args);
	            }
	            
	            // This string is either BuildVariantsConfig or FileDigest; in the first case the
	            // value and its newline are read and the next string is FileDigest.
	            fieldName = in.readUTF();	// $NON-NLS$
	            if( fieldName.equals("BuildVariantsConfig"))	// $NON-NLS$
	            {
	            	bvConfig = in.readUTF();
	            	in.readChar();
	            	fieldName = in.readUTF();	// $NON-NLS$
	            }
	            
	            // Consumes the newline that follows FileDigest.
	            in.readChar();
	            // digest entries are read until the end of the stream
	            while(true)
	            {
	                String file_ = in.readUTF();
	                int count = in.readInt();
	                byte[] bytes = new byte[count];
	                in.readFully(bytes);
	                in.readChar();
	                result.add(new FileDigest(Paths.get(file_), bytes));
	            }
			}
			catch(EOFException e)
			{
				// End of stream is the normal exit after the last entry; a file with NOINFO status
				// and no entries gives EMPTY even if it held a build entry or variants config.
				if( codegenStatus == StoredData.EMPTY.codegenStatus
						&& result.isEmpty() )
				{
					// return a singleton if we have no relevant information
					return StoredData.EMPTY;
				}
	            return new StoredData( result.toArray(new FileDigest[0]), codegenStatus, bvConfig, buildEntry);
			}
			catch(Exception e)
			{
				// if some other exception occurs, mark the data dirty so that it gets flushed at save()
				messages.formatWarning("Failed to load File digest : %s", e.toString());
				modified.set(true);
			}
			return StoredData.EMPTY;
		}

		/**
		 * A non-null digest marks the root CODEGEN_SUCCESS and cancels any pending deletion; a
		 * null digest drops the cached data and schedules the file for deletion. A null root is
		 * ignored and leaves modified unchanged.
		 */
		@Override
		public void updateDigest(Path rootConfig, FileDigest[] digest, String bvConfig, BuildEntry buildEntry)
		{
			if( rootConfig != null )
			{
				// Normalizing keeps keys consistent with getStoredData; for example, a/./b and a/b
				// address one entry.
				rootConfig = rootConfig.normalize();
				if( digest != null )
				{
					data.put(rootConfig, new StoredData(digest, CODEGEN_SUCCESS, bvConfig, buildEntry));
		        	cleanupActions.remove(new CleanupAction(rootConfig, CleanupActionKind.DIGEST));
				}
				else
				{
					// Remove the entry so that the digest file gets deleted at save,
					// instead of saving empty data into the file
					data.remove(rootConfig);
					cleanupActions.add( new CleanupAction(rootConfig, CleanupActionKind.DIGEST) );
				}
				// since we made some changes, we set the flag that we need to do something at save()
				modified.set(true);
			}
		}
		
		final StoredData getStoredData(Path rootConfig, MessageList messages)
		{
			// Loads an uncached root and caches the result, EMPTY included, so the file is read
			// again only after save clears the map or updateDigest removes the entry.
			return data.computeIfAbsent(rootConfig.normalize(), k -> load(k, messages));
		}
		
		@Override
		public void setCodegenProblemsStatus(Path rootConfig)
		{
			rootConfig = rootConfig.normalize();
			StoredData storedData = data.get(rootConfig);
			// Already recorded as problems with no digest: returning here avoids setting modified
			// and a needless rewrite.
			if( storedData!=null && storedData.codegenStatus==CODEGEN_PROBLEMS && storedData.digest.length==0 )
			{
				return;
			}
			
			// Replaces any digest, build entry and variants config, and leaves pending deletions
			// as they are.
			data.put(rootConfig, new StoredData(StoredData.EMPTY, CODEGEN_PROBLEMS));
	        modified.set(true);
		}

		@Override
		public FileDigest[] getFileDigest(Path rootConfig, MessageList messages)
		{
			StoredData configData = getStoredData(rootConfig, messages);
			return configData!=null ? configData.digest : null;
		}
		
		@Override
		public byte getCodegenStatus(Path rootConfig, MessageList messages)
		{
			final StoredData storedData = getStoredData(rootConfig, messages);
			return storedData==null ? CODEGEN_NOINFO : storedData.codegenStatus;
		}
		
		@Override
		public String getBuildVariantsConfig(Path rootConfig, MessageList messages)
		{
			final StoredData storedData = getStoredData(rootConfig, messages);
			return storedData==null ? null : storedData.buildVariantsConfig;
		}

		@Override
		public Entry getBuildEntry(Path rootConfig, MessageList messages)
		{
			final StoredData storedData = getStoredData(rootConfig, messages);
			return storedData==null ? null : storedData.buildEntry;
		}

		@Override
		public boolean digestDataFilesExist(Path[] rootConfigs)
		{
			// Stops at the first root with no file and sets modified so the next save writes
			// cached data; an empty array gives true.
			for(Path path: rootConfigs)
			{
				Path file = getDigestDataFilePath(path.normalize());
				if( !Files.exists(file) )
				{
					modified.set(true);
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Replaced by setLocation; volatile so every thread sees the newly installed store.
	 */
	static volatile IStateStoreImpl impl = EmptyStore.instance;

	static BiConsumer<String, Throwable> defaultExceptionHandler;
	/**
	 * A thread's first get copies defaultExceptionHandler as it is at that moment, so a later
	 * setDefaultExceptionHandler reaches only threads that have not read it yet or that reset with
	 * setExceptionHandler(null).
	 */
	final static ThreadLocal<BiConsumer<String, Throwable>> exceptionHandlers = new ThreadLocal<BiConsumer<String, Throwable>>() {
		@Override
		protected BiConsumer<String, Throwable> initialValue() {
			return defaultExceptionHandler;
		}
	};
	
	public static void setDefaultExceptionHandler(BiConsumer<String, Throwable> handler)
	{
		defaultExceptionHandler = handler;
	}
	
	/**
	 * Null removes the thread's value, so its next get takes the current default again.
	 */
	public static void setExceptionHandler(BiConsumer<String, Throwable> handler)
	{
		if( handler==null )
		{
			exceptionHandlers.remove();
		} else {
			exceptionHandlers.set(handler);
		}
	}
	
	public static boolean isSet()
	{
		if( impl != EmptyStore.instance )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Null and non-file URIs leave the current store in place. Each file URI installs a fresh
	 * FileStore, dropping any unsaved cached data. If creating the directory fails, the error is
	 * reported and the old store is kept.
	 */
	public static void setLocation(URI locationURI)
	{
		try {
			if (locationURI == null ) {
				return;
			}
			if (locationURI.isFile()) {
				Path path = Paths.get(locationURI.toFileString());
				Files.createDirectories(path);
				impl = new FileStore(path);
			}
		} catch (Exception e) {
			error(e.getLocalizedMessage(), e);
		}
	}

	public static FileDigest[] getFileDigest(Path rootConfig, MessageList messages)
	{
		return impl.getFileDigest(rootConfig, messages);
	}
	
	public static void updateFileDigest(Path rootConfig, FileDigest[] digest, String bvConfig, BuildEntry buildEntry)
	{
		impl.updateDigest(rootConfig, digest, bvConfig, buildEntry);
	}
	
	public static void save(MessageList messages)
	{
		impl.save(messages);
	}
	
	public static byte getCodegenStatus(Path rootConfig, MessageList messages)
	{
		return impl.getCodegenStatus(rootConfig, messages);
	}

	public static String getBuildVariantsConfig(Path rootConfig, MessageList messages)
	{
		return impl.getBuildVariantsConfig(rootConfig, messages);
	}
	
	public static IBuildInfo.Entry getBuildEntry(Path rootConfig, MessageList messages)
	{
		return impl.getBuildEntry(rootConfig, messages);
	}

	/**
	 * Applied to each root in order; with EmptyStore it has no effect.
	 */
	public static void setCodegenProblemsStatus(Path[] rootConfigs)
	{
		for(Path rootConfig : rootConfigs)
		{
			impl.setCodegenProblemsStatus(rootConfig);
		}
	}
	
	/**
	 * With neither a thread handler nor a default handler, the message and any stack trace go to
	 * standard error.
	 */
	static void error(String msg, Throwable e)
	{
		BiConsumer<String, Throwable> handler = exceptionHandlers.get();
		if( handler==null )
		{
			System.err.println(msg);
			if( e!=null )
			{
				e.printStackTrace(System.err);
			}
			return;
		}
		handler.accept(msg, e);
	}
	
	static volatile Collection<Path> preloadQueue;
	
	public static void setPreloadQueue(Collection<Path> queue)
	{
		preloadQueue = queue;
	}
	
	public static Collection<Path> getPreloadQueue()
	{
		return preloadQueue;
	}
	
	public static boolean digestDataFilesExist(Path[] rootConfigs)
	{
		return impl.digestDataFilesExist(rootConfigs);
	}
	
	// the persistence store of state information
	interface IStateStoreImpl
	{
		byte getCodegenStatus(Path rootConfig, MessageList messages);
		String getBuildVariantsConfig(Path rootConfig, MessageList messages);
		FileDigest[] getFileDigest(Path rootConfig, MessageList messages);
		void updateDigest(Path rootConfig, FileDigest[] digest, String bvConfig, BuildEntry buildEntry);
		void setCodegenProblemsStatus(Path rootConfig);
		void save(MessageList messages);
		Entry getBuildEntry(Path rootConfig, MessageList messages);
		boolean digestDataFilesExist(Path[] rootConfigs);
	}

}
