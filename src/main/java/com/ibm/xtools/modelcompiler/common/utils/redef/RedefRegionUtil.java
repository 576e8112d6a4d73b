/*
 * Holds one shared multi-value reader each for a region's transitions and subvertices, so their
 * lists are merged along the redefinition chain.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

public class RedefRegionUtil extends RedefUtil {

	static class Transitions extends MultiValueRedefinableStructuralFeature {
		Transitions() { super(uml2.getRegion_Transition()); }
		static Transitions instance = new Transitions();
	}

	static class Subvertices extends MultiValueRedefinableStructuralFeature {
		Subvertices() { super(uml2.getRegion_Subvertex()); }
		static Subvertices instance = new Subvertices();
	}
}
