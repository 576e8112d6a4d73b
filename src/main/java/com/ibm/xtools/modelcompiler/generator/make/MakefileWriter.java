package com.ibm.xtools.modelcompiler.generator.make;

import com.hcl.xtools.modelcompiler.common.io.IncrementalFileWriter;
import com.ibm.xtools.modelcompiler.core.tc.MakeType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Writer helpers and macro descriptors for generated make scripts.
 */
public class MakefileWriter
{

	/** Platform-specific new line characters chunk. */
	public final static char[] NL_CHARS = System.lineSeparator().toCharArray();

	/** Make symbols - macro descriptor with make macros IDs. */
	public static abstract class MakeMacros
	{
		static final String TOOLS_HOME = "TOOLS_HOME"; //$NON-NLS-1$
		static final String PERL = "PERL"; //$NON-NLS-1$
		static final String RTDEPEND = "RTDEPEND"; //$NON-NLS-1$
		static final String IN = "IN"; //$NON-NLS-1$
		static final String ECHO = "ECHO"; //$NON-NLS-1$
		static final String ECHO_NL = "ECHO_NL"; //$NON-NLS-1$
		static final String BUILD_TARGETS = "BUILD_TARGETS"; //$NON-NLS-1$
		static final String BUILD_INFO_TARGETS = "BUILD_INFO_TARGETS"; //$NON-NLS-1$
		static final String BUILD_INFO_FILENAME = "BUILD_INFO_FILENAME"; //$NON-NLS-1$
		static final String EXTERNAL_TARGETS = "EXTERNAL_TARGETS"; //$NON-NLS-1$
		static final String MODEL_DEPS = "MODEL_DEPS"; //$NON-NLS-1$
		static final String GENERATE_TARGETS = "GENERATE_TARGETS"; //$NON-NLS-1$
		static final String CLEAN_TARGETS = "CLEAN_TARGETS"; //$NON-NLS-1$
		static final String CLEAN_EXTERNAL_TARGETS = "CLEAN_EXTERNAL_TARGETS"; //$NON-NLS-1$
		static final String CLEAN_SOURCES_TARGETS = "CLEAN_SOURCES_TARGETS"; //$NON-NLS-1$
		static final String AR_CMD = "AR_CMD"; //$NON-NLS-1$
		static final String ARCHIVE = "ARCHIVE"; //$NON-NLS-1$
		static final String AR_HEAD = "AR_HEAD"; //$NON-NLS-1$
		static final String CC_HEAD = "CC_HEAD"; //$NON-NLS-1$
		static final String CC_TAIL = "CC_TAIL"; //$NON-NLS-1$
		static final String INCLUDE_TAG = "INCLUDE_TAG"; //$NON-NLS-1$
		static final String LD_HEAD = "LD_HEAD"; //$NON-NLS-1$
		static final String LD_TAIL = "LD_TAIL"; //$NON-NLS-1$
		static final String FEEDBACK = "FEEDBACK"; //$NON-NLS-1$
		static final String RMF = "RMF"; //$NON-NLS-1$
		static final String DEP_EXT = "DEP_EXT"; //$NON-NLS-1$
		static final String PHONY = ".PHONY"; //$NON-NLS-1$
	}

	/** Make symbols - macro descriptor with target RT/RTS macros IDs. */
	public static abstract class RTSMacros
	{
		static final String RTS_HOME = "RTS_HOME"; //$NON-NLS-1$
		static final String PLATFORM = "PLATFORM"; //$NON-NLS-1$
		static final String THREADED = "THREADED"; //$NON-NLS-1$
		static final String LIBRARY_SET = "LIBRARY_SET"; //$NON-NLS-1$
	}

	/** Make symbols - macro descriptor with target RT macros IDs. */
	public static abstract class RTMacros
	{
		static final String RSD_RT_HOME = "RSD_RT_HOME"; //$NON-NLS-1$
		static final String RSA_RT_HOME = "RSA_RT_HOME"; //$NON-NLS-1$
		static final String CONNEXIS_HOME = "CONNEXIS_HOME"; //$NON-NLS-1$
		static final String Connexis = "Connexis"; //$NON-NLS-1$
		static final String RSA_RT_TOOLS = "RSA_RT_TOOLS"; //$NON-NLS-1$
		static final String tools = "tools"; //$NON-NLS-1$
		static final String rtperl = "rtperl"; //$NON-NLS-1$
		static final String perl = "perl"; //$NON-NLS-1$
		static final String rtsetup = "rtsetup"; //$NON-NLS-1$
	}

	public static abstract class MCMacros
	{
		static final String MODEL_COMPILER = "MODEL_COMPILER"; //$NON-NLS-1$
		static final String JAVA = "JAVA"; //$NON-NLS-1$
		static final String TOUCH = "TOUCH"; //$NON-NLS-1$
	}

	/** Make symbols - macro descriptor with target build tools macros IDs. */
	public static abstract class UnitMacros
	{
		// Translation units specific
		static final String build_ = "build_"; //$NON-NLS-1$

		static final String CC = "CC"; //$NON-NLS-1$

		static final String CCFLAGS = "CCFLAGS"; //$NON-NLS-1$

		static final String clean = "clean"; //$NON-NLS-1$

		static final String DEPFILES = "DEPFILES"; //$NON-NLS-1$
		static final String DEPPATHS = "DEPPATHS"; //$NON-NLS-1$

		static final String INCPATHS = "INCPATHS"; //$NON-NLS-1$

		static final String LD = "LD"; //$NON-NLS-1$

		static final String LDFLAGS = "LDFLAGS"; //$NON-NLS-1$

		static final String MK_DIR = "MK_DIR"; //$NON-NLS-1$
		static final String IN_MK_DIR = "IN_MK_DIR"; //$NON-NLS-1$

		static final String MKLIB = "MKLIB"; //$NON-NLS-1$

		static final String MKLIBARGS = "MKLIBARGS"; //$NON-NLS-1$

		static final String TCONFIG_NAME = "TCONFIG_NAME"; //$NON-NLS-1$
		static final String TOP_CAPSULE = "TOP_CAPSULE"; //$NON-NLS-1$

		static final String LIBS = "LIBS"; //$NON-NLS-1$

		static final String LIBS_DEPS = "LIBS_DEPS"; //$NON-NLS-1$

		static final String OBJS = "OBJS"; //$NON-NLS-1$

		static final String OBJS_LISTFILE = "OBJS_LISTFILE"; //$NON-NLS-1$

		static final String OBJS_LIST = "OBJS_LIST"; //$NON-NLS-1$

		static final String USER_LIBS = "USER_LIBS"; //$NON-NLS-1$

		static final String USER_OBJS = "USER_OBJS"; //$NON-NLS-1$

		static final String USER_OBJS_LIST = "USER_OBJS_LIST"; //$NON-NLS-1$

		// Pattern matches all variable references. Variables are supposed to be whole-worded
		static final Pattern UNIT_VAR_REFERENCE = Pattern.compile("(^|\\G|\\W+)((CC|CCFLAGS|clean|DEPFILES|DEPPATHS|INCPATHS|LD|LDFLAGS|MK_DIR|IN_MK_DIR|MKLIB|MKLIBARGS|TCONFIG_NAME|LIBS|LIBS_DEPS|OBJS|OBJS_LISTFILE|OBJS_LIST|USER_LIBS|USER_OBJS|USER_OBJS_LIST)|(ALL_(OBJS|OBJS_LISTFILE|OBJS_LIST))|(USER_(CC|CCFLAGS|DEPFILES|DEPPATHS|INCPATHS|LD|LDFLAGS|MKLIB|MKLIBARGS))|(UNIT_(LIBS|LIBS_DEPS)))(\\W+|$)"); //$NON-NLS-1$

		// Pattern matches defined link variable references
		static final Pattern LINK_VAR_REFERENCE = Pattern.compile("\\$(\\(|\\{)(USER_(LDFLAGS)|ALL_(OBJS_LIST)|(USER_OBJS_LIST)|UNIT_(LIBS)|(USER_LIBS))(\\)|\\})"); //$NON-NLS-1$

		static final String ALL_OBJS_LIST = "ALL_OBJS_LIST"; //$NON-NLS-1$
		static final String ALL_OBJS_LISTFILE = "ALL_OBJS_LISTFILE"; //$NON-NLS-1$
		static final String spaces = "\\s*"; //$NON-NLS-1$
		/**
		 * Builds the regex text @\$\(\s*ALL_OBJS_LISTFILE\s*\). It matches "@$( ALL_OBJS_LISTFILE
		 * )" but not the brace form. The concatenation yields text only because the leftmost
		 * operand is a String.
		 */
		static final String ALL_OBJS_LISTFILE_reference = "@" + '\\' + '$' + '\\' + '(' + spaces + ALL_OBJS_LISTFILE + spaces + '\\' + ')'; //$NON-NLS-1$
		/**
		 * Matches a whole "ALL_OBJS_LIST = @$(ALL_OBJS_LISTFILE)" assignment, with any whitespace
		 * around the name and the '='.
		 */
		static final Pattern ALL_OBJS_LIST_FROM_FILE = Pattern.compile(spaces + ALL_OBJS_LIST + spaces + '=' + spaces + ALL_OBJS_LISTFILE_reference);
		static final Pattern ALL_OBJS_LISTFILE_REFERENCE = Pattern.compile(ALL_OBJS_LISTFILE_reference);
	}

	/**
	 * Creates an writer for specified file with specified options
	 * @param file the file to be written
	 * @param mode the open mode
	 * @return the UTF-8 writer for the file
	 * @throws IOException
	 */
	public final Writer create(Path file, IncrementalFileWriter.Mode mode) throws IOException
	{
		// The hook runs only after the stream opened, so it never sees a file that failed to open.
		// The text is always UTF-8, whatever the platform charset.
		OutputStream stream = createOutputStream(file, mode);
		onFileCreated(file);
		return new OutputStreamWriter(stream, StandardCharsets.UTF_8);
	}

	protected void onFileCreated(Path path)
	{
	}

	public final void close(Writer writer) throws IOException
	{
		if (writer != null)
		{
			writer.close();
		}
	}

	/**
	 * Every writer from create goes through this, so a subclass can supply another stream.
	 */
	protected OutputStream createOutputStream(Path path, IncrementalFileWriter.Mode mode) throws IOException
	{
		return new IncrementalFileWriter(path, mode);
	}

	/**
	 * Write a # comment along with a new line
	 */
	public static void writeCommentNL(Writer writer, String comment) throws IOException
	{
		writer.write("# "); //$NON-NLS-1$
		writer.write(comment);
		writeNewline(writer);
	}

	/**
	 * Write a # comment
	 */
	public static void writeComment(Writer writer, String comment) throws IOException
	{
		writer.write("# "); //$NON-NLS-1$
		writer.write(comment);
	}

	public static void writeMacro(Writer writer, String name, String value) throws IOException
	{
		writer.write(name);
		// An empty value writes "NAME =" with no trailing space, and otherwise "NAME = value".
		if (value == null || value.length() == 0)
		{
			writer.write(" ="); //$NON-NLS-1$
		} else
		{
			writer.write(" = "); //$NON-NLS-1$
			writer.write(value);
		}
		writeNewline(writer);
	}

	public static void writeMacroStart(Writer writer, String name) throws IOException
	{
		writer.write(name);
		writer.write(" = "); //$NON-NLS-1$
	}

	/**
	 * Write a macro definition ending with a new line.
	 */
	public static void writeMacro(Writer writer, String name, String prefix, Iterable<String> values, String suffix) throws IOException
	{
		writer.write(name);
		writer.write(" ="); //$NON-NLS-1$
		for (String value : values)
		{
			writeMacroNewline(writer);
			if (prefix != null)
			{
				writer.write(prefix);
			}
			writer.write(value);
			if (suffix != null)
			{
				writer.write(suffix);
			}
		}
		writeNewline(writer);
	}

	public static void writeMacroNewline(Writer writer) throws IOException
	{
		// The backslash must be the last character before the newline for make to join the next
		// line.
		writer.write("\\"); //$NON-NLS-1$
		writeNewline(writer);
		writeTab(writer);
	}

	/**
	 * Write a make macro reference.
	 */
	public static void writeMacroRef(Writer writer, String name) throws IOException
	{
		writer.write("$("); //$NON-NLS-1$
		writer.write(name);
		writer.write(")"); //$NON-NLS-1$
	}

	/**
	 * Write a make target definition.
	 */
	public static void writeRule(Writer writer, String target, String prerequisite) throws IOException
	{
		// The leading newline puts the rule on a fresh line after whatever came before. A null
		// prerequisite gives "target :".
		writeNewline(writer);
		writer.write(target);
		writer.write(" :"); //$NON-NLS-1$
		if (prerequisite != null)
		{
			writeSpace(writer);
			writer.write(prerequisite);
		}
		writeNewline(writer);
	}

	public static void writeRuleStart(Writer writer, String target) throws IOException
	{
		// Leaves the line open for the prerequisites.
		writeNewline(writer);
		writer.write(target);
		writer.write(" : "); //$NON-NLS-1$
	}

	public static void writeInclude(Writer writer, String file) throws IOException
	{
		writer.write("include "); //$NON-NLS-1$
		writer.write(file);
		writeNewline(writer);
	}

	public static void writeSpace(Writer writer) throws IOException
	{
		writer.write(" "); //$NON-NLS-1$
	}

	public static void writeTab(Writer writer) throws IOException
	{
		writer.write("\t"); //$NON-NLS-1$
	}

	public static void writeQuote(Writer writer) throws IOException
	{
		writer.write("\""); //$NON-NLS-1$
	}

	public static void writeNewline(Writer writer) throws IOException
	{
		writer.write(NL_CHARS);
	}

	/**
	 * Cleanup macro body (trim and adjusts braces' type)
	 */
	protected static String trimAndClean(MakeType type, String value)
	{
		value = value.trim();
		// nmake gets parenthesis form and other make types get brace form. Every bracket in the
		// trimmed value is swapped, so "$(CC) ${X}" becomes "${CC} ${X}" for non-nmake. The value
		// must not be null.
		if (type == MakeType.MS_nmake)
		{
			value = value.replaceAll("\\{", "\\(").replaceAll("\\}", "\\)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else
		{
			value = value.replaceAll("\\(", "\\{").replaceAll("\\)", "\\}"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		return value;
	}

	/**
	 * Strip quotes from string
	 * @param string that begin with quote & ends with quote or does not contain quotes
	 * Example: "aaa \bbb\ccc" ==> aaa \bbb\ccc 
	 * @return unquoted string
	 */
	public static String unquote(String string)
	{
		// A string with no quote comes back unchanged.
		int index0 = string.indexOf('"');
		if (index0 < 0)
			return string;
		int index = index0;
		int length = string.length();
		StringBuilder buffer = new StringBuilder(length - 2);
		if (index != 0)
			buffer.append(string.substring(0, index));

		while (++index < length)
		{
			char ch = string.charAt(index);
			// Drops every quote, not only the outer pair, so a"b"c becomes abc.
			if (ch == '"')
				continue;
			buffer.append(ch);
		}
		return buffer.toString();
	}

	/**
	 * Wrap the string on quotes if it contains a space, '$' or '\'
	 */
	public static String quote(String string)
	{
		// Only '$', '\' and space trigger wrapping; a tab does not. C:\tools becomes "C:\tools",
		// and quotes already inside are left as they are. An empty string comes back unchanged.
		for (int i = 0, n = string.length(); i < n; i++)
		{
			char c = string.charAt(i);
			switch (c)
			{
			case '$':
			case '\\':
			case ' ':
				return new StringBuilder(n + 2).append('"').append(string).append('"').toString();
			}
		}
		return string;
	}
}
