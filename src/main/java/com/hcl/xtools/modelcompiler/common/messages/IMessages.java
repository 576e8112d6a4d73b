/*
 * Numeric rule identifiers for warnings; the W_ prefix lets MessageList.configure(Field[])
 * register each one as a warning.
 */
package com.hcl.xtools.modelcompiler.common.messages;

public interface IMessages extends IArtExporterMessages {

	int W_AttributeInitialization = 1;
	int W_TransitionUnreachable = 2;
	
	int W_EffectDuplicated = 3;
	int W_GuardDuplicated = 4;
	int W_MultiplicityBadFormat=5;
}
