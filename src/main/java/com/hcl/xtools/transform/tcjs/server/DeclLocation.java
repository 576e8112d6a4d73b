package com.hcl.xtools.transform.tcjs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * A class for registering a location of a declaration in a source file. <br/>
 * It could be a location of the declaration's name but not always, e.g., in the case of a capsule.
 * For example,
 * <ul>
 * <li> if a capsule is declared as
 *    <pre>
 *    package foo.bar
 *    abstract capsule Base {}
 * </pre>
 * then the location is the range containing the declaration of {@code Base}.
 * </li>
 * <li> if a capsule is declared as
 *    <pre>
 *    @Unqualified
 *    package foo.bar;
 *    abstract capsule Base {}
 * </pre>
 * then the location is the range containing the declaration of {@code foo.bar.Base}.
 * </li>
 * </ul>
 *
 */

public final class DeclLocation implements Comparable<DeclLocation> {
	/**
	 * Identifies kind of declaration for which c-region is reported
	 *
	 */
	public static enum Kind {
		/**
		 * C-region of {@code @Unqualified} package's name
		 */
		NAME,
		/**
		 * C-region refers to the fully qualified name
		 */
		QUALIFIED_NAME,
		/**
		 * C-region refers to the name, being explicitly specified in user code.
		 */
		USER_CODE
	};

	/**
	 * Path of the file where to jump in order to see the definition of the element
	 */
	public final Path file;

	/**
	 * Name of the declared entity
	 */
	public final String declaredName;

	/**
	 * Offset of the declaration in {@code file}
	 */
	public final int offset;

	/**
	 * Number of line 1-based when available, -1 otherwise
	 */
	public final int lineNumber;

	/**
	 * Length of the location to be jumped at (&gt; 0) or -1
	 */
	public final int length;

	/**
	 * Some elements may have qualified names and unqualified names with selection region set to qualified or unqualified name
	 *  and this is only decided on the server side.
	 */
	public final Kind kind;

	/**
	 * Pre-computed hash code
	 */
	final transient int hashCode;

	/**
	 * Creates new location for the declaration of an element<br/>
	 *
	 * @param file path of the file where to jump in order to see the definition of the element
	 * @param name declared name of the element
	 * @param offset offset of the token to jump in {@code file}
	 * @param length length of the token to jump at
	 */
	public DeclLocation(final Path file, final String name, final int offset, final int length) {
		this(file, name, Kind.NAME, offset, length, -1);
	}

	/**
	 * Null name is stored as "", so encode's writeUTF never gets a null. Line number is kept but
	 * takes no part in equality, hashing, ordering or encoding.
	 */
	public DeclLocation(final Path file, final String name, final Kind kind, final int offset, final int length, final int lineNumber) {
		this.file = file;
		this.declaredName = name != null ? name : "";
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.length = length;
		this.kind = kind;
		// Hashes exactly the fields equals compares. Locations that differ only in declared name
		// or line number are equal and hash alike.
		this.hashCode = Arrays.hashCode(new Object[] {file, kind, Integer.valueOf(offset), Integer.valueOf(length)});
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(final Object v) {
		if (v == null)
			return false;
		if (v == this)
			return true;
		if  (v.getClass() == DeclLocation.class) {
			final DeclLocation loc = (DeclLocation)v;
			if ((loc.kind == kind) &&
				(loc.offset == offset) &&
				(loc.length == length) &&
				loc.file.equals(file)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(final DeclLocation loc){
		// Orders by kind ordinal, then offset, then length, then file. Reordering the Kind
		// constants changes this order.
		int v = kind.ordinal() - loc.kind.ordinal();
		if(v != 0) {
			return v;
		} else {
			v = offset - loc.offset;
			if(v != 0) {
				return v;
			} else {
				v = length - loc.length;
				if(v != 0) {
					return v;
				} else {
					return v = file.compareTo(loc.file);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Path = " + file + ", kind = " + kind + ", offset = " + offset + ", length = " + length;
	}

	/**
	 * Reads fields in the same order encode writes them: UTF-8 path bytes after an int byte count,
	 * modified-UTF name, kind ordinal byte, offset, length. Line number is not on the wire, so it
	 * is always -1 here.
	 */
	public static DeclLocation decode(final DataInputStream din) throws IOException {
		Path path = null;
		String name = "";
		Kind kind = null;
		int offset = -1;
		int length = -1;

		/*
		 * path
		 */
		{
			final int pathLength = din.readInt();
			final byte[] buff = readBytes(din, pathLength);

			path	= Paths.get(new String(buff, Charset.forName("UTF-8")));
		}

		/*
		 * declared name
		 */
		name = din.readUTF();

		/*
		 * kind
		 */
		kind = Kind.values()[din.readByte()];
		offset = din.readInt();
		length = din.readInt();


		return new DeclLocation(path, name, kind, offset, length, -1);
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. A negative length is rejected, and a
	 * stream ending early raises EOFException instead of returning a short array.
	 */
	private static byte[] readBytes(final DataInputStream din, final int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		// Capacity is capped so a large length prefix does not allocate that much before any bytes
		// arrive.
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(length, 8192));
		final byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			final int n = din.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			bout.write(chunk, 0, n);
			remaining -= n;
		}
		return bout.toByteArray();
	}

	/**
	 * Writes nothing at all when either argument is null. Field order must stay in step with
	 * decode.
	 */
	public static void encode(final DeclLocation loc, final DataOutputStream dout) throws IOException {
		if ((loc == null) || (dout == null))
			return;

		/*
		 * path
		 */
		{
			// The prefix counts UTF-8 bytes, not characters; decode reads exactly this many.
			final byte[] path = loc.file.toString().getBytes(Charset.forName("utf-8"));
			dout.writeInt(path.length);
			dout.write(path);
		}
		/*
		 * element name
		 */
		{
			dout.writeUTF(loc.declaredName);
		}
		/*
		 * kind
		 */
		{
			// The kind goes out as its ordinal, so reordering Kind changes what decode reads back.
			dout.writeByte((byte)loc.kind.ordinal());
		}
		dout.writeInt(loc.offset);
		dout.writeInt(loc.length);
	}
}
