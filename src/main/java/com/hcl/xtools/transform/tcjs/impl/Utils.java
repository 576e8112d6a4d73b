/*
 * Static helpers for the transform: exposing enum and static-array constants to script bindings,
 * hex SHA-1 digests of strings and paths, small string and path edits, and reading length-prefixed
 * UTF-8 strings. The methods share no state; shuffleNames is fixed once from whether an
 * environment variable is set.
 */
package com.hcl.xtools.transform.tcjs.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;

public class Utils {
	public static boolean shuffleNames = (System.getenv("MODEL_COMPILER_TCGRAPH_SHUFFLE_NAMES") != null);

	/**
	 * Maps each constant's name to the constant in declaration order and returns the map
	 * unmodifiable.
	 */
	public static Map<Object, Object> enumToBinding(Class<?> clazz) {
		Map<Object, Object> map = new LinkedHashMap<>();
		for (Object it : clazz.getEnumConstants()) {
			Enum<?> c = (Enum<?>) it;
			map.put(c.name(), c);
		}
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Each static field holding an object array is bound under its name to a map from every
	 * element to itself. Any exception, including a non-string element, ends the scan silently and
	 * keeps bindings made so far.
	 */
	public static void constantsToBinding(Bindings bindings, Class<?> clazz ) {
		try {
			for (Field it : clazz.getDeclaredFields()) {
				int flags = it.getModifiers();

				if (Modifier.isStatic(flags)) {
					var v = it.get(null);
					if (v instanceof Object[]) {
						Map<Object, Object> m = new LinkedHashMap<Object, Object>();
						for (int i = 0; i < Array.getLength(v); ++i) {
							var name = (String) Array.get(v, i);
							m.put(name, name);
						}
						bindings.put(it.getName(), m);
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}

	final static String HEX_LITERALS = "0123456789ABCDEF";

	/**
	 * Writes two uppercase hex digits per byte, high nibble first, so byte 0x3A gives "3A".
	 * Masking before the shift keeps negative bytes in range: (byte)0xF0 & 0xF0 is 240, shifted to
	 * 15, giving 'F'.
	 */
	public static String convertToString(byte b[]) {
		if (b == null) {
			return null;
		}

		StringBuilder hex = new StringBuilder(2 * b.length);
		for (byte it : b) {
			char c1 = HEX_LITERALS.charAt((it & 0xF0) >> 4);
			char c2 = HEX_LITERALS.charAt(it & 0x0F);
			hex.append(c1).append(c2);
		}
		return hex.toString();
	}

	/**
	 * Returns null for null or empty text and when no digest can be computed; otherwise the
	 * 40-character hex SHA-1 of the UTF-8 bytes.
	 */
	public static String calcChecksum(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte bytes[] = md.digest(text.getBytes("UTF-8"));
			return convertToString(bytes);
		} catch (Exception e) {
			// Cannot evaluate message digest
		}

		return null;
	}

	/**
	 * Unlike calcChecksum, this hashes bytes in the platform default charset and returns "0" on
	 * failure.
	 */
	public static String sha1(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");

			byte[] digest = md.digest(s.getBytes());
			return convertToString(digest);
		} catch (Exception e) {
			return "0"; // no exception should be thrown.
		}

	}

	/**
	 * Feeds the normalized path's name elements into the digest one after another with no
	 * separator; the root component is not among the iterated names.
	 */
	public static String sha1(Path p) {
		try {
			p = p.normalize();
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (Path seg : p) {
				md.update(seg.toString().getBytes());
			}
			byte[] digest = md.digest();
			return convertToString(digest);
		} catch (Exception e) {
			return "0"; // no exception should be thrown.
		}

	}

	/**
	 * Cuts at the last dot anywhere, so "a.tar.gz" becomes "a.tar" and ".project" becomes an empty
	 * string.
	 */
	public static String removeExtension(String fileName) {
		if (fileName == null) {
			return null;
		}

		int dotIndex = fileName.lastIndexOf('.');

		if (dotIndex >= 0) {
			fileName = fileName.substring(0, dotIndex);
		}

		return fileName;
	}

	/**
	 * split("") yields one-character strings; the fixed-size list from asList can still be
	 * shuffled in place, so each call may give a different order.
	 */
	public static String shuffleString(String string) {

		List<String> letters = Arrays.asList(string.split(""));
		Collections.shuffle(letters);

		StringBuilder builder = new StringBuilder();

		for (String letter : letters) {
			builder.append(letter);
		}

		return builder.toString();
	}

	public static String toForwardSlashes(String str) {
		return str.replace("\\", "/");
	}

	/**
	 * Strings starting with "file:" go through java.net.URI so the scheme and percent escapes are
	 * handled; anything else is a plain path.
	 */
	public static Path getPathFromFileURIString(String fileURI) {
		if (fileURI.startsWith("file:")) {
			return Path.of(URI.create(fileURI));
		}
		return Path.of(fileURI);
	}

	/**
	 * Reads a four-byte big-endian length, then exactly that many bytes decoded as standard UTF-8;
	 * this differs from DataInputStream.readUTF's two-byte length. readFully throws EOFException
	 * if fewer bytes remain.
	 */
	public static String readUTF(DataInputStream in) throws IOException {
		int length = getLengthOfData(in);

		byte[] bytes = new byte[length];

		in.readFully(bytes, 0, length);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * ByteBuffer reads big-endian by default, so bytes 00 00 01 00 give 256.
	 */
	protected static int getLengthOfData(InputStream in) throws IOException {
		byte[] buffer = new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read() };
		int length = ByteBuffer.wrap(buffer).getInt();

		return length;
	}
}
