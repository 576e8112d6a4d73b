package com.hcl.xtools.modelcompiler.common.cpp;

import org.eclipse.emf.ecore.EObject;

/**
 * Common interface for transforming a PSM model into generation meta model objects.
 */
public interface ICPPTransformer {
	/**
	 * Implementations receive the shared context used for C++ generation.
	 */
	public void transform(EObject model, ICPPContext context);
}
