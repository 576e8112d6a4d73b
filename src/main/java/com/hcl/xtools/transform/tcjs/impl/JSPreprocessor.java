package com.hcl.xtools.transform.tcjs.impl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple Preprocessor for Transformation Configurations written in JavaScript
 */
public class JSPreprocessor implements AutoCloseable {

    /**
     * Script body reader
     */
    protected final Reader in;
    /**
     * Script body text
     */
    protected final String script;
    /**
     * Preprocessed script text
     */
    protected String converted;
    /**
     * Processing indicator
     */
    protected final AtomicBoolean processed = new AtomicBoolean(false);
    /**
     * Current position
     */
    int pos = 0;

    /**
     * Plain code mode (outside multi line strings)
     */
    static final char ST_CHAR = 'c';

    /**
     * Multi line string mode
     */
    //@formatter:off
    static final char ST_MLINE = 'm';
    /**
     * Escape mode
     */
    static final char ST_ESCAPE = 'e';
    //@formatter:on

    /**
     * Create a preprocessor using input stream
     *
     * @param in
     *            InputStream
     */
    public JSPreprocessor(InputStream in) {
        super();
        this.script = null;
        // Both branches decode the bytes as UTF-8; only the non-BufferedInputStream branch wraps
        // the reader in a BufferedReader.
        this.in = (in instanceof BufferedInputStream) ? new InputStreamReader(in, Charset.forName("utf-8"))
                : new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
    }

    /**
     * Create a preprocessor using script body
     *
     * @param script
     *            String
     */
    public JSPreprocessor(String script) {
        super();
        this.in = null;
        this.script = script;
    }

    /**
     * Main method preprocessing method converts JavaScript multi line literals to single line literals
     *
     * @return String with converted script body
     * @throws IOException
     */
    public String process() throws IOException {
        // Only the first call reads and converts the input, since a stream can be consumed once;
        // later calls return the stored text.
        if (this.processed.compareAndSet(false, true)) {
            StringBuilder result = new StringBuilder();
            int ch = -1;
            char state = ST_CHAR;
            int mlevel = 0;
            // nextChar returns -1 at end of input, so empty input yields an empty string.
            while ((ch = nextChar()) >= 0) {
                char curr = (char) ch;
                switch (state) {
                case ST_CHAR:
                    switch (curr) {
                    // A backtick opens a template literal, which is rewritten as a single-quoted
                    // string.
                    case '`':
                        state = ST_MLINE;
                        mlevel++;
                        result.append('\'');
                        break;
                    default:
                        result.append(curr);
                        break;
                    }
                    break;
                case ST_MLINE:
                    switch (curr) {
                    // Carriage returns are dropped so that CRLF line ends produce one \n escape,
                    // not two.
                    case '\r':
                        break;
                    // A line break becomes the two characters backslash and n, so `a<newline>b`
                    // becomes 'a\nb' on one line.
                    case '\n':
                        result.append('\\');
                        result.append('n');
                        break;
                    // Quotes are escaped so they cannot end the single-quoted literal that
                    // replaces the backtick.
                    case '\'':
                    case '"':
                        result.append('\\');
                        result.append(curr);
                        break;
                    case '`':
                        mlevel--;
                        state = ST_CHAR;
                        result.append('\'');
                        break;
                    // The backslash and the character after it are copied unchanged, so an escaped
                    // backtick does not close the literal.
                    case '\\':
                        state = ST_ESCAPE;
                        result.append(curr);
                        break;
                    default:
                        result.append(curr);
                        break;
                    }
                    break;
                case ST_ESCAPE:
                    result.append(curr);
                    // ST_ESCAPE is entered only from ST_MLINE, so mlevel is positive here and
                    // multi line mode resumes.
                    state = (mlevel > 0) ? ST_MLINE : ST_CHAR;
                    break;
                default:
                    throw new IllegalStateException("Unexpected conversion state: " + state);
                }
            }
            this.converted = result.toString();
        }
        return this.converted;
    }

    /**
     * Get the next character
     *
     * @return character as int
     * @throws IOException
     */
    protected int nextChar() throws IOException {
        // String input is read by index until its length; stream input is read from the reader.
        if (in == null) {
            if (pos < script.length()) {
                return script.charAt(pos++);
            }
            return -1;
        }
        this.pos++;
        return in.read();
    }

    /**
     * Cleanup/close stream if streamed
     */
    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
