/*
 * Forwards each call to the MessageList given at construction; the format methods pass their
 * arguments on unchanged, and the count and wereErrors methods return the delegate's values.
 */
package com.ibm.xtools.modelcompiler.driver.impl;

import com.hcl.xtools.modelcompiler.common.messages.MessageList;

// A light wrapper over MessageList that substitutes "null" for a null format string
public class TCJSMessageList
{
	public TCJSMessageList(MessageList delegate)
	{
		this.delegate = delegate;
	}
	
	public void formatText(String format, Object... args)
	{
		delegate.formatText(format==null ? strNULL : format, args);
	}

	public void formatError(String format, Object... args)
	{
		delegate.formatError(format==null ? strNULL : format, args);
	}

	public void formatInfo(String format, Object... args)
	{
		delegate.formatInfo(format==null ? strNULL : format, args);
	}

	public void formatWarning(String format, Object... args)
	{
		delegate.formatWarning(format==null ? strNULL : format, args);
	}
	
	public int errorsCount()
	{
		return delegate.errorsCount();
	}

	public int warningsCount()
	{
		return delegate.warningsCount();
	}
	
	public boolean wereErrors()
	{
		return delegate.wereErrors();
	}
	
	final MessageList delegate;
	/**
	 * Used as the format whenever a caller passes null, so the delegate always receives a non-null
	 * format string.
	 */
	static final String strNULL = "null";		//$NON-NLS$
}
