/*
 * Holds one report entry: a kind, its text, a context and an optional numeric rule id. It renders
 * the entry for logs, and convertToText turns a Throwable into stack-trace text. format builds a
 * header from an optional prefix, the kind and a zero-padded id, then indents continuation lines
 * under the first. For plain Message instances, equality, hashing and ordering use kind, text and
 * context but ignore the id.
 */
package com.hcl.xtools.modelcompiler.common.messages;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Immutable list report entry
 */
public class Message implements Comparable<Message>{
	public static final String lineSeparator = System.lineSeparator();

	/**Message content */
	public final MessageKind kind;
	public final String message;
	
	/**Context with which the message is associated */
	public final MessageContext context;

	/**
	 * Caches the hash code, where 0 means not yet computed, so a content hash that is really 0 is
	 * recomputed on each call.
	 */
	int key = 0;

	final int messageId;

	public Message(MessageKind kind, Throwable e) {
		this(kind, convertToText( null, e), MessageContext.NO_CONTEXT);
	}
	
	public Message( Throwable e) {
		this(MessageKind.ERROR, convertToText( null, e), MessageContext.NO_CONTEXT);
	}

	public Message(String msg) {
		this(MessageKind.INFO, msg, MessageContext.NO_CONTEXT);
	}
	public Message(String msg, Throwable e) {
		this(MessageKind.ERROR, convertToText( msg, e), MessageContext.NO_CONTEXT);
	}
	public Message(MessageKind kind, String msg) {
		this( kind, msg, null);
	}
	public Message(MessageKind kind, String msg, MessageContext context) {
		this( kind, msg, context, 0);
	}
	public Message(MessageKind kind, String msg, MessageContext context, int messageId) {
		this.kind = kind;
		this.message = msg;
		// A null context becomes NO_CONTEXT, so format and toString can test for it by identity.
		this.context = context != null ? context : MessageContext.NO_CONTEXT;
		this.messageId = messageId;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends MessageContext> T getContext() {
		return ( T)context;
	}
	
	/**
	 * Formats the message for a report.
	 * @param prefix a prefix added before the message kind in the report: e.g. a timestamp
	 * @return the formatted message
	 */
	public String format(String prefix) {
		// Plain text message: the reported message is returned verbatim
		if (kind == MessageKind.TEXT) 
			return message;

		StringBuilder sb = new StringBuilder();

		// With prefix "T", kind WARNING and id 7 this yields "T : WARNING[0007]"; with no prefix
		// only the kind is used and the id is dropped.
		if (prefix != null && prefix.length() != 0)
			prefix = prefix + " : " + kind + (messageId != 0 ? ( "[" + String.format("%04d", Integer.valueOf(messageId)) + "]" ) : "");
		else
			prefix = String.valueOf( kind);
 
		if (context != MessageContext.NO_CONTEXT)
			sb.append(prefix).append(" : ").append( String.valueOf( context)).append( " : ");
		else
			sb.append(prefix).append(" : ");

		// Continuation lines are indented to align with the first line
		try (Scanner scanner = new Scanner(message)) {
			// Header length used as indentation: for header "INFO : " (7 chars) each later line is
			// preceded by seven spaces.
			int prefixLength = sb.length(); 
			boolean first = true;
			// hasNext looks for a token, so a message made only of whitespace adds nothing after
			// the header.
			while (scanner.hasNext()) {
				String nextLine = scanner.nextLine();
				if (first) {
					sb.append( nextLine); first = false;
				}
				else {
					sb.append(lineSeparator);
					for (int i=0; i < prefixLength; i++) { sb.append(' '); }
					sb.append( nextLine);
				}
			}
		}
		
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (context != MessageContext.NO_CONTEXT)
			sb.append(kind).append(" : ").append( String.valueOf( context)).append( " : ").append( message);
		else
			sb.append(kind).append(" : ").append( message);
		return sb.toString();
	}

	public static String convertToText(String msg, Throwable e) {
		if (e == null)
			return msg;

		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024+(msg != null ? msg.length() : 0));
		PrintWriter pw = new PrintWriter(bout);
		if (msg != null) pw.println(msg);

		e.printStackTrace(pw);
		
		// Flush before reading the bytes, otherwise buffered stack-trace text could be missing
		// from the result.
		pw.flush();

		return new String( bout.toByteArray());
	}

	@Override
	public int hashCode() {
		// Subclasses fall back to identity hashing; only exact Message instances hash by content.
		if (getClass() == Message.class)  {
			if (key == 0) {
				Object[] key = new Object[] { kind, message, context};
				return this.key = Arrays.hashCode( key);
			}
			else
				return key;
		}
		else
			return System.identityHashCode( this);
	}

	@Override
	public boolean equals(Object v) {
		if (v == null)
			return false;
		if (v == this)
			return true;
		if (v.getClass() == Message.class) {
			Message other = (Message) v;
			Object[] key1 = new Object[] { kind, message, context};
			Object[] key2 = new Object[] { other.kind, other.message, other.context};
			return Arrays.equals( key1, key2);
		}
		else
			return false;
	}

	@Override
	public int compareTo(Message o) {
		if (o == this)
			return 0;
		int v;
		// Kinds order by declaration, TEXT first and ERROR last, then text alphabetically.
		v = kind.compareTo( o.kind);
		if (v != 0) return v;
		v = message.compareTo( o.message);
		if (v != 0) return v;
		// Context decides order only when both contexts are Comparable; otherwise entries with
		// equal kind and text compare as 0.
		if (context instanceof Comparable<?> && o.context instanceof Comparable<?>) {
			Comparable<Object> c1 = (Comparable<Object>)context;
			Comparable<Object> c2 = (Comparable<Object>)o.context;
			return c1.compareTo( c2);
		}
		return 0;
	}	
}
