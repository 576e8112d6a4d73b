package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;

/**
 * Uml-RT structure analyzer.
 */
public abstract class CapsuleAnalyzer {
	/**
	 * Capsule hierarchy list, from the capsule up to its topmost super-capsule.
	 */
	private final class SuperCapsules {
		/**
		 * Index 0 is the capsule itself, and the last entry is its topmost super-capsule.
		 */
		private final List<Class> supers;

		public SuperCapsules(Class capsule) {
			this.supers = new ArrayList<Class>();

			Set<Class> done = new HashSet<Class>();

			// The capsule is marked before visiting, so a capsule that generalizes itself is
			// reported as a cycle.
			done.add(capsule);
			visit(capsule, done);
		}

		public Class[] toArray() {
			return supers.toArray(new Class[supers.size()]);
		}

		private void visit(Class capsule, Set<Class> done) {
			supers.add(capsule);

			Class superCapsule = null;

			// Only the first valid capsule general is followed. Non-capsule generals and ones
			// already seen are reported and skipped, and any capsule general after the followed
			// one is reported as extra.
			for (Classifier general : capsule.getGenerals()) {
				if (!RTUtils.isCapsule(general))
					addError(capsule, CapsuleNLS.BadGeneral);
				else if (superCapsule != null)
					addError(capsule, CapsuleNLS.CapsuleMultiGenerals);
				else if (!done.add((Class) general))
					addError(capsule, CapsuleNLS.CapsuleGeneralCycle);
				else // Valid single super-capsule.
					visit(superCapsule = (Class) general, done);
			}
		}
	}

	final CPPGenerator generator;
	final Class[] hierarchy;
	final Map<RedefinableElement, RedefinableElement> originalMap;
	final Map<Port, PortData> ports;
	final Map<Property, RoleData> roles;

	public CapsuleAnalyzer(Class capsule, CPPGenerator model) {
		generator = model;
		hierarchy = new SuperCapsules(capsule).toArray();
		originalMap = new HashMap<RedefinableElement, RedefinableElement>();
		ports = new HashMap<Port, PortData>();
		roles = new HashMap<Property, RoleData>();
	}

	/**
	 * Flag for errors found.
	 */
	boolean errorsFound = false;

	/**
	 * Adds error to current model context.
	 * 
	 * @param element
	 *            error origin.
	 * @param message
	 *            error message.
	 */
	final void addError(Element element, String message) {
		// Once set, analysis skips linking and clears its caches.
		errorsFound = true;
		generator.error(element, message);
	}

	/**
	 * Adds error to context.
	 * 
	 * @param element
	 *            error origin.
	 * @param message
	 *            error message.
	 * @param context
	 *            error context element.
	 */
	final void addError(Element element, String message, Element context) {
		// The message is attached to context. element is not passed to the generator.
		errorsFound = true;
		generator.error(context, message);
	}

	/**
	 * @return the direct capsule super class, or null if none.
	 */
	public final Class getSuper() {
		// hierarchy[1] is the direct super-capsule. With no valid general the length is 1.
		return hierarchy.length < 2 ? null : hierarchy[1];
	}

	/**
	 * Adds structural element data from ports and roles of the given class.
	 * 
	 * @param capsule
	 *            class whose ports and roles are analyzed.
	 */
	final void analyzeStructure(Class capsule) {
		for (Property attrib : capsule.getOwnedAttributes()) {
			if (attrib instanceof Port) {
				Port port = (Port) attrib;
				Port original = originalPort(port);
				PortData portData = ports.get(original);

				if (portData == null)
					createPort(port);
				else {
					// A redefining port may not turn off isBehavior when the port it redefines has
					// it.
					if (!port.isBehavior() && portData.isBehavior())
						addError(port, CapsuleNLS.PortRemoveBehavior);

					portData.redefinedBy(port);
				}
			} else if (RTUtils.isCapsuleRole(attrib)) {
				// Roles are keyed by their original, so a redefinition updates the existing entry.
				Property role = originalRole(attrib);
				RoleData roleData = roles.get(role);

				if (roleData == null)
					createRole(attrib);
				else
					roleData.redefinedBy(attrib);
			}
		}
	}

	/**
	 * Creates port data.
	 * 
	 * @param port
	 *            source UML port.
	 */
	private PortData createPort(Port port) {
		return ElementData.storeAndId(new PortData(port), ports);
	}

	/**
	 * Creates role data.
	 * 
	 * @param role
	 *            source UML property.
	 */
	private RoleData createRole(Property role) {
		return ElementData.storeAndId(new RoleData(role), roles);
	}

	/**
	 * @returns errorsFound flag for errors.
	 */
	public final boolean errorsFound() {
		return errorsFound;
	}

	/**
	 * @return port data in ascending order.
	 */
	public final List<PortData> getPorts() {
		return ElementData.sortValues(ports);
	}

	/**
	 * @param role
	 *            redefines role.
	 * @return original redefined role.
	 */
	private Property getRedefinedRole(Property role) {
		Property expectedSuper = null;

		for (Property redefinedRole : role.getRedefinedProperties()) {
			if (!RTUtils.isCapsuleRole(redefinedRole))
				continue;

			// Only the first capsule-role redefinition is kept. A second one is reported and ends
			// the scan.
			if (expectedSuper == null)
				expectedSuper = redefinedRole;
			else { // multi-redefinitions are invalid.
				addError(role, CapsuleNLS.RoleBadRedefine);
				break;
			}
		}

		return expectedSuper;
	}

	/**
	 * @return relay port data in ascending order.
	 */
	public final List<PortData> getRelays() {
		List<PortData> list = getPorts();
		List<PortData> relays = new ArrayList<PortData>();

		for (PortData port : list)
			if (port.isRelay())
				relays.add(port);

		return relays;
	}

	/**
	 * @return role data in ascending order.
	 */
	public final List<RoleData> getRoles() {
		return ElementData.sortValues(roles);
	}

	/**
	 * Retrieve port redefined.
	 * 
	 * @param port
	 *            redefinable port.
	 * @return port redefined.
	 */
	final Port originalPort(Port port) {
		Port expectedSuper = (Port) originalMap.get(port);

		if (expectedSuper == null) {
			List<Port> supers = port.getRedefinedPorts();
			int superCount = supers.size();

			switch (superCount) {
			case 0:

				expectedSuper = port;
				break;

			// default falls through to case 1. Several redefined ports are reported, then the
			// first one is used.
			default:

				addError(port, CapsuleNLS.PortBadRedefine);
			case 1:

				// The redefined port must already be in originalMap from a higher hierarchy level.
				// Otherwise the port counts as its own original.
				expectedSuper = (Port) originalMap.get(supers.get(0));

				if (expectedSuper == null) {
					addError(port, CapsuleNLS.PortBadRedefine);
					expectedSuper = port;
				}
			}

			((Map<RedefinableElement, RedefinableElement>) originalMap).put(
					port, expectedSuper);
		}

		return expectedSuper;
	}

	/**
	 * Retrieve role redefined.
	 * 
	 * @param role
	 *            redefinable role.
	 * @return role redefined.
	 */
	private Property originalRole(Property role) {
		Property expectedSuper = (Property) originalMap.get(role);

		if (expectedSuper == null) {
			expectedSuper = getRedefinedRole(role);

			if (expectedSuper == null)
				expectedSuper = role;
			else {
				// The redefined role must have been analyzed at a higher level. Otherwise the role
				// counts as its own original.
				expectedSuper = (Property) originalMap.get(expectedSuper);

				if (expectedSuper == null) {
					addError(role, CapsuleNLS.RoleBadRedefine);
					expectedSuper = role;
				}
			}

			((Map<RedefinableElement, RedefinableElement>) originalMap).put(
					role, expectedSuper);
		}

		return expectedSuper;
	}

	/**
	 * Retrieve state redefined.
	 * 
	 * @param state
	 *            redefinable state.
	 * @return state redefined.
	 */
	final org.eclipse.uml2.uml.State originalState(org.eclipse.uml2.uml.State state) {
		org.eclipse.uml2.uml.State expectedSuper = (org.eclipse.uml2.uml.State) originalMap.get(state);

		if (expectedSuper == null) {
			expectedSuper = state.getRedefinedState();

			if (expectedSuper == null)
				expectedSuper = state;
			else {
				// The redefined state must have been analyzed at a higher level. Otherwise the
				// state counts as its own original.
				expectedSuper = (org.eclipse.uml2.uml.State) originalMap.get(expectedSuper);

				if (expectedSuper == null) {
					addError(state, CapsuleNLS.StateBadRedefine);
					expectedSuper = state;
				}
			}

			originalMap.put(state, expectedSuper);
		}

		return expectedSuper;
	}
}
