package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Port;

public class RedefClassifierUtil extends RedefUtil {

	/**
	 * @return the ports visible in the class: its own and the inherited ones, less the excluded ones
	 */
	public static Collection<Port> getAllPorts(org.eclipse.uml2.uml.Class clazz) {
		Set<Port> excluded = new HashSet<Port>();
		Collection<Port> ports = getAllPorts(clazz, new LinkedHashSet<Port>(), excluded);
		// Removing afterwards keeps the remaining ports in the linked set's order.
		ports.removeAll(excluded);
		return ports;
	}

	/**
	 * Adds to {@code ports} the own and inherited ports of the class (inherited ports replaced by their
	 * redefinitions in the class) and to {@code excluded} those of them that the class excludes.
	 * @return {@code ports}
	 */
	public static Collection<Port> getAllPorts(org.eclipse.uml2.uml.Class clazz, Set<Port> ports, Set<Port> excluded) {
		// The class is its own context hint, so inherited ports appear as redefined in this class.
		for (Element element : Ports.instance.getValue(clazz, clazz)) {
			Port port = (Port) element;
			ports.add(port);
			// Excluded ports go into both sets; dropping them is left to the caller.
			if (ExclusionUtil.isExcluded(port)) {
				excluded.add(port);
			}
		}
		return ports;
	}

	/**
	 * Each subclass binds one containment feature; the shared instance holds no other state.
	 */
	static class Connectors extends MultiValueRedefinableStructuralFeature {
		Connectors() { super(uml2.getStructuredClassifier_OwnedConnector()); }
		static Connectors instance = new Connectors();
	}

	static class Attributes extends MultiValueRedefinableStructuralFeature {
		Attributes() { super(uml2.getStructuredClassifier_OwnedAttribute()); }
		static Attributes instance = new Attributes();
	}

	static class Ports extends MultiValueRedefinableStructuralFeature {
		Ports() { super(uml2.getEncapsulatedClassifier_OwnedPort()); }
		static Ports instance = new Ports();
	}

	static class Operations extends MultiValueRedefinableStructuralFeature {
		Operations() { super(uml2.getClass_OwnedOperation()); }
		static Operations instance = new Operations();
	}
}
