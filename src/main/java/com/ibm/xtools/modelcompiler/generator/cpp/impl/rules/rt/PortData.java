/*
 * Holds analysis data for a UML port. It reports whether the port is a behavior port or a relay,
 * and marks the port inherited when it is analysed in a class other than its owner.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;

import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Port analysis data.
 */
public final class PortData extends ElementData<Port> {

	public static boolean isRelay(Port port) {
		// A relay must be a service port, public and wired, all three.
		if (port.isService() && port.getVisibility() == VisibilityKind.PUBLIC_LITERAL && UMLRTProfile.isWired(port)) {
			return true;
		}
		return false;
	}

	PortData(Port port) {
		super(port);
	}

	public boolean isBehavior() {
		return getElement().isBehavior();
	}

	public boolean isRelay() {
		return isRelay(getElement());
	}

	@Override
	void setContext(org.eclipse.uml2.uml.Class owner) {
		if (owner != getElement().getOwner()) {
			setInherited();
		}
	}
}
