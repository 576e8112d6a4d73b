package com.hcl.xtools.modelcompiler.common.messages;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Simple logger
 */
public class Logger {
	public static final Logger INSTANCE = new Logger();

	private Logger() {	
	}
	
	/**
	 * Output msg to system output using UTF-8 encoding
	 */
	public static void log(String msg) {
		INSTANCE.logStream().println( msg );
	}
	
	/**
	 * Output msg to system error using UTF-8 encoding
	 */
	public static void error(String msg) {
		INSTANCE.errorStream().println( msg );
	}
	
	/**
	 * System output with UTF-8 encoding
	 */
	public PrintStream logStream() {
		// Each call wraps System.out in a new autoflushing UTF-8 stream. Callers must not close
		// it, as that would close System.out.
		return new PrintStream( System.out, true, StandardCharsets.UTF_8);
	}

	public PrintStream errorStream() {
		return new PrintStream( System.err, true, StandardCharsets.UTF_8);
	}

}
