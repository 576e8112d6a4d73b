package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.TypePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;

public final class TriggerData extends ElementData<Trigger> {

	/**
	 * Set only once a second constraint is added. Cleared by getConstraints after sorting, and by
	 * exclude.
	 */
	static final int F_CONSTRAINTS_UNSORTED = 8;

	/**
	 * constraints to which this trigger is subject but is not sorted since
	 * last update
	 */
	List<ConstraintData> constraints;

	/**
	 * types to constraint signals triggered by this and its constraints
	 */
	final TypePair types;

	public TriggerData(Trigger trigger) {
		super(trigger);
		constraints = Collections.emptyList();
		types = new TypePair();
	}

	void addTrigger(Operation operation, Set<Interface> interfaces) {
		Type type = null;
		{
			ProtocolAnalyzer.Signal.Signature s = ProtocolAnalyzer.Signal.extractSignature(operation);
			// Only the type of the first signature parameter is merged. With no parameters, null
			// is merged.
			if (s.size() != 0)
				type = s.getType(0);
		}
		types.mergeData(type);
		if (interfaces != null) {
			for (Interface i : interfaces)
				types.mergePort(i);
		}
	}

	/**
	 * constrain this trigger
	 * 
	 * @param constraint
	 *            a data element holding a src representation of the guard
	 */
	void constrain(ConstraintData constraint) {
		// Excluded triggers collect no constraints.
		if (isExcluded())
			return;
		// Replaces the shared empty list on the first constraint. A capacity of 1 fits the
		// single-constraint case.
		if (constraints.isEmpty())
			constraints = new ArrayList<ConstraintData>(1);
		constraints.add(constraint);
		if (constraints.size() > 1)
			setFlag(F_CONSTRAINTS_UNSORTED);
	}

	/**
	 * exclude this trigger from inclusion into another trigger's or
	 * transition's list of co-triggers
	 */
	@Override
	void exclude() {
		// Local state is reset before the base exclude. Afterwards constrain ignores new
		// constraints.
		constraints = Collections.emptyList();
		clearFlag(F_CONSTRAINTS_UNSORTED);
		types.clear();
		super.exclude();
	}

	public List<ConstraintData> getConstraints() {
		if (testFlag(F_CONSTRAINTS_UNSORTED)) {
			// Sorting is deferred until read and done at most once per batch of additions.
			RTUtils.sort(constraints);
			clearFlag(F_CONSTRAINTS_UNSORTED);
		}
		return constraints;
	}

	/**
	 * inform constraint elements of all known trigger types
	 * 
	 * allows to reject undeclared data types and report conflicts
	 */
	void propagateTypes() {
		for (ConstraintData constraint : constraints)
			constraint.mergeTypes(types);
		// Types are cleared after propagation, so a second call passes an empty TypePair.
		types.clear();
	}
}
