/*
 * Turns rich-text HTML into plain text in one left-to-right scan, dropping markup but mapping
 * block tags to blank lines, br and table rows to line breaks, list items to indented numbers or
 * bullets, and entities to characters. getPlainText drives the scan and hands off to parseTag and
 * parseEntity, which share the cursor index and leave it on the last character they consumed so
 * the caller's loop step moves past it. The list and block helpers inspect and trim the tail of
 * result, and list nesting is kept in two stacks, so each input needs a fresh converter.
 */
package com.ibm.xtools.modelcompiler.common.utils;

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

/**
 * Converts HTML rich text to plain text.
 */

public class HTMLToPlainTextConverter {

	private static final String ORDINAL_SUFFIX = ".\u0020"; //$NON-NLS-1$
	private static final String BULLET_PREFIX = "\u00B7\u0020"; //$NON-NLS-1$
	private static final String SCRIPT_BEGIN = "script"; //$NON-NLS-1$
	private static final String LI = "li"; //$NON-NLS-1$
	private static final String TD = "td";
	private static final String TR = "tr";
	private static final String BR = "br"; //$NON-NLS-1$
	private static final String PRE_END = "/pre"; //$NON-NLS-1$
	private static final String PRE_BEGIN = "pre"; //$NON-NLS-1$
	protected static final String SCRIPT_END = "/script"; //$NON-NLS-1$
	protected static final String ENTITY_BEGIN = "&"; //$NON-NLS-1$
	protected static final String OL_TAG = "OL"; //$NON-NLS-1$
	protected static final String UL_TAG = "UL"; //$NON-NLS-1$
	protected static final String LI_TAG = "LI"; //$NON-NLS-1$
	/**
	 * Three spaces, added once per list depth before an item and between table cells on a row.
	 */
	protected static final String INDENT = "\u0020\u0020\u0020"; //$NON-NLS-1$

	enum ListType {
		NONE, ORDERED, UNORDERED;
	}

	public static char LINE_SEPARATOR = '\n';
	/**
	 * Carriage returns count too, so a "\r\n" pair is one break: the '\r' starts the skip and
	 * skipWhitespace swallows the '\n'.
	 */
	protected static char[] lineSeparators = { '\n', '\r' };

	/**
	 * Both tables are built lazily on first use and hold upper-case names; lookups upper-case the
	 * tag, so matching ignores case.
	 */
	protected static Set<String> tagTable = null;
	protected static Set<String> blockTagTable = null;

	protected static Set<String> getTags() {
		if (tagTable == null) {
			// All known HTML tags
			String[] allTags = { "A", "ADDRESS", "APPLET", "AREA", "B", "BASE", "BASEFONT", "BIG", "BLOCKQUOTE",
					"BODY", "BR", "CAPTION", "CENTER", "COL", "COLGROUP", "CITE", "CODE", "DD", "DFN", "DIR", "DIV",
					"DL", "DT", "EM", "FONT", "FORM", "FRAME", "FRAMESET", "H1", "H2", "H3", "H4", "H5", "H6", "HEAD",
					"HR", "HTML", "I", "IMG", "INPUT", "ISINDEX", "KBD", "LI", "LINK", "MAP", "MENU", "META", "NOBR",
					"NOFRAMES", "OBJECT", "OL", "OPTION", "P", "PARAM", "PRE", "SAMP", "SCRIPT", "SELECT", "SMALL",
					"SPAN", "STRIKE", "S", "STRONG", "STYLE", "SUB", "SUP", "TABLE", "TD", "TEXTAREA", "TH", "TBODY",
					"THEAD", "TITLE", "TR", "TT", "U", "UL", "VAR" };

			tagTable = new HashSet<String>();
			for (int i = 0; i < allTags.length; i++) {
				tagTable.add(allTags[i]);
			}
		}
		return tagTable;
	}

	/**
	 * Block tags get a blank-line boundary on open and close; li, td, tr and br are absent here
	 * and are handled separately in processTag.
	 */
	protected static Set<String> getBlockTags() {
		if (blockTagTable == null) {

			String[] blockTags = { "APPLET", "AREA", "BLOCKQUOTE", "BODY", "CITE", "DIV", "H1", "H2", "H3", "H4", "H5",
					"H6", "HR", "OL", "P", "PRE", "TABLE", "UL" };

			blockTagTable = new HashSet<String>();
			for (int i = 0; i < blockTags.length; i++) {
				blockTagTable.add(blockTags[i]);
			}
		}
		return blockTagTable;
	}

	protected String htmlText;
	protected StringBuffer result;
	protected int index;

	/**
	 * Stack of open OL/UL lists, innermost last; its size is the nesting depth used for
	 * indentation.
	 */
	protected List<ListType> listTypes;
	/**
	 * Item counters, read and written at the position given by the current list depth.
	 */
	protected List<Integer> listIndexes;
	/**
	 * Stays true until the first non-whitespace text character is copied; while true, block
	 * boundaries add no newlines and leading whitespace is skipped.
	 */
	protected boolean firstParagraph;
	protected boolean preformatted;
	protected boolean inScript;

	public HTMLToPlainTextConverter(String htmlText) {
		result = new StringBuffer();
		index = 0;
		listTypes = new ArrayList<ListType>();
		listIndexes = new ArrayList<Integer>();
		firstParagraph = true;
		preformatted = false;
		inScript = false;
		this.htmlText = htmlText;
	}

	public static String convertToPlainText(String html) {
		// Null or empty input gives null rather than an empty string.
		if (html == null || html.length() == 0) {
			return null;
		}

		html = html.trim();
		// Only text that starts with a lower-case "<p>" after trimming is treated as HTML;
		// anything else comes back trimmed but otherwise unchanged, e.g. "  a<b>c " gives "a<b>c".
		if (false == html.startsWith("<p>")) { //$NON-NLS-1$
			return html;
		}

		return convert(html);
	}

	public static String convert(String htmlText) {
		return new HTMLToPlainTextConverter(htmlText).getPlainText();
	}

	protected String getPlainText() {
		char[] chars = htmlText.toCharArray();

		for (int i = index; i < chars.length; i++) {
			char currentChar = chars[i];
			if (currentChar == '<') {
				index = i + 1;
				parseTag(chars);
				i = index;
			} else if (inScript) {
				// Text between <script> and </script> is dropped; only '<' is still examined so
				// the closing tag can be found.
				continue;
			} else if (isLineSeparator(currentChar) && !preformatted) {
				// Don't process new lines in non-preformatted mode, unless it should be treated as a block
				index = i + 1;
				skipWhitespace(chars);

				if (i > 0) {
					char previousChar = chars[i - 1];
					// Example: "a\n   b" outputs "a b", while "a \n b" or "</p>\n b" adds no extra
					// space because the character before the break is a space or '>'.
					if (previousChar != ' ' && previousChar != '>') {
						// Added space rather than a new line to be consistent with behaviour in browsers
						result.append(" "); //$NON-NLS-1$
					}
				}

				i = index;
			} else if (currentChar == 160) { // NBSP
				// Replace entity for "no-break-space" consistent with browser behaviour
				result.append(' ');
			} else if (currentChar == '&') {
				index = i + 1;
				parseEntity(chars);
				// When no ';' is found, parseEntity backs index up to the '&', so scanning resumes
				// with the character right after it.
				i = index;
			} else {
				// Skip leading white space before the first paragraph
				if (firstParagraph && Character.isWhitespace(currentChar)) {
					continue;
				}

				firstParagraph = false;
				result.append(currentChar);
			}
		}

		// fix up end of string
		for (int resultLength = result.length(); resultLength > 0; resultLength = result.length()) {
			if (result.charAt(resultLength - 1) == '\n') {
				undoLastOutputChar();
			} else {
				break;
			}
		}

		return result.toString();
	}

	protected void skipWhitespace(char[] chars) {
		while (index < chars.length) {
			if (!Character.isWhitespace(chars[index])) {
				// Step back so the caller's loop increment lands on the first non-whitespace char
				index--;
				break;
			}
			index++;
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

	protected int countMatchingTrailingOutputChars(char token) {
		int retval = 0;
		// Counts only the run at the very end, e.g. "ab\n\n" gives 2 for '\n'; an empty buffer
		// gives 0.
		for (int i = result.length() - 1; i >= 0; i--) {
			if (result.charAt(i) == token) {
				retval++;
			} else {
				break;
			}
		}
		return retval;
	}

	protected void parseEntity(char chars[]) {
		StringBuffer entity = new StringBuffer(ENTITY_BEGIN);

		boolean entityEnd = false;
		// Scans from the character after '&' up to and including the first ';', giving up at the
		// next '<' or the end of text; spaces don't stop it, so "&a b;" is looked up as one
		// entity.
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
				if (index < i) {
					// Leaves index on the ';' so the main loop continues after it.
					index = i;
				}
				break;
			}
		}

		if (!entityEnd) {
			// Not an entity: keep the ampersand and resume at the following character
			result.append(ENTITY_BEGIN);
			index--;
		}
	}

	protected void parseTag(char chars[]) {
		StringBuffer tag = new StringBuffer();
		boolean inName = true;

		for (int i = index; i < chars.length; i++) {
			if (inName && chars[i] == '/' && tag.length() == 0) {
				tag.append(chars[i]);
			} else if (chars[i] == '-' && i + 1 < chars.length && chars[i + 1] == '-') {
				skipComment(chars);
				break;
			} else if (inName && Character.isLetterOrDigit(chars[i])) {
				tag.append(chars[i]);
			} else if (Character.isWhitespace(chars[i])) {
				// Whitespace ends the name, so attributes add nothing; e.g. "<td align=left>"
				// yields tag "td".
				inName = false;
			} else if (chars[i] == '>') {
				// Inside a script, every tag except </script> is ignored; index is not moved to
				// the '>', so the main loop resumes inside the tag text and keeps skipping.
				if (inScript && !tag.toString().equalsIgnoreCase(SCRIPT_END)) {
					// Ignore html tags inside <script>
					break;
				}
				if (index < i) {
					index = i;
				}
				// Unknown names are echoed with only their name part: "<foo bar=1>" becomes
				// "<foo>".
				if (isValidTag(tag)) {
					processTag(tag);
				} else {
					// Keep the text of unknown or invalid tags
					// This will result in '<' and '>' being sent to output stream
					result.append("<").append(tag).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			}
		}
	}

	protected void skipComment(char chars[]) {
		// With index on the '!' of "<!--", adding 2 lands on the second dash; the loop then stops
		// with index on the '>' of "-->", or at the end of text if there is none.
		index += 2;
		while (index < chars.length) {
			char currentChar = chars[index];
			if (index + 2 < chars.length && currentChar == '-' && chars[index + 1] == '-' && chars[index + 2] == '>') {
				index += 2;
				break;
			}
			index++;
		}
	}

	protected boolean isValidTag(StringBuffer tag) {
		String tagString = tag.toString();

		if (tagString.length() > 0) {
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

	protected boolean isBeginBlock(String tagString) {
		if (tagString.length() > 0) {
			if (tagString.charAt(0) == '/') {
				return false;
			}
			return isBlockTagName(tagString);
		}
		return false;
	}

	protected boolean isEndBlock(String tagString) {
		if (tagString.length() > 0 && tagString.charAt(0) == '/') {
			return isBlockTagName(tagString.substring(1));
		}
		return false;
	}

	protected boolean isBlockTagName(String tagString) {
		return getBlockTags().contains(tagString.toUpperCase());
	}

	/**
	 * Suppresses the indent before the first cell of each row; every <tr> resets it.
	 */
	private boolean firstTd = true;

	protected void processTag(StringBuffer tag) {
		String tagString = tag.toString();

		// Block checks run first, so block tags never reach the br, tr, td, li or script branches
		// below.
		if (isBeginBlock(tagString)) {
			handleBlockBoundry();

			checkListBegin(tagString);

			if (tagString.equalsIgnoreCase(PRE_BEGIN)) {
				preformatted = true;
			}

			return;
		}

		if (isEndBlock(tagString)) {
			handleBlockBoundry();

			checkListEnd(tagString);

			if (tagString.equalsIgnoreCase(PRE_END)) {
				preformatted = false;
			}

			return;
		}

		if (tagString.equalsIgnoreCase(BR)) {
			result.append(LINE_SEPARATOR);
			return;
		}

		// Only opening tr and td tags act; their closing tags match nothing here and produce no
		// output.
		if (tagString.equalsIgnoreCase(TR)) {
			firstTd = true;
			result.append(LINE_SEPARATOR);
			return;
		}

		if (tagString.equalsIgnoreCase(TD)) {
			if (firstTd)
				firstTd = false;
			else
				result.append(INDENT);
			return;
		}

		if (tagString.equalsIgnoreCase(LI)) {
			handleLineItem();
			return;
		}

		if (tagString.equalsIgnoreCase(SCRIPT_BEGIN)) {
			inScript = true;
			return;
		}

		if (tagString.equalsIgnoreCase(SCRIPT_END)) {
			inScript = false;
			return;
		}

		// Other known tags produce no output
	}

	protected void handleBlockBoundry() {
		// Tops the trailing newlines up to at least two, e.g. "text\n" gets one more and
		// "text\n\n" none; nothing is added before the first text.
		if (!firstParagraph) {
			int existingEndls = countMatchingTrailingOutputChars(LINE_SEPARATOR);
			int missingEndls = 2 - existingEndls;
			for (int i = 0; i < missingEndls; i++) {
				result.append(LINE_SEPARATOR);
			}
		}
	}

	protected int getListDepth() {
		return listTypes.size();
	}

	protected ListType getListType() {
		int listDepth = getListDepth();
		if (listDepth > 0) {
			return listTypes.get(listDepth - 1);
		}
		return ListType.NONE;
	}

	protected Integer getListIndex() {
		int listDepth = getListDepth();
		if (listDepth > 0) {
			return listIndexes.get(listDepth - 1);
		}
		return 0;
	}

	protected void handleLineItem() {
		int listDepth = getListDepth();
		if (listDepth == 0) {
			return;
		}

		if (!firstParagraph && !checkLastOutputChar(LINE_SEPARATOR)) {
			result.append(LINE_SEPARATOR);
		}

		// Example: depth 2 gives six spaces, and an ordered item whose counter was 2 prints "3. ";
		// an unordered one gets the middle dot and a space instead.
		for (int i = 0; i < listDepth; i++) {
			result.append(INDENT);
		}
		Integer listIndex = getListIndex() + 1;
		if (getListType() == ListType.ORDERED) {
			result.append(listIndex.toString());
			result.append(ORDINAL_SUFFIX);
		} else {
			result.append(BULLET_PREFIX);
		}
		// Stores the incremented count back so the next item at this depth gets the following
		// number.
		listIndexes.set(listDepth - 1, listIndex);
	}

	protected void checkListEnd(String tagString) {
		String tagName = tagString.substring(1);
		if (tagName.equalsIgnoreCase(OL_TAG) || tagName.equalsIgnoreCase(UL_TAG)) {
			int listDepth = getListDepth();
			if (listDepth > 0) {
				listTypes.remove(listDepth - 1);
				listIndexes.remove(listDepth - 1);
			}

			if (listTypes.size() > 0) {
				// After a nested list closes, the blank line handleBlockBoundry just added is
				// removed so the next outer item follows directly; handleLineItem then adds the
				// single break it needs.
				undoLastBlockBoundry();
			}
		}
	}

	protected void checkListBegin(String tagString) {
		if (tagString.equalsIgnoreCase(OL_TAG)) {
			listTypes.add(ListType.ORDERED);
		}

		if (tagString.equalsIgnoreCase(UL_TAG)) {
			listTypes.add(ListType.UNORDERED);
		}

		listIndexes.add(0);

		// Nested list - undo last block boundary so there won't be spaces between sub-items
		if (listTypes.size() > 1) {
			undoLastBlockBoundry();
		}
	}

	protected void undoLastBlockBoundry() {
		if (checkLastOutputChar(LINE_SEPARATOR)) {
			undoLastOutputChar();
		}

		if (checkLastOutputChar(LINE_SEPARATOR)) {
			undoLastOutputChar();
		}
	}

	protected void undoLastOutputChar() {
		// Callers invoke this only after seeing a trailing newline, so the buffer is never empty
		// here.
		int resultLength = result.length();
		result.replace(resultLength - 1, resultLength, ""); //$NON-NLS-1$
	}

	/**
	 * Utility for converting HTML entities to character strings.
	 */
	protected static class EntityConverter {

		/**
		 * One shared instance, created on first use, whose entity map also works as a cache across
		 * all conversions.
		 */
		static EntityConverter converter = null;

		static String convert(String input) {
			if (converter == null) {
				converter = new EntityConverter();
			}
			return converter.convertEntity(input);
		}

		Map<String, String> knownEntities = null;

		Map<String, String> getKnownEntities() {
			if (knownEntities == null) {
				knownEntities = new HashMap<String, String>();

				// Initialize known entities
				knownEntities.put("&lt;", "<");
				knownEntities.put("&gt;", ">");
				knownEntities.put("&amp;", "&");
				knownEntities.put("&tilde;", "~");
				knownEntities.put("&quot;", "\"");
				knownEntities.put("&nbsp;", " ");
				knownEntities.put("&iexcl;", "\u00A1");
				knownEntities.put("&cent;", "\u00A2");
				knownEntities.put("&pound;", "\u00A3");
				knownEntities.put("&curren;", "\u00A4");
				knownEntities.put("&yen;", "\u00A5");
				knownEntities.put("&brvbar;", "\u00A6");
				knownEntities.put("&sect;", "\u00A7");
				knownEntities.put("&uml;", "\u00A8");
				knownEntities.put("&copy;", "\u00A9");
				knownEntities.put("&ordf;", "\u00AA");
				knownEntities.put("&laquo;", "\u00AB");
				knownEntities.put("&not;", "\u00AC");
				knownEntities.put("&shy;", "\u00AD");
				knownEntities.put("&reg;", "\u00AE");
				knownEntities.put("&macr;", "\u00AF");
				knownEntities.put("&deg;", "\u00B0");
				knownEntities.put("&plusmn;", "\u00B1");
				knownEntities.put("&sup2;", "\u00B2");
				knownEntities.put("&sup3;", "\u00B3");
				knownEntities.put("&acute;", "\u00B4");
				knownEntities.put("&micro;", "\u00B5");
				knownEntities.put("&para;", "\u00B6");
				knownEntities.put("&middot;", "\u00B7");
				knownEntities.put("&cedil;", "\u00B8");
				knownEntities.put("&sup1;", "\u00B9");
				knownEntities.put("&ordm;", "\u00BA");
				knownEntities.put("&raquo;", "\u00BB");
				knownEntities.put("&frac14;", "\u00BC");
				knownEntities.put("&frac12;", "\u00BD");
				knownEntities.put("&frac34;", "\u00BE");
				knownEntities.put("&iquest;", "\u00BF");
				knownEntities.put("&thorn;", "\u00FE");
			}
			return knownEntities;
		}

		private String convertEntity(String entity) {
			String output = getKnownEntities().get(entity);

			try {
				if (output == null) {
					// A '#' right after '&' marks a numeric reference such as "&#65;"; any other
					// name goes to the XML parser, and the result is stored in the map.
					if (entity.length() > 1 && entity.charAt(1) == '#') {
						output = convertNumericalEntity(entity);
					} else {
						output = convertEntityWithParser(entity);
					}
					getKnownEntities().put(entity, output);
				}
			} catch (IndexOutOfBoundsException e) {
				// Ignore entity and move on
				return entity;
			}

			return output == null ? entity : output;
		}

		private String convertNumericalEntity(String entity) {
			// The entity text includes '&', '#' and ';', so at least four characters are needed
			// for one digit between them; "&#;" comes back unchanged.
			if (entity.length() - 1 > 2) {
				// Passed check

			} else {
				// Missing characters after the # and before the ;
				return entity;
			}

			String digits = entity.substring(2, entity.length() - 1);
			int val = -1;
			int radix = 10;
			// Attempt to convert entity to character and assume character set of Java platform will
			// contain that character
			try {
				// Only a lower-case 'x' selects hex: "&#x41;" gives digits "41", value 65, and
				// "A"; "&#65;" reaches the same value in decimal.
				if (digits.charAt(0) == 'x') {
					// Convert hex number
					digits = digits.substring(1);
					val = Integer.parseInt(digits, 16);
				} else {
					// Convert decimal number
					val = Integer.parseInt(digits, radix);
				}
			} catch (NumberFormatException e) {
				// Ignore entity and move on
				return entity;
			}

			if (val == -1) {
				return entity;
			}

			char[] chars = null;
			try {
				// Negative values or values above the Unicode range throw and leave the entity
				// unchanged; code points beyond the Basic Multilingual Plane become a surrogate
				// pair.
				chars = Character.toChars(val);
			} catch (IllegalArgumentException e) {
				// Ignore entity and move on
				return entity;
			}

			return new String(chars);
		}

		private DocumentBuilderFactory factory;

		protected String convertEntityWithParser(String input) {
			String output = input;
			final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
					+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" //$NON-NLS-1$
					+ "<html><head /><body>"; //$NON-NLS-1$
			final String XML_SUFFIX = "</body></html>"; //$NON-NLS-1$
			// The root element's text content is the expanded entity, since the wrapper adds no
			// other text inside it; if parsing fails, output stays the raw input.
			try {
				// Wrap the entity in an XHTML document so the parser resolves it
				Document doc = getDocumentFactory().newDocumentBuilder()
						.parse(new InputSource(new StringReader(XML_PREFIX + input + XML_SUFFIX)));
				output = doc.getDocumentElement().getTextContent();
			} catch (Exception e) {
				// Keep the input unchanged
			}

			return output;
		}

		private DocumentBuilderFactory getDocumentFactory() throws ParserConfigurationException {
			if (factory == null) {
				factory = DocumentBuilderFactory.newInstance();

				// External general and parameter entities are turned off and validation is
				// disabled; the factory is built once per EntityConverter and then reused.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$ 
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$ 

				factory.setValidating(false);
			}

			return factory;
		}
	}
}
