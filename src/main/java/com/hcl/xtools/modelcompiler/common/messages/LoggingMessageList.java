package com.hcl.xtools.modelcompiler.common.messages;

import com.hcl.xtools.modelcompiler.common.utils.TextHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link MessageList} implementation that logs messages as they are added:
 * e.g. add(msg) -> System.out 
 *
 */
public class LoggingMessageList extends MessageList {

	/**
	 * Tracing starts enabled. The flag is atomic so it can be switched while other threads add
	 * messages.
	 */
	protected final AtomicBoolean enableTracing = new AtomicBoolean(true);	
	
	/**
	 * Sets the status of debug logging
	 * @param status true to enable debugging, false otherwise
	 */
	public void setEnableTracing(boolean status) {
		enableTracing.set( status);
	}

	@Override
	protected boolean canAddMessage(Message message) {
		// Prevent trace log to be added to the list when tracing is disabled
		if (message != null && !enableTracing.get() && message.kind == MessageKind.DEBUG)
			return false;
		
		return super.canAddMessage(message);
	}
	
	@Override
	protected void onMessageAdded(Message message) {
		super.onMessageAdded(message);
		log( message);
	}
		
	/**
	 * Basic implementation that outputs the message on standard output
	 */
	protected void log(Message message) {
		// Each printed line carries the current time from timePrefix as its prefix.
		Logger.INSTANCE.logStream().println( message.format( timePrefix()));
	}
	

	protected String timePrefix() {
		final Date date = new Date(System.currentTimeMillis());
        return TextHelper.TIME_FORMAT.format(date);
	}
	
	@Override
	public void trace(String format, Object... args) {
		// Skips the call entirely when tracing is off. canAddMessage still drops DEBUG messages
		// that arrive through other paths.
		if (enableTracing.get())
			super.trace(format, args);
	}

	
	@Override
	protected List<Message> createList() {
		// Messages are only logged: the list never stores them.
		return new ArrayList<Message>() {
			private static final long serialVersionUID = -1967453711838837058L;
			// Returning false reports that the list did not change, which follows the Collection
			// contract.
			@Override public boolean add(Message m) {
				return false;
			}			
		};
	}
	
	@Override
	public boolean isTraceEnabled() {
		return enableTracing.get();
	}
}
