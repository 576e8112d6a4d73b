package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Vertex;

/**
 * Finds transition cycles of a state machine: chains of transitions that pass
 * through pseudostates only and come back to their first transition.
 */
public abstract class TransitionCycleChecker {

	/**
	 * Reports each transition of each cycle of the given machine, once.
	 */
	public final void check(StateMachine machine) {
		if (!isCheckTransitionCycleEnabled())
			return;

		// Insertion-ordered, so single-transition loops are reported in model order.
		final Set<Transition> transitions = new LinkedHashSet<Transition>();
		final Set<Transition> reported = new HashSet<Transition>();

		collect(machine.getRegions(), transitions);

		final class Checker implements
				GraphUtil.Edges<Transition>, GraphUtil.Feedback<Transition> {
			@Override
			public Collection<Transition> getSuppliers(Transition consumer) {
				// A null consumer is the root of the ordering: every collected transition is its
				// supplier, so one ordering pass reaches them all.
				if (consumer == null)
					return transitions;

				Vertex target = consumer.getTarget();

				// A chain ends at a state or a missing target; only pseudostates pass it on to
				// their outgoing transitions.
				if (target == null || target instanceof State)
					return Collections.emptySet();

				Set<Transition> suppliers = new HashSet<Transition>();

				// Outgoing transitions that were not collected from this machine are ignored.
				for (Transition supplier : target.getOutgoings())
					if (transitions.contains(supplier))
						suppliers.add(supplier);

				return suppliers;
			}

			@Override
			public void notifyCycle(List<Transition> cycle) {
				// reported keeps a transition that lies on several cycles from being reported more
				// than once.
				for (Transition transition : cycle)
					if (reported.add(transition))
						reportError(transition, CapsuleNLS.TransitionCycle);
			}

			@Override
			public void setSuppliers(Transition consumer, List<Transition> suppliers) {
			}
		}

		final Checker checker = new Checker();

		// the orderer drops loops of a single transition without notice.
		for (Transition transition : transitions)
			if (checker.getSuppliers(transition).contains(transition))
				checker.notifyCycle(Collections.singletonList(transition));

		// The returned order is not needed; only the cycle notifications matter.
		GraphUtil.getOrder(null, checker, checker);
	}

	/**
	 * Collects the transitions of the given regions and of their nested regions.
	 */
	static void collect(List<Region> regions, Set<Transition> transitions) {
		for (Region region : regions) {
			transitions.addAll(region.getTransitions());

			for (Vertex vertex : region.getSubvertices())
				if (vertex instanceof State)
					collect(((State) vertex).getRegions(), transitions);
		}
	}

	/**
	 * @return true, if transition cycles are to be detected.
	 */
	protected abstract boolean isCheckTransitionCycleEnabled();

	/**
	 * Reports an error on the given transition.
	 */
	protected abstract void reportError(Transition transition, String message);
}
