/*
 * Holds one message produced while evaluating scripts: an optional context object and exception, a
 * kind that defaults to ERROR and can be reassigned, and the local time it was created. toString
 * joins these as context : message, followed by the exception's stack trace.
 */
package com.hcl.xtools.transform.tcjs.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Pattern;

import javax.script.ScriptException;

public class EvalError
{
public final Object context;
public final Throwable exception;
public final String message;
public Kind kind = Kind.ERROR;
public final String timestamp;
static final String DATE_FORMAT_NOW = "HH:mm:ss";

/**
 * Time of day only, as HH:mm:ss in the default time zone; a new formatter is created on each call.
 */
public static String getTimestamp() {
Calendar cal = Calendar.getInstance();
SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
return sdf.format(cal.getTime());
}

public EvalError(String message) {
this.timestamp = getTimestamp();
this.context = null;
this.exception = null;
this.message = message;
}

public EvalError(Object context, String message) {
this.timestamp = getTimestamp();
this.context = context;
this.exception = null;
this.message = message;
}

public EvalError(Object context, Throwable e, String msg) {
this.timestamp = getTimestamp();
this.context = context;
this.exception = e;
this.message = msg;
}

/**
 * The message is taken from the exception's localized message, so e must not be null here; if that
 * message is null, toString simply omits it.
 */
public EvalError(Object context, Throwable e) {
this.timestamp = getTimestamp();
this.context = context;
this.exception = e;
this.message = e.getLocalizedMessage();
}

public EvalError(Throwable e) {
this.timestamp = getTimestamp();
this.context = null;
this.exception = e;
this.message = e.getLocalizedMessage();
}

public EvalError(ScriptException e, String evalPath) {
this.timestamp = getTimestamp();
this.context = null;
this.exception = e;
this.message = e.getFileName() == null ? e.getLocalizedMessage() : e.getLocalizedMessage().replaceAll(Pattern.quote(e.getFileName()), evalPath.replaceAll("\\\\", "\\\\\\\\"));
}

public String toString()
{
StringBuilder sb = new StringBuilder();
if (this.context != null) {
sb.append(this.context).append(" : ");
}
if (this.message != null) {
sb.append(this.message);
}
if (this.exception != null) {
sb.append(System.lineSeparator());
StringWriter sw = new StringWriter();
this.exception.printStackTrace(new PrintWriter(sw));
sb.append(sw.toString());
}
return sb.toString();
}

public static enum Kind
{
WARNING,  ERROR,  INFO;
}
}
