/*
 * Adapts an ElementWithRedefinitionContext to the context-accessor interface by returning its
 * owner's contextHint field whenever asked.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import org.eclipse.emf.ecore.EObject;

class RedefUtilElementWithRedefinitionContextClosure implements  RedefUtil.IRedefintionContextAccessor
{
	final RedefUtil.ElementWithRedefinitionContext owner;
	RedefUtilElementWithRedefinitionContextClosure(RedefUtil.ElementWithRedefinitionContext owner)
	{
		this.owner = owner;
	}
	
	public EObject getRedefinitionContextHint()
	{
		return owner.contextHint;
	}
}
