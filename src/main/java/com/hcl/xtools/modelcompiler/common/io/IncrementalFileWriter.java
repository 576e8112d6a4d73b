package com.hcl.xtools.modelcompiler.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * This class is just like {@link OutputStream} but writes to a file path directly. Content is temporarily buffered in
 * memory and will be
 *
 * <ul>
 * <li>written to the file only if it is newly created, or
 * <li>has different binary content then the already existing file
 * </ul>
 *
 * <p>
 * Note that standard Eclipse resources are <b>not</b> used but {@link Path}.
 *
 */
public final class IncrementalFileWriter extends OutputStream {

	public enum Mode {
		/**
		 * This ensures that the generated file is only written, if it does not yet exist or if its
		 * content is different from what is written to the stream before the file is closed.
		 */
		Incremental,
		/**
		 * Same as Incremental for binary content but also keeps a backup of the old file content in a file named
		 * "originalFileName.yyy~"
		 */
		IncrementalWithBackup,
		/**
		 * The generated file always written. No binary comparison is done and file timestamps are always modified.
		 */
		Force,
		/**
		 * Last: generated only if not exists
		 */
		NoClobber
	}

	final Path file;
	final Mode mode;
	boolean exists = false;
	boolean modified = false;
	final boolean maintainBackups;

	/**
	 * All content is buffered in memory until close. 8192 is only the initial capacity.
	 */
	SimpleByteArrayOutputStream out = new SimpleByteArrayOutputStream(8192);
	final AtomicBoolean closed = new AtomicBoolean(false);
	Consumer<Boolean> onCloseAction = null; // additional call back upon close with false or true if modified

	public IncrementalFileWriter(Path file, Mode mode) throws IOException {
		this.file = file;
		// Backup mode is stored as Incremental plus maintainBackups, so later checks never see
		// IncrementalWithBackup.
		if (mode == Mode.IncrementalWithBackup) {
			this.mode = Mode.Incremental;
			maintainBackups = true;
		} else {
			this.mode = mode;
			maintainBackups = false;
		}
	}

	protected boolean isIncremental() {
		return (mode == Mode.Incremental ? true : false);
	}

	protected Path createFile() throws IOException {

		// Records whether the file existed before. A new file gets all missing parent directories
		// created.
		if (exists = Files.exists(file)) { // return existing file for write or overwrite
			return file;
		} else {
			// ensure the full parent path exists (e.g. src/.gen/xxxx/Component/Foo.java)
			Files.createDirectories(file.getParent());
		}

		return file;
	}

	@Override
	public void write(final byte b[]) throws IOException {
		out.write(b);
	}

	@Override
	public void write(final byte b[], final int off, final int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		// content stays buffered until close
	}

	// a bit more of concurrency support
	@Override
	public void close() throws IOException {
		// The swap lets close run only once, even if called twice or concurrently.
		if (closed.compareAndSet(false, true)) {
			int size = out.size();
			byte buf[] = out.buf();
			out.close();
			out = null; // Someone writes again ?

			Path file = createFile();
			// An existing file is left untouched: modified stays false and onCloseAction is never
			// called.
			if (exists && mode == Mode.NoClobber) {
				return;
			}
			//
			if (!exists || mode == Mode.Force) {
				write(file, buf, size);
				modified = true;
			} else if (mode == Mode.Incremental) {
				// compare by content raw (buf and size) to existing file content (avoid copies if possible)
				modified = !match(buf, size, file);

				// The old backup is always removed. A new one is copied before overwriting, and
				// only when content changed.
				if (maintainBackups) {
					Path bak = Paths.get(file.toString() + "~");
					Files.deleteIfExists(bak);
					if (modified) {
						Files.copy(file, bak, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				if (modified) {
					write(file, buf, size); // overwrite (=Files.write / Files.newOutputStream /
											// CREATE/TRUNC)
				}
			}
			// Always allow to execute robust post treatment after close.
			if (onCloseAction != null) {
				onCloseAction.accept(modified);
			}
			onCloseAction = null; // Help GC
		}
	}

	/**
	 * Streams the file in 8192-byte chunks. Any read failure counts as a mismatch, so the file
	 * gets rewritten.
	 */
	public static boolean match(byte buf[], int size, Path file) {

		try {
			int BUFF_SIZE = 8192;
			ByteBuffer bb = ByteBuffer.allocate(BUFF_SIZE);
			int n = 0;
			try (ByteChannel fc = Files.newByteChannel(file, StandardOpenOption.READ)) {
				while (fc.read(bb) > 0) {
					if (n >= size) {
						// file is longer than the new buffer
						return false;
					}
					bb.flip();
					while (bb.hasRemaining()) {
						if (n >= size) {
							return false;
						}
						if (buf[n++] != bb.get()) {
							return false;
						}
					}
					bb.clear();
				}
				// end of file: equal only if the whole buffer was matched
				return (n == size);
			}
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Writes the first min(buf.length, size) bytes in chunks. For example, 20000 bytes go out as
	 * 8192, 8192 and 3616. With no options the file is created or truncated.
	 */
	public static Path write(Path path, byte buf[], int size, OpenOption... options) throws IOException {
		int BUFF_SIZE = 8192;
		// write in chunks of at most BUFF_SIZE bytes
		try (OutputStream out = Files.newOutputStream(path, options)) {
			int len = Math.min(buf.length, size);
			int n;
			for (int toWrite = len; toWrite > 0; toWrite -= n) {

				n = Math.min(toWrite, BUFF_SIZE);

				out.write(buf, (len - toWrite), n);
			}
		}
		return path;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	public boolean isModified() {
		return modified;
	}

	public IncrementalFileWriter setOnCloseAction(Consumer<Boolean> action) {
		this.onCloseAction = action;
		return this;
	}

	public Path getFile() {
		return file;
	}
}
