package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types;

import java.util.Arrays;

import org.eclipse.cdt.core.dom.ast.gnu.cpp.GPPLanguage;
import org.eclipse.cdt.core.parser.EndOfFileException;
import org.eclipse.cdt.core.parser.FileContent;
import org.eclipse.cdt.core.parser.IScanner;
import org.eclipse.cdt.core.parser.IToken;
import org.eclipse.cdt.core.parser.ScannerInfo;

public class CPPScannerUtil {

	private static IScanner createScanner(final char[] code) {
		// A local subclass is needed to call the inherited createScanner. A new factory and
		// scanner are built on every call.
		final class ScannerFactory extends GPPLanguage {
			IScanner create(char[] code) {
				// An empty ScannerInfo means no include paths or macro definitions. Includes and
				// logging are passed as null.
				return createScanner(CPPScannerUtil.createTextContent(code), new ScannerInfo(), null, null);
			}
		}
		return new ScannerFactory().create(code);
	}

	public static FileContent createTextContent(char[] code) {
		// "<text>" only labels the in-memory content. Token offsets are char indices into code.
		return FileContent.create("<text>", code);
	}

	private static String erase(IToken t, char[] cs) {
		int o = t.getOffset();
		int e = o + t.getLength();
		// Spaces keep the length and all other offsets unchanged. For example, erasing "const"
		// (offset 0, length 5) in "const int" gives five spaces followed by " int".
		Arrays.fill(cs, o, e, ' ');
		return new String(cs);
	}

	/**
	 * erase the first occurrence of token with type 'act' at the beginning of
	 * the specified sequence of characters 'ref' if it occurs
	 * 
	 * @param ref
	 *            a non null reference to a sequence of characters
	 * @param act
	 *            a code of a token type
	 * @return the specified sequence 'ref' with the first occurrence of the act
	 *         type erased
	 */
	public static String eraseFirstToken(String ref, int act) {
		char[] cs = ref.toCharArray();
		// Empty or whitespace-only input ends scanning with EndOfFileException, and ref is
		// returned unchanged.
		try {
			IScanner s = createScanner(cs);
			IToken t = s.nextToken();
			// Only the very first token is checked. A later match is left in place.
			if (t != null && t.getType() == act) {
				ref = erase(t, cs);
			}
		} catch (EndOfFileException exception) {
		}
		return ref;
	}

	/**
	 * find the index of the last occurrence of a token with type 'act' in the
	 * argument code
	 * 
	 * @see IToken
	 * @param ref
	 *            a non null reference to a sequence of characters
	 * @param act
	 *            the code belonging to the token of interest
	 * @return the location of the last occurrence of the token of the specified
	 *         type in the code, or -1 if the token does not occur in the code
	 */
	public static int lastOffsetOf(String ref, int act) {
		char[] cs = ref.toCharArray();
		int index = -1;
		try {
			IScanner s = createScanner(cs);
			IToken t;
			// The scan runs to the end and keeps overwriting index, so the last match wins. -1
			// remains when nothing matches.
			while ((t = s.nextToken()) != null) {
				if (t.getType() == act)
					index = t.getOffset();
			}
		} catch (EndOfFileException exception) {
		}
		return index;
	}

	/**
	 * find the index of the first occurrence of a token with type 'act' in
	 * code
	 * 
	 * @see IToken
	 * @param ref
	 *            a non null reference to a sequence of characters
	 * @param act
	 *            the code belonging to the token of interest
	 * @return the location of the first occurrence of the token of the specified
	 *         type in the code, or -1 if the token does not occur in the code
	 */
	public static int offsetOf(String ref, int act) {
		char[] cs = ref.toCharArray();
		try {
			IScanner s = createScanner(cs);
			IToken t;
			while ((t = s.nextToken()) != null) {
				// Returns at the first match without scanning the rest.
				if (t.getType() == act)
					return t.getOffset();
			}
		} catch (EndOfFileException exception) {
		}
		return -1;
	}
}
