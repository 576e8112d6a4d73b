/*
 * Wraps a CodeWriter with helpers that emit code fragments such as punctuation, conditional text,
 * indentation and braced blocks, so generators can build output with short calls. The conditional
 * helpers go through write, which drops null or empty text, while the punctuation helpers write
 * straight to the writer. beginBlock raises the indent and the two endBlock variants lower it, so
 * each beginBlock needs one matching end call to keep indentation balanced. userCode splits
 * multi-line text into lines and replays them through the writer's indent and newline calls.
 */
package com.hcl.xtools.modelcompiler.common.io;

import java.io.IOException;
import java.util.Collection;

/**
 * This class provides utility methods for classes that write code.
 */

public class CodeWriterUtil {

  protected CodeWriter out;

  public CodeWriterUtil(CodeWriter outwriter) {
    this.out = outwriter;
  }

  public void write(String text) throws IOException {
    // Null and empty text are skipped, so callers can pass optional fragments without checking
    // them first.
    if ((text != null) && (text.length() > 0))
      out.write(text);
  }

  public void writeIf(boolean predicate, String text, String textElse) throws IOException {
    if (predicate)
      write(text);
    else
      write(textElse);
  }

  public void writeIf(boolean predicate, String text) throws IOException {
    if (predicate)
      write(text);
  }

  public void writeIfNotEmpty(Collection<?> aCollection, String text) throws IOException {
    if (aCollection != null && !aCollection.isEmpty())
      write(text);
  }

  public void writeIfNotEmpty(Collection<?> aCollection1, Collection<?> aCollection2, String text)
      throws IOException {
    // Text is written only when both collections are non-null and non-empty.
    if (aCollection1 != null && !aCollection1.isEmpty() && aCollection2 != null && !aCollection2.isEmpty())
      write(text);
  }

  public void writeIfNotEmpty(String aString, String text) throws IOException {
    if (aString != null && aString.length() > 0)
      write(text);
  }

  public void writeIfEmpty(Collection<?> aCollection, String text) throws IOException {
    if (aCollection == null || aCollection.isEmpty())
      write(text);
  }
  

  // used to write indentation if the condition is true
  public void indentIf(boolean b) throws IOException {
    if (b) {
      indent();
    }
  }

  public void indentIfNotEmpty(Collection<?> aCollection) throws IOException {
    // A null collection counts as empty, so no indent is written for it.
    if (aCollection == null || aCollection.isEmpty()) {

    } else
      indent();
  }

  public void indent() throws IOException {
    out.writeIndent(true);
  }

  public void space() throws IOException {
    out.write(" ");
  }

  public void newLine() throws IOException {
    out.newLine();
  }

  public void newLineIfNeeded() throws IOException {
    out.newLineIfNeeded();
  }

  public void endStmt() throws IOException {
    out.write(";");
    newLine();
  }

  public void lbr() throws IOException {
    out.write("(");
  }

  public void rbr() throws IOException {
    out.write(")");
  }

  public void ccomment(String commentString) throws IOException {
    out.write("/* ");
    out.write(commentString);
    out.write(" */");
  }

  public void lCurlyBrace() throws IOException {
    out.write("{");
  }

  public void rCurlyBrace() throws IOException {
    out.write("}");
  }

  public void beginBlock() throws IOException {
    out.write("{");
    out.incIndent();
    out.newLine();
  }

  public void endBlock(boolean semicolon) throws IOException {
    // Ends a pending line first, then lowers the indent, so the closing brace is written one level
    // out.
    out.newLineIfNeeded();
    out.decIndent();
    writeIf(semicolon, "};", "}");
    out.newLine();
  }

  public void endBlockNoNewLine(boolean semicolon) throws IOException {
    // Unlike endBlock, this does not end a pending line, so the brace follows any text already on
    // the current line.
    out.decIndent();
    writeIf(semicolon, "};", "}");
    out.newLine();
  }

  public void comma() throws IOException {
    out.write(",");
  }

  // writes the code string out line by line, indenting each
  // line if autoIndent is positive. Line terminators are replaced
  // by newLine(); a last line without terminator gets no newline.
  public void userCode(String code, int autoIndent) throws IOException {
    if (code == null)
      return;
    int len = code.length();
    int next;
    for (int i = 0; i < len; i = next) {
      int j = i;
      for (;; ++j) {
        // Reaching the end without a terminator writes the last piece and returns without a
        // newline.
        if (j == len) {
          if (autoIndent > 0)
            out.writeIndent(true);
          out.write(code.substring(i, j));
          return;
        }
        char Char = code.charAt(j);
        if (Char == '\r') {
          next = j + 1;
          // A "\r\n" pair is consumed as one terminator, while a lone '\r' or '\n' counts alone;
          // "a\r\nb" gives "a", newLine, "b".
          if (next < len && code.charAt(next) == '\n')
            next = j + 2;
          break;
        } else if (Char == '\n') {
          next = j + 1;
          break;
        }
      }
      // Empty lines get no indent but still get newLine, so "a\n\nb" writes "a", newLine, newLine,
      // "b".
      if (i != j) {
        if (autoIndent > 0)
          out.writeIndent(true);
        out.write(code.substring(i, j));
      }
      newLine();
    }
  }
}
