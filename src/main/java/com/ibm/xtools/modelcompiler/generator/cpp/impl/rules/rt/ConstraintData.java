package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.NamePolicy;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.TypeMerger;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.TypePair;

import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Type;

/**
 * Trigger guard data: a constraint on some triggers of a transition, with the
 * data and port types of the signals it is evaluated for.
 */
public final class ConstraintData extends ElementData<Constraint> {

	/**
	 * Bit masks kept in the ElementData flag word. F_TYPE_CHANGE is only ever set for an inherited
	 * guard.
	 */
	static final int F_EMPTY_TYPE = 8;
	static final int F_TYPE_CHANGE = 16;

	private final String code;
	private Type dataType;
	private Type portType;

	/**
	 * types of the signals of the constrained triggers, merged since the last
	 * {@link #setTypes()}
	 */
	private final TypePair types;

	ConstraintData(Constraint constraint, String code) {
		super(constraint);
		this.code = code;
		dataType = null;
		portType = null;
		types = new TypePair();
	}

	/**
	 * @return the C++ code of the guard.
	 */
	public String getCode() {
		return code;
	}

	public Type getDataType() {
		return dataType;
	}

	public Type getPortType() {
		return portType;
	}

	/**
	 * @return true, if no constrained trigger contributed a type at the last
	 * update (the types are then kept from the previous update).
	 */
	public boolean isEmptyType() {
		return testFlag(F_EMPTY_TYPE);
	}

	/**
	 * @return true, if an inherited guard must be evaluated for types its
	 * inherited function does not accept.
	 */
	public boolean isTypeChange() {
		return testFlag(F_TYPE_CHANGE);
	}

	/**
	 * Creates the name of the guard function, unique within the owning transition.
	 */
	public String makeName(TransitionData<?> owner, NamePolicy policy) {
		// Built from the owning transition's guard name, so two constraints of different
		// transitions never share a name.
		return makeName(owner.makeName("guard", policy) + "_constraint", policy); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Merges the types of a constrained trigger.
	 */
	void mergeTypes(TypePair pair) {
		types.merge(pair);
	}

	/**
	 * Fixes the data and port types from the merged trigger types. An inherited
	 * guard keeps its types as long as the new ones conform to them.
	 */
	void setTypes() {
		// Both flags describe only the latest update, so they are reset on every call.
		clearFlag(F_TYPE_CHANGE);
		setFlag(F_EMPTY_TYPE, types.isEmpty());
		// With no new types, dataType and portType keep their previous values and only
		// F_EMPTY_TYPE is set.
		if (types.isEmpty())
			return;

		Type nData = types.getData();
		Type nPort = types.getPort();
		// Cleared here so the next round of mergeTypes starts from nothing.
		types.clear();

		if (isInherited()) {
			// An inherited guard keeps its types while the new ones conform to them. Otherwise the
			// types are replaced and F_TYPE_CHANGE is set, so its inherited function cannot be
			// reused.
			if (TypeMerger.conformsTo(nData, dataType) && TypeMerger.conformsTo(nPort, portType))
				return;
			setFlag(F_TYPE_CHANGE);
		}
		dataType = nData;
		portType = nPort;
	}
}
