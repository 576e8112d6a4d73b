package com.ibm.xtools.modelcompiler.common.utils.redef;

import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;

import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.UMLPackage;

public class PortOperations {

	/**
	 * A port is conjugated if it, or a port it redefines, is marked so, either by the UML attribute
	 * or by the isConjugate value of the RTPort stereotype.
	 */
	public static boolean isConjugated(Port port) {
		// The UML attribute comes from the first element up the redefinition chain that sets it;
		// false there falls through to the stereotype.
		if (Boolean.TRUE.equals(RedefInternalUtil.getLocalOrInheritedValue(port, UMLPackage.Literals.PORT__IS_CONJUGATED))) {
			return true;
		}
		return Boolean.TRUE.equals(UMLRTProfile.getProperty(port, UMLRTProfile.RT_PORT, "isConjugate")); //$NON-NLS-1$
	}
}
