/*
 * Writes generated source text through a UTF-8 character writer into an IncrementalFileWriter,
 * which decides at close whether the file on disk changes. While text is written it tracks
 * indentation, a character offset and the line number: newLine ends a line and arms a pending
 * indent, and the next write first emits indentLevel copies of the indent string. close must be
 * called to push the text into the file writer, and isModified reflects the outcome only after
 * that.
 */
package com.hcl.xtools.modelcompiler.common.io;

import com.hcl.xtools.modelcompiler.common.utils.Env;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class CodeWriter implements Closeable {

	protected final Path file;
	protected final IncrementalFileWriter out;
	protected final Env env;

	protected int indentLevel = 0;
	protected int indentSize = 4;
	protected char indent[] = "    ".toCharArray();
	/**
	 * Counts chars written, including indents and line separators, not UTF-8 bytes.
	 */
	protected volatile int offset = 0;
	protected volatile int lineNumber = 1;
	protected boolean writeIndent = true;
	protected int oldIndentLevel = 0;
	protected boolean wasNewLine = true;
	/**
	 * Stays true until any write, forced or pending indent, or newLine.
	 */
	protected boolean empty = true;
	public final String lineSeparatorStr; // the code line separator configured in the env
	public final char lineSeparator[];

	private OutputStreamWriter writer;

	public CodeWriter(Env env, Path file, IncrementalFileWriter.Mode mode) throws IOException {
		this.env = env;
		this.file = file;
		this.out = new IncrementalFileWriter(file, mode);
		writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);

		this.lineSeparatorStr = env.codeLineSeparator();
		this.lineSeparator = lineSeparatorStr.toCharArray();
	}

	public final boolean isModified() {
		return out.isModified();
	}

	public final void setIndent(String indent) {
		this.indent = indent.toCharArray();
	}

	public final int getOffset() {
		return offset;
	}

	public final int getLineNumber() {
		return lineNumber;
	}

	public final int getIndentSize() {
		return indentSize;
	}

	public final int getIndentLevel() {
		return indentLevel;
	}

	/**
	 * A negative level is a relative decrease and a non-negative one is absolute: at level 3, -2
	 * gives 1, -5 clamps to 0 and 2 gives 2.
	 */
	public final void setIndentLevel(int level) {
		if (level < 0) {
			indentLevel += level;
		} else {
			indentLevel = level;
		}
		if (indentLevel < 0) {
			indentLevel = 0;
		}
	}

	/**
	 * Saves the level so restoreIndent can bring it back; a second call before restoring saves 0
	 * and loses the earlier level.
	 */
	public final void removeIndent() {
		oldIndentLevel = indentLevel;
		indentLevel = 0;
	}

	public void restoreIndent() {
		indentLevel = oldIndentLevel;
	}

	/**
	 * Appends the text at the current position in the file. If a new line was started before, the
	 * indentation of the current level is written first.
	 *
	 * @param s
	 * 				String to be written exactly as it is at the current offset
	 */
	public void write(String s) throws IOException {
		empty = false;
		writeIndent();
		writer.write(s.toCharArray());
		offset += s.length();
		wasNewLine = false;
	}

	protected void writeIndent() throws IOException {
		writeIndent(false);
	}

	/**
	 * Emits indentation once per line, when a new line is pending or force is set; forcing
	 * mid-line inserts the indent at the current position.
	 */
	public void writeIndent(boolean force) throws IOException {
		if (writeIndent || force) {
			empty = false;
			for (int i = 0; i < indentLevel; i++) {
				writer.write(indent);
				offset += indent.length;
			}
			writeIndent = false;
			wasNewLine = false;
		}
	}

	public void newLine() throws IOException {
		empty = false;
		writer.write(lineSeparator);
		offset += lineSeparator.length;
		lineNumber++;
		writeIndent = true;
		wasNewLine = true;
	}

	/**
	 * Ends the line only if something, even an indent alone, was written since the last newLine,
	 * which avoids blank lines.
	 */
	public void newLineIfNeeded () throws IOException {
		if (!wasNewLine) {
			newLine();
		}
	}

	public final void incIndent() {
		indentLevel++;
	}

	public final void decIndent() {
		if (indentLevel > 0) {
			indentLevel--;
		}
	}

	@Override
	public void close() throws IOException {
		// Closing the character writer also closes the IncrementalFileWriter, which then compares
		// the content with the file and writes it if needed.
		writer.close(); // flush to the out stream
	}

	public boolean isEmpty() {
		return empty;
	}
}
