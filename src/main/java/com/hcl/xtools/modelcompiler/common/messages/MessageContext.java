package com.hcl.xtools.modelcompiler.common.messages;

/**
 * Context associated to a Message.
 * Contexts must be comparable: equals/hashCode implementations are required
 */
public interface MessageContext {

	/**
	 * Shared marker for messages without context, compared by identity.
	 */
	final MessageContext NO_CONTEXT = new MessageContext() { };
	
}
