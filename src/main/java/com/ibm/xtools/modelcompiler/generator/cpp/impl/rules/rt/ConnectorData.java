package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.eval.IConstantEvaluator;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * Connector-specific data.
 * 
 * <P> A <code>ConnectorData</code> object is not final. If a derived class overrides a
 * connector exposed in the base class, the <code>ConnectorData</code> object representing
 * the overridden connector in the base class becomes obsolete.
 */
public final class ConnectorData
		extends
		ElementData<Connector> {

	/**
	 * Connector end.
	 * 
	 * <P> There are two kinds of connector ends. <ul> <li> A <i>Port End</i> consists of a
	 * signal port owned by a capsule. <li> A <i>Role End</i> consists of a signal port nested
	 * inside a capsule role or part. </ul>
	 * 
	 */
	public static final class End
			implements
			Comparable<End> {

		private final PortData port;
		private final String portName;
		private final RoleData role;

		/**
		 * Creates a Port End for the specified port.
		 */
		End(PortData p) {
			// Port End: it has port data only, and role and portName are null.
			this(p, null, null);
		}

		private End(PortData p, String portName, RoleData role) {
			port = p;
			this.portName = portName;
			this.role = role;
		}

		/**
		 * Creates a Role End nested in the specified role.
		 */
		End(RoleData rd, final Port p) {
			// Role End: it has role data and the nested port's name. A null port leaves portName
			// null.
			this(null, p == null ? null : p.getName(), rd);
		}

		/**
		 * Orders port ends before role ends. Port ends are ordered by port ID; role ends are
		 * ordered by role ID, then by port name.
		 */
		@Override
		public int compareTo(End that) {
			// Total order: port ends by port ID, then role ends by role ID, then port name. Null
			// port or name sorts first. Ties return 0.
			if (role == null) {
				if (that.role != null) {
					return -1; // put port ends before role ends
				} else if (port == null) {
					if (that.port != null) {
						return -1; // null before not null
					}
				} else if (that.port == null) {
					return 1; // not null after null
				} else {
					int thisId = port.getId();
					int thatId = that.port.getId();
					if (thisId < thatId) {
						return -1;
					} else if (thisId > thatId) {
						return 1;
					}
				}
			} else if (that.role == null) {
				return 1; // put role ends after port ends
			} else {
				int thisId = role.getId();
				int thatId = that.role.getId();
				if (thisId < thatId) {
					return -1;
				} else if (thisId > thatId) {
					return 1;
				} else if (portName != null) {
					if (that.portName == null) {
						return 1; // not null after null
					}
					return portName.compareTo(that.portName);
				} else if (that.portName != null) {
					return -1; // null before not null
				}
			}
			return 0;
		}

		/** Indicates that this end is attached to the given role. */
		public boolean endsOn(RoleData rd) {
			if (role == rd) {
				return true;
			} else {
				return false;
			}
		}

		/** Returns the product of the multiplicities of the port and the role owning it. */
		public int getMultiplicity(Classifier context, IConstantEvaluator evaluator) {
			// A zero limit skips the role factor. Example: port upper 3 and role upper 2 give 6.
			int limit = IConstantEvaluator.getUpperLimit(getPortContext(context), getPort(context), evaluator);
			if (limit != 0 && role != null) {
				limit *= IConstantEvaluator.getUpperLimit(context, role.getElement(), evaluator);
			}
			return limit;
		}

		/** Returns the product of the minimum multiplicities of the port and the role owning it. */
		public int getMinMultiplicity(Classifier context, IConstantEvaluator evaluator) {
			// Example: port lower 1 and role lower 0 give 0.
			int min = IConstantEvaluator.getLowerLimit(getPortContext(context), getPort(context), evaluator);
			if (min != 0 && role != null) {
				min *= IConstantEvaluator.getLowerLimit(context, role.getElement(), evaluator);
			}
			return min;
		}

		/** @return the port at the end, or <code>null</code> if none is found. */
		public Port getPort(NamedElement context) {
			if (port != null) { // port end
				return port.getElement();
			} // role end
			// A role end yields a port only when the part's type is a class with an attribute of
			// that name which is a relay port. Anything else gives null.
			if (role != null && portName != null) {
				Property part = role.getElement();
				Type type = RedefPropertyUtil.getType(part, context);
				if (type instanceof org.eclipse.uml2.uml.Class) {
					Property property = RTUtils.getAttribute((org.eclipse.uml2.uml.Class) type, portName);
					if (property instanceof Port) {
						Port relay = (Port) property;
						if (PortData.isRelay(relay)) {
							return relay;
						}
					}
				}
			}
			return null;
		}

		/** @return the port {@link PortData data} representative, or <code>null</code> if none. */
		public PortData getPortData() {
			return port;
		}

		/**
		 * Gets the role end's {@link RoleData data} representative, which may be <code>null</code>
		 * .
		 */
		public final RoleData getRoleData() {
			return role;
		}

		/**
		 * Indicates whether this connector end has a local relay port attached to it.
		 */
		public boolean isLocalRelay() {
			if (port != null) {
				return PortData.isRelay(port.getElement());
			}
			return false;
		}

		private Classifier getPortContext(Classifier context) {
			// For a role end, the port's multiplicity is evaluated in the part's type, because
			// that type owns the port.
			if (port != null || role == null || portName == null) {
				return context;
			}
			Property part = role.getElement();
			Type type = RedefPropertyUtil.getType(part, context);
			if (type instanceof Classifier) {
				return (Classifier) type;
			}
			return context;
		}
	}

	private final ConnectorData.End aEnd;
	private final ConnectorData.End zEnd;

	/** Creates a data object for the given connector and its ends. */
	public ConnectorData(Connector connector, ConnectorData.End aEnd, ConnectorData.End zEnd) {
		super(connector);
		// The ends are normalized with End.compareTo, so both orientations of a connector give the
		// same A and Z ends.
		if (aEnd.compareTo(zEnd) <= 0) {
			this.aEnd = aEnd;
			this.zEnd = zEnd;
		} else {
			this.aEnd = zEnd;
			this.zEnd = aEnd;
		}
	}

	/**
	 * Gets the connector end having the specified ID.
	 * 
	 * @return either <code>A</code> or <code>Z</code>.
	 */
	public ConnectorData.End getEnd(int id) {
		// 0 gives A, 1 gives Z, and any other id throws.
		switch (id) {
			case 0 :
				return aEnd;
			case 1 :
				return zEnd;
		}
		throw new IndexOutOfBoundsException();
	}

	/** Indicates the multiplicity of the connector in the given context. */
	public int getMultiplicity(Classifier context, IConstantEvaluator evaluator) {
		// Excluded connectors count as having no instances.
		if (isExcluded()) {
			return 0;
		}

		Connector connector = getElement();

		// Override multiplicity attribute.
		final Object property = UMLRTProfile.getProperty(connector, "UMLRealTime::RTConnector", "multiplicity"); //$NON-NLS-1$ //$NON-NLS-2$
		if (property instanceof String) {
			String multString = ((String) property).trim();
			// An empty value or "*" means no override. A value that evaluates to 0 or less also
			// falls back to the ends.
			if (multString.length() != 0 && !multString.equals("*")) { //$NON-NLS-1$
				int limit = evaluator.evaluate(multString, context, connector);
				if (limit > 0) {
					return limit;
				}
			}
		}

		// Derive multiplicity from ports and roles involved.
		int aMult = aEnd.getMultiplicity(context, evaluator);
		int zMult = zEnd.getMultiplicity(context, evaluator);
		// The smaller end bounds the count. Example: ends of 6 and 4 give 4.
		return Math.min(aMult, zMult);
	}

	@Override
	void setContext(org.eclipse.uml2.uml.Class context) {
		Connector connector = getElement();
		// A connector owned by another class is treated as inherited from a base capsule.
		if (context != connector.getOwner()) {
			setInherited();
		}
		if (ExclusionUtil.isExcluded(connector, context)) {
			exclude();
		}
	}
}
