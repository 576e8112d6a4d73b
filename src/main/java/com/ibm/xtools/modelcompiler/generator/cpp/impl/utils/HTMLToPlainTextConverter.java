/*
 * Converts HTML-formatted text into plain text in one left-to-right pass over its characters,
 * copying ordinary text into a buffer and dispatching on '<' to tag parsing and on '&' to entity
 * parsing. The parse helpers share a cursor with the main loop and leave it on the last character
 * they consumed, so the loop's own increment resumes just after it. Tags change state flags
 * (preformatted, script, list stack, table row) that decide how later characters are written.
 * Block tags, list items and table rows become newlines, bullets, numbers and indents. Entities
 * are resolved by a nested, lazily created converter that caches each result.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@SuppressWarnings("nls")
public class HTMLToPlainTextConverter {

	private static final String ORDINAL_SUFFIX = ". "; //$NON-NLS-1$

	/**
	 * Prefix written before each unordered list item; its first character is the Unicode middle
	 * dot.
	 */
	private static final String BULLET_PREFIX = "\u00B7 "; //$NON-NLS-1$

	private static final String SCRIPT_BEGIN = "script"; //$NON-NLS-1$

	private static final String LI = "li"; //$NON-NLS-1$

	private static final String TD = "td"; //$NON-NLS-1$

	private static final String TR = "tr"; //$NON-NLS-1$

	private static final String BR = "br"; //$NON-NLS-1$

	private static final String PRE_END = "/pre"; //$NON-NLS-1$

	private static final String PRE_BEGIN = "pre"; //$NON-NLS-1$

	protected static final String SCRIPT_END = "/script"; //$NON-NLS-1$

	protected static final String ENTITY_BEGIN = "&"; //$NON-NLS-1$
	
	/**
	 * Upper-case names serve both as members of the tag sets and in case-insensitive comparisons.
	 */
	protected static final String OL_TAG = "OL";
	protected static final String UL_TAG = "UL";
	protected static final String LI_TAG = "LI";
	/**
	 * Written once per list nesting level before an item, and before each table cell after the
	 * first in a row.
	 */
	protected static final String INDENT = "   ";

	enum ListType {
		NONE, ORDERED, UNORDERED
	}

	/**
	 * Newlines produced for tags use this character, but the final trimming in getPlainText strips
	 * only '\n'.
	 */
	public static char LINE_SEPARATOR = '\n';

	/**
	 * Outside preformatted text these characters, plus any whitespace that follows them, collapse
	 * into at most one space.
	 */
	protected static char[] lineSeparators = {'\n', '\r'};

	/**
	 * Both tag sets are built on first use and then shared by every instance; lookups are made
	 * with upper-cased names.
	 */
	protected static Set<String> tagTable = null;
	protected static Set<String> blockTagTable = null;

	protected String htmlText;

	protected static Set<String> getTags() {
		if (tagTable == null) {
			String[] allTags = {"A", "ADDRESS", "APPLET", "AREA", "B", "BASE", //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
			"BASEFONT", "BIG", "BLOCKQUOTE", "BODY", "BR", "CAPTION", "CENTER", "COL", "COLGROUP", "CITE", "CODE", "DD", "DFN", //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$
			"DIR", "DIV", "DL", "DT", "EM", "FONT", "FORM", "FRAME", "FRAMESET", "H1", "H2", "H3", "H4", "H5", "H6", "HEAD", "HR", "HTML", "I", "IMG", //$NON-NLS-19$ //$NON-NLS-18$ //$NON-NLS-17$ //$NON-NLS-16$ //$NON-NLS-15$ //$NON-NLS-14$ //$NON-NLS-13$ //$NON-NLS-12$ //$NON-NLS-11$ //$NON-NLS-10$
			"INPUT", "ISINDEX", "KBD", LI_TAG, "LINK", "MAP", "MENU", "META", "NOBR", "NOFRAMES", "OBJECT", OL_TAG, "OPTION", "P", "PARAM", "PRE", //$NON-NLS-14$ //$NON-NLS-13$ //$NON-NLS-12$ //$NON-NLS-11$ //$NON-NLS-10$ //$NON-NLS-9$ //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$
			"SAMP", "SCRIPT", "SELECT", "SMALL", "SPAN", "STRIKE", "S", "STRONG", "STYLE", "SUB", "SUP", "TABLE", "TD", "TEXTAREA", "TH", "TBODY", //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
			"THEAD", "TITLE", "TR", "TT", "U", UL_TAG, "VAR"}; //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$

			tagTable = new HashSet<String>();
			for (int i = 0; i < allTags.length; i++) {
				tagTable.add(allTags[i]);
			}
		}
		return tagTable;
	}

	protected static Set<String> getBlockTags() {
		if (blockTagTable == null) {
			String[] blockTags = {"APPLET", "AREA", "BLOCKQUOTE", "BODY", "CITE", "DIV", "H1", "H2", "H3", "H4", "H5", //$NON-NLS-11$ //$NON-NLS-10$ //$NON-NLS-9$ //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$
			"H6", "HR", OL_TAG, "P", "PRE", "TABLE", UL_TAG}; //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$

			blockTagTable = new HashSet<String>();
			for (int i = 0; i < blockTags.length; i++) {
				blockTagTable.add(blockTags[i]);
			}
		}
		return blockTagTable;
	}

	protected StringBuffer result = new StringBuffer();

	/**
	 * Cursor shared by the main loop and the parse helpers; each helper leaves it on the last
	 * character it consumed.
	 */
	protected int index = 0;

	protected List<ListType> listTypes = new ArrayList<ListType>();
	protected List<Integer> listIndexes = new ArrayList<Integer>();

	/**
	 * Stays true until the first ordinary character is appended, so leading whitespace is dropped
	 * and block tags add no newlines before any text; entities and non-breaking spaces do not
	 * clear it.
	 */
	protected boolean firstParagraph = true;

	protected boolean preformatted = false;

	protected boolean inScript = false;
	
	/**
	 * Reset by each row tag so that the first cell of a row gets no indent.
	 */
	private boolean firstTd = true;

	/**
	 * Cursor and output are never reset, which is why convert builds a new instance for every
	 * call.
	 */
	public HTMLToPlainTextConverter(String html) {
		this.htmlText = html;
	}

	/**
	 * Returns null for null or empty input; trimmed input is converted only when it begins with a
	 * lowercase paragraph tag and is otherwise returned unchanged.
	 */
	public static String convertToPlainText(String html) {
		if (html == null || html.length() == 0) {
			return null;
		}
		
		html = html.trim();
		if (!html.startsWith("<p>")) {
			return html;
		}
		
		return convert(html);
	}
	
	public static String convert(String html) {
		HTMLToPlainTextConverter htmlConverter = new HTMLToPlainTextConverter(html);
		return htmlConverter.getPlainText();
	}

	/**
	 * The per-character branches below depend on the flags set by processTag, and tag parsing
	 * takes priority even inside scripts so that the closing script tag is still seen.
	 */
	protected String getPlainText() {
		char[] chars = htmlText.toCharArray();

		for (int i = index; i < chars.length; i++) {
			char currentChar = chars[i];

			if (currentChar == '<') {
				index = i + 1;
				parseTag(chars);
				i = index;
			} else if (!inScript) {
				// Example: for "a\n  b" the cursor ends on the last space, one space is appended
				// because the input character before the newline is 'a', and the loop resumes at
				// 'b', giving "a b".
				if (isLineSeparator(currentChar) && !preformatted) {
					index = i + 1;
					skipWhitespace(chars);

					// The check looks at the input, not the output, so a newline after a space or
					// a tag's '>' adds nothing.
					if (i > 0) {
						char previousChar = chars[i - 1];
						switch (previousChar) {
							case ' ' :
								break;
							case '>' :
								break;
							default :
								result.append(" "); //$NON-NLS-1$
						}
					}
					i = index;

				} else if (currentChar == '\u00A0') { // non-breaking space
					result.append(' ');
				} else if (currentChar == '&') {
					index = i + 1;
					parseEntity(chars);
					i = index;
				} else if (firstParagraph && Character.isWhitespace(currentChar)) {
					// skip
				} else {
					firstParagraph = false;
					result.append(currentChar);
				}
			}
		}

		// Trailing newlines left by closing block tags are removed so the text does not end in
		// blank lines.
		int resultLength = result.length();
		while ((resultLength > 0) && (result.charAt(resultLength - 1) == '\n')) {
			undoLastOutputChar();
			resultLength = result.length();
		}
		return result.toString();
	}

	/**
	 * Leaves the cursor on the last whitespace character so the caller's increment lands on the
	 * next visible one; if only whitespace remains, the cursor ends at the array length.
	 */
	protected void skipWhitespace(char[] chars) {
		while (index < chars.length) {
			if (!Character.isWhitespace(chars[index])) {
				--index;
				return;
			}
			++index;
		}
	}

	protected boolean isLineSeparator(char token) {
		for (int i = 0; i < lineSeparators.length; i++) {
			if (lineSeparators[i] == token) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false on empty output, which lets callers avoid removing from an empty buffer.
	 */
	protected boolean checkLastOutputChar(char token) {
		int resultLength = result.length();
		if (resultLength < 1) {
			return false;
		}
		if (result.charAt(resultLength - 1) == token) {
			return true;
		}
		return false;
	}

	/**
	 * Example: for output "x\n\n" and '\n' this returns 2; for empty output it returns 0.
	 */
	protected int countMatchingTrailingOutputChars(char token) {
		int retval = 0;
		for (int i = result.length() - 1; i >= 0; i--) {
			if (result.charAt(i) != token) {
				return retval;
			}
			retval++;
		}
		return retval;
	}

	/**
	 * Collects from the character after '&' up to and including the first ';', stopping early at
	 * '<' or the end of input.
	 */
	protected void parseEntity(char[] chars) {
		StringBuffer entity = new StringBuffer("&"); //$NON-NLS-1$
		boolean entityEnd = false;

		// There is no length limit, so "a & b; c" gathers "& b;" as an entity; the converter
		// cannot resolve it and gives it back unchanged, so the text survives.
		for (int i = index; i < chars.length; i++) {
			char currentChar = chars[i];
			if (currentChar == '<') {
				break;
			}
			if (currentChar == ';') {
				entityEnd = true;
			}

			entity.append(currentChar);
			if (entityEnd) {
				result.append(EntityConverter.convert(entity.toString()));
				// The cursor is left on the ';' so the main loop continues right after the entity.
				if (index < i) {
					index = i;
				}
				return;
			}
		}
		// Not an entity: keep the ampersand and resume at the following character
		result.append(ENTITY_BEGIN);
		index--;
	}

	/**
	 * Builds the tag name from an optional leading '/' and the letters and digits that follow;
	 * whitespace ends the name, and later attribute characters are ignored.
	 */
	protected void parseTag(char[] chars) {
		StringBuffer tag = new StringBuffer();

		boolean inName = true;
		for (int i = index; i < chars.length; i++) {
			// Only a slash before any name character is kept, so "/p" marks an end tag.
			if (inName && (chars[i] == '/') && (tag.length() == 0)) {
				tag.append(chars[i]);
				continue;
			}

			// don't bother storing comments or attributes
			if (chars[i] == '-' && i + 1 < chars.length && chars[i + 1] == '-') {
				// Two consecutive hyphens anywhere before the closing '>' are handled as the start
				// of a comment.
				skipComment(chars);
				return;
			}

			if (inName && Character.isLetterOrDigit(chars[i])) {
				tag.append(chars[i]);
			} else if (Character.isWhitespace(chars[i])) {
				inName = false;
			} else if (chars[i] == '>') {
				// While inside a script every tag except the closing script tag is ignored, and
				// the cursor is not advanced.
				if (inScript && !tag.toString().equalsIgnoreCase(SCRIPT_END)) {
					// not the script end, so don't break out
					return;
				}
				if (index < i) {
					index = i;
				}
				// Unknown names are written back as "<name>" without their attributes, so "<foo
				// bar>" becomes "<foo>"; known tags with no handling in processTag, such as "b",
				// produce no output.
				if (isValidTag(tag)) {
					processTag(tag);
				} else {
					// bad tag, reproduce it
					result.append("<").append(tag).append(">");
				}

				return;
			}
		}
	}

	/**
	 * The cursor enters two positions before the first hyphen; it skips two, then scans for "-->"
	 * and stops on the '>' so the main loop resumes after it. An unterminated comment consumes the
	 * rest of the input.
	 */
	protected void skipComment(char[] chars) {
		index += 2;

		while (index < chars.length) {
			char currentChar = chars[index];
			if (index + 2 < chars.length && currentChar == '-' && chars[index + 1] == '-' && chars[index + 2] == '>') {
				index += 2;
				return;
			}
			++index;
		}
	}

	/**
	 * A leading slash is removed before lookup, so start and end tags share one entry in the tag
	 * set.
	 */
	protected boolean isValidTag(StringBuffer tag) {
		String tagString = tag.toString();
		if (tagString.length() > 0) {
			// remove slash from begin or end tags
			if (tagString.charAt(0) == '/') {
				tagString = tagString.substring(1);
			}
			return isValidTagName(tagString);
		}
		return false;
	}

	protected boolean isValidTagName(String tagString) {
		return getTags().contains(tagString.toUpperCase());
	}

	/**
	 * A start tag opens a block only if its name is in the block set; end tags are handled by
	 * isEndBlock.
	 */
	protected boolean isBeginBlock(String tagString) {
		if (tagString.length() > 0) {
			if (tagString.charAt(0) == '/') {
				return false;
			} else {
				return isBlockTagName(tagString);
			}
		}
		return false;
	}

	protected boolean isEndBlock(String tagString) {
		if (tagString.length() > 0) {
			if (tagString.charAt(0) == '/') {
				return isBlockTagName(tagString.substring(1));
			}
		}
		return false;
	}

	protected boolean isBlockTagName(String tagString) {
		return getBlockTags().contains(tagString.toUpperCase());
	}

	/**
	 * Block tags are checked first, so the pre tags, which are in the block set, set preformatted
	 * only through these two branches.
	 */
	protected void processTag(StringBuffer tag) {
		String tagString = tag.toString();

		if (isBeginBlock(tagString)) {
			handleBlockBoundry();
			checkListBegin(tagString);
			if (tagString.equalsIgnoreCase(PRE_BEGIN)) {
				preformatted = true;
			}
		} else if (isEndBlock(tagString)) {
			handleBlockBoundry();
			checkListEnd(tagString);
			if (tagString.equalsIgnoreCase(PRE_END)) {
				preformatted = false;
			}
		} else if (tagString.equalsIgnoreCase(BR)) {
			// Only the start form of the line break tag matches here; "/br" passes validation but
			// has no effect.
			result.append(LINE_SEPARATOR);
		} else if (tagString.equalsIgnoreCase(TR)) {
			// A row starts on a new line and its first cell gets no indent.
			firstTd = true;
			result.append(LINE_SEPARATOR );
		} else if (tagString.equalsIgnoreCase(TD)) {
			// Cells after the first in a row are separated by INDENT, so "<tr><td>a<td>b" gives
			// "\na   b".
			if( firstTd ) {
				firstTd = false;
			} else {
				result.append( INDENT );
			}
		} else if (tagString.equalsIgnoreCase(LI)) {
			handleLineItem();
		} else if (tagString.equalsIgnoreCase(SCRIPT_BEGIN)) {
			inScript = true;
		} else if (tagString.equalsIgnoreCase(SCRIPT_END)) {
			inScript = false;
		}
	}

	/**
	 * Tops up the output so it ends in exactly two newlines, giving one blank line between blocks;
	 * if it already ends in two or more, nothing is added.
	 */
	protected void handleBlockBoundry() {
		if (!firstParagraph) {
			int existingEndls = countMatchingTrailingOutputChars(LINE_SEPARATOR);
			// Example: output "x\n" gives 1 existing and 1 missing; output "x" gives 2 missing.
			int missingEndls = 2 - existingEndls;
			for (int i = 0; i < missingEndls; i++)
				result.append(LINE_SEPARATOR);
		}
	}

	protected int getListDepth() {
		return listTypes.size();
	}

	/**
	 * The innermost list is the last entry, and NONE is returned outside any list.
	 */
	protected ListType getListType() {
		int listDepth = getListDepth();
		if (listDepth > 0) {
			return listTypes.get(listDepth - 1);
		}
		return ListType.NONE;
	}

	/**
	 * Reads the index stored at the same position as the innermost list type; 0 is returned
	 * outside any list.
	 */
	protected Integer getListIndex() {
		int listDepth = getListDepth();
		if (listDepth > 0) {
			return listIndexes.get(listDepth - 1);
		}
		return 0;
	}

	/**
	 * Writes a line break unless one is already there, then one INDENT per nesting level, then a
	 * number or bullet, and records the new count.
	 */
	protected void handleLineItem() {
		int listDepth = getListDepth();

		// Disregard lineitem tag if is no preceding list tag
		if (listDepth == 0) {
			return;
		}

		// don't add more than 1 separator
		if (!firstParagraph && !checkLastOutputChar(LINE_SEPARATOR)) {
			result.append(LINE_SEPARATOR);

		}
		for (int i = 0; i < listDepth; i++) {
			result.append(INDENT);
		}

		// Example: the second item of a top-level ordered list has a stored count of 1, so it is
		// written as "\n   2. " and 2 is stored.
		Integer listIndex = getListIndex() + 1;
		if (getListType() == ListType.ORDERED) {
			result.append(listIndex.toString());
			result.append(ORDINAL_SUFFIX);
		} else {
			result.append(BULLET_PREFIX);
		}
		listIndexes.set(listDepth - 1, listIndex);
	}

	/**
	 * Receives the tag with its slash, so the slash is removed before the name is compared.
	 */
	protected void checkListEnd(String tagString) {
		String tagName = tagString.substring(1);
		if (tagName.equalsIgnoreCase(OL_TAG) || tagName.equalsIgnoreCase(UL_TAG)) {
			int listDepth = getListDepth();
			if (listDepth > 0) {
				// Pops the innermost list type and its index; an unmatched closing list tag with
				// no open list changes nothing.
				listTypes.remove(listDepth - 1);
				listIndexes.remove(listDepth - 1);
			}
			// only do this if inner list
			if (listTypes.size() > 0) {
				// Closing a nested list removes the newlines that handleBlockBoundry just added,
				// so the outer list continues without a blank line.
				undoLastBlockBoundry();
			}
		}
	}

	/**
	 * Called for every opening block tag, not only lists; a type is pushed only for the two list
	 * tags, but a 0 index is pushed each time.
	 */
	protected void checkListBegin(String tagString) {
		if (tagString.equalsIgnoreCase(OL_TAG)) {
			listTypes.add(ListType.ORDERED);
		}
		if (tagString.equalsIgnoreCase(UL_TAG)) {
			listTypes.add(ListType.UNORDERED);
		}
		listIndexes.add(0);

		// only do this if inner list
		if (listTypes.size() > 1) {
			// With more than one list type open, the blank line added before this block is taken
			// back so nested items follow their parent directly.
			undoLastBlockBoundry();
		}
	}

	/**
	 * Removes up to two trailing newlines, the most handleBlockBoundry adds.
	 */
	protected void undoLastBlockBoundry() {
		if (checkLastOutputChar(LINE_SEPARATOR)) {
			undoLastOutputChar();
		}
		if (checkLastOutputChar(LINE_SEPARATOR)) {
			undoLastOutputChar();
		}
	}

	/**
	 * Requires non-empty output; every caller checks the last character first.
	 */
	protected void undoLastOutputChar() {
		int resultLength = result.length();
		result.replace(resultLength - 1, resultLength, "");
	}

	/**
	 * Resolves entity text such as "&lt;" or "&#65;" to characters through a map, numeric parsing
	 * or an XML parser, keeping each result in the map for later calls.
	 */
	protected static class EntityConverter {

		/**
		 * Wrapper that puts the entity inside the body of a small XHTML document so an XML parser
		 * can resolve it.
		 */
		private static final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" "
			+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n<html><head /><body>";

		private static final String XML_SUFFIX = "</body></html>";

		/**
		 * One converter instance, created on first use and shared by all HTML converters.
		 */
		static EntityConverter converter = null;

		static String convert(String input) {
			if (converter == null) {
				converter = new EntityConverter();
			}
			return converter.convertEntity(input);
		}

		/**
		 * Starts with a fixed set of named entities and also receives every entity resolved later,
		 * including those returned unchanged.
		 */
		Map<String, String> knownEntities = null;

		Map<String, String> getKnownEntities() {
			if (knownEntities == null) {
				knownEntities = new HashMap<String, String>();

				knownEntities.put("&lt;", "<"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&gt;", ">"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&tilde;", "~"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&quot;", "\""); //$NON-NLS-1$ //$NON-NLS-2$

				knownEntities.put("&nbsp;", " "); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&iexcl;", "\u00A1"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&cent;", "\u00A2"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&pound;", "\u00A3"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&curren;", "\u00A4"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&yen;", "\u00A5"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&brvbar;", "\u00A6"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&sect;", "\u00A7"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&uml;", "\u00A8"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&copy;", "\u00A9"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&ordf;", "\u00AA"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&laquo;", "\u00AB"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&not;", "\u00AC"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&shy;", "\u00AD"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&reg;", "\u00AE"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&macr;", "\u00AF"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&deg;", "\u00B0"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&plusmn;", "\u00B1"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&sup2;", "\u00B2"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&sup3;", "\u00B3"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&acute;", "\u00B4"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&micro;", "\u00B5"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&para;", "\u00B6"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&middot;", "\u00B7"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&cedil;", "\u00B8"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&sup1;", "\u00B9"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&ordm;", "\u00BA"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&raquo;", "\u00BB"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&frac14;", "\u00BC"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&frac12;", "\u00BD"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&frac34;", "\u00BE"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&iquest;", "\u00BF"); //$NON-NLS-1$ //$NON-NLS-2$
				knownEntities.put("&thorn;", "\u00FE"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return knownEntities;
		}

		/**
		 * Order of attempts: cached or built-in map, then numeric form when the second character
		 * is '#', then the XML parser; any IndexOutOfBoundsException returns the entity unchanged.
		 */
		private String convertEntity(String entity) {
			String output = getKnownEntities().get(entity);
			try {
				if (output == null) {
					if (entity.length() > 1 && entity.charAt(1) == '#') {
						output = convertNumericalEntity(entity);
					} else {
						output = convertEntityWithParser(entity);
					}
					// cache entity
					getKnownEntities().put(entity, output);
				}
			} catch (IndexOutOfBoundsException e) {
				// just return as is
				return entity;
			}

			// Falls back to the original entity text so the caller always has something to append.
			if (output == null) {
				output = entity;
			}
			return output;
		}

		/**
		 * Example: "&#65;" gives digits "65" and the character 'A'; "&#x41;" is read as
		 * hexadecimal and gives the same result.
		 */
		private String convertNumericalEntity(String entity) {
			// return as is if can't resolve
			if (entity.length() - 1 <= 2) {
				// Strings such as "&#;" have no digits between "&#" and ';'.
				return entity;
			}
			String digits = entity.substring(2, entity.length() - 1);
			int val = -1;
			try {
				// Only a lowercase 'x' selects hexadecimal; other text that cannot be parsed is
				// returned unchanged by the catch below.
				if (digits.charAt(0) == 'x') {
					digits = digits.substring(1);
					val = Integer.parseInt(digits, 16);
				} else {
					val = Integer.parseInt(digits, 10);
				}
			} catch (NumberFormatException e) {
				// return as is
				return entity;
			}
			if (val == -1) {
				return entity;
			}
			char[] chars = null;
			try {
				// Values outside the Unicode code point range, such as negative ones, make this
				// throw, so the entity is returned unchanged.
				chars = Character.toChars(val);
			} catch (IllegalArgumentException e) {
				return entity;				
			}

			return new String(chars);
		}

		/**
		 * Returns the text content of the parsed document's root element, which holds only the
		 * body text, so the result is whatever the entity expands to.
		 */
		protected String convertEntityWithParser(String input) {
			String output;
			try {
				Document doc = getDocumentFactory().newDocumentBuilder().parse(new InputSource(new StringReader(XML_PREFIX + input + XML_SUFFIX)));
				output = doc.getDocumentElement().getTextContent();
			} catch (Exception e) {
				// if can't parse, just return as is
				output = input;
			}
			return output;
		}

		private DocumentBuilderFactory factory;

		/**
		 * Created once per converter and reused; external general and parameter entities are
		 * switched off and validation is disabled before the first parse.
		 */
		private DocumentBuilderFactory getDocumentFactory() throws ParserConfigurationException {
			if (factory == null) {
				factory = DocumentBuilderFactory.newInstance();
				// disable external validation and parsing
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setValidating(false);
			}
			return factory;
		}
	}
}
