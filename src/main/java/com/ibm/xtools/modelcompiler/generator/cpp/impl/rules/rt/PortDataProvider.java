package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Port;

/**
 * Maps the ports seen by triggers to their analysis data.
 */
interface PortDataProvider {

	/**
	 * @return the data of the given port, or null if the port is unknown.
	 */
	PortData getPortData(Port port);
}
