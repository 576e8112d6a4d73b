package com.hcl.xtools.modelcompiler.common.messages;

/**
 * Declaration order drives Message ordering, from TEXT lowest to ERROR highest.
 */
public enum MessageKind {

	/**
	 * Formatted verbatim, with no prefix or context.
	 */
	TEXT,
	DEBUG,
	INFO,
	/* Same as INFO but used to output a code listing */
	LIST,
	WARNING,
	ERROR	
}
