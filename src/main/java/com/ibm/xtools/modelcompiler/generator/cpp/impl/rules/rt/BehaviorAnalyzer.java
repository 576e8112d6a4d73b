/*
 * Builds the state-machine caches of a capsule by walking its capsule hierarchy from the topmost
 * super-capsule down to the capsule itself. Each redefining element is resolved through
 * originalMap to the element it first redefines, so all levels merge into one data object.
 * Pseudostates are first recorded as Future objects and only turned into vertex data after every
 * level is analyzed. States get ids first, then choices and junctions; after that, transitions are
 * linked to their ends and an optional cycle check may run. The constructor then clears the
 * working caches, leaving states, transitions, ports, roles and idVertices for the getters, and
 * empties all but idVertices when any error was reported.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.FinalState;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Vertex;

/**
 * Uml-RT behavior analyzer.
 */
public abstract class BehaviorAnalyzer<TD extends TransitionData<TD>, SD extends StateData<TD>>
		extends CapsuleAnalyzer {
	/*
	 * Number used to offset state and choicepoint ids for their runtime
	 * representation.
	 */
	static final int StateAndChoicePointBias = 2;

	/**
	 * Phantom class for choice vertex forward definition.
	 */
	static final class FutureChoice<TD extends TransitionData<?>, SD extends StateData<TD>>
			extends Future<TD, SD> {
		final RegionData<TD> container;

		public FutureChoice(RegionData<TD> container, Pseudostate choice) {
			super(choice);

			this.container = container;
		}

		@Override
		public void create(Map<Vertex, VertexData<?, TD>> map) {
			VertexData<?, TD> vertex = new ChoiceData<TD>(container, pseudo);

			// Ids continue from the current map size plus the bias. For example, with three states
			// holding ids 2, 3 and 4, the map holds 3 entries, so the first choice gets 3 + 2 = 5.
			ElementData.storeAndId(vertex, map, map.size()
					+ StateAndChoicePointBias);

			// The vertex still gets its id and is stored, and is only flagged as excluded
			// afterwards.
			if (container.isExcluded()) // Lets create, but feign its absence.
				vertex.exclude();
		}
	}

	/**
	 * Phantom class for entry/exit point vertex forward definition.
	 */
	static final class FutureEntryExit<TD extends TransitionData<?>, SD extends StateData<TD>>
			extends Future<TD, SD> {
		final SD state;

		public FutureEntryExit(SD state, Pseudostate entryExit) {
			super(entryExit);

			this.state = state;
		}

		@Override
		public void create(Map<Vertex, VertexData<?, TD>> map) {
			EntryExitData<TD> vertex = new EntryExitData<TD>(state, pseudo);

			// Entry and exit points take the id of their owning state rather than a new one, so
			// they never consume an id of their own.
			ElementData.storeAndId(vertex, map, state.getId());

			if (state.isExcluded()) // Lets create, but feign its absence.
				vertex.exclude();
		}
	}

	/**
	 * Phantom class for history vertex forward definition.
	 */
	static final class FutureHistory<TD extends TransitionData<?>, SD extends StateData<TD>>
			extends Future<TD, SD> {
		final RegionData<TD> container;

		public FutureHistory(RegionData<TD> container, Pseudostate history) {
			super(history);

			this.container = container;
		}

		@Override
		public void create(Map<Vertex, VertexData<?, TD>> map) {
			// History vertices are stored without an id.
			ElementData.storeIn(new HistoryData<TD>(container, pseudo), map);
		}
	}

	/**
	 * Phantom class for initial vertex forward definition.
	 */
	static final class FutureInitial<TD extends TransitionData<?>, SD extends StateData<TD>>
			extends Future<TD, SD> {
		final RegionData<TD> container;

		public FutureInitial(RegionData<TD> container, Pseudostate initial) {
			super(initial);

			this.container = container;
		}

		@Override
		public void create(Map<Vertex, VertexData<?, TD>> map) {
			InitialData<TD> initial = new InitialData<TD>(pseudo);
			StateData<?> parent = container.getContainer();
			// A region with no containing state is a machine's top region; its initial gets id 1,
			// which sits below every state id because state ids start at the bias of 2.
			int id = parent != null ? parent.getId() : 1;

			ElementData.storeAndId(initial, map, id);
			// Registers the initial with its region so that getInitials can read it back from
			// topRegion.
			container.addInitial(initial);

			if (container.isExcluded()) // Lets create, but feign its absence.
				initial.exclude();
		}
	}

	/**
	 * Phantom class for junction vertex forward definition.
	 */
	static final class FutureJunction<TD extends TransitionData<?>, SD extends StateData<TD>>
			extends Future<TD, SD> {
		final RegionData<TD> container;

		public FutureJunction(RegionData<TD> container, Pseudostate junction) {
			super(junction);

			this.container = container;
		}

		@Override
		public void create(Map<Vertex, VertexData<?, TD>> map) {
			VertexData<?, TD> vertex = new JunctionData<TD>(container, pseudo);

			ElementData.storeAndId(vertex, map, map.size()
					+ StateAndChoicePointBias);

			if (container.isExcluded()) // Lets create, but feign its absence.
				vertex.exclude();
		}
	}

	/**
	 * Pseudo-vertex forward definitions.
	 */
	abstract static class Future<TD extends TransitionData<?>, SD extends StateData<TD>> {
		/**
		 * Creates all future definitions.
		 * 
		 * @param futures
		 *            collection of future definitions.
		 * @param map
		 *            map pseudostates to containing state(s), if any.
		 */
		public static final <TD extends TransitionData<?>, SD extends StateData<TD>> void createAll(
				Collection<? extends Future<TD, SD>> futures,
				Map<Vertex, VertexData<?, TD>> map) {
			// Futures are created in collection order, which is analysis order, so the ids handed
			// out by create depend on that order.
			for (Future<TD, SD> future : futures)
				future.create(map);
		}

		protected final Pseudostate pseudo;

		public Future(Pseudostate pseudo) {
			this.pseudo = pseudo;
		}

		/**
		 * Create cached pseudo-vertex.
		 * 
		 * @param map
		 *            map pseudostates to containing state(s), if any.
		 */
		protected abstract void create(Map<Vertex, VertexData<?, TD>> map);
	}

	/**
	 * Transition/pseudostate data provider.
	 */
	final class DataProvider extends ProtocolAnalyzer.SignalCache
			implements TransitionDataProvider<TD> {
		final Class capsule;

		DataProvider(Class capsule) {
			this.capsule = capsule;
		}

		@Override
		public Class getContext() {
			return capsule;
		}

		@Override
		public PortData getPortData(Port port) {
			// Resolves the port through originalMap to the port it redefines; a port never seen by
			// originalPort yields null rather than a lookup in ports.
			Port original = (Port) originalMap.get(port);

			return original == null ? null : BehaviorAnalyzer.this.ports
					.get(original);
		}

		@Override
		public TD getTransitionData(Transition transition) {
			// Delegates to the enclosing analyzer; it returns null for transitions without an
			// originalMap entry.
			return BehaviorAnalyzer.this.getTransitionData(transition);
		}
	}

	final Collection<FutureChoice<TD, SD>> choiceFutures = new ArrayList<FutureChoice<TD, SD>>();
	/**
	 * Holds states, choices and junctions, sorted once after their ids are set; entry, exit,
	 * initial and history vertices are created after the sort and are not in this list.
	 */
	final List<VertexData<?, TD>> idVertices = new ArrayList<VertexData<?, TD>>();
	final Collection<FutureJunction<TD, SD>> junctionFutures = new ArrayList<FutureJunction<TD, SD>>();
	final Map<StateMachine, MachineData> machines = new HashMap<StateMachine, MachineData>();
	final Collection<Future<TD, SD>> otherFutures = new ArrayList<Future<TD, SD>>();
	final Map<Region, RegionData<TD>> regions = new HashMap<Region, RegionData<TD>>();
	final Map<org.eclipse.uml2.uml.State, SD> states = new HashMap<org.eclipse.uml2.uml.State, SD>();
	/**
	 * Overwritten at every hierarchy level, so it ends as the region data of the most derived
	 * machine analyzed; a redefined region resolves to the same data object.
	 */
	RegionData<TD> topRegion = null;
	final Map<Transition, TD> transitions = new HashMap<Transition, TD>();;

	public BehaviorAnalyzer(Class capsule, CPPGenerator model) {
		super(capsule, model);
		analyze();

		// originalMap is cleared here too, so getTransitionData and DataProvider.getPortData yield
		// null once construction finishes.
		choiceFutures.clear();
		junctionFutures.clear();
		machines.clear();
		originalMap.clear();
		otherFutures.clear();
		regions.clear();
	}

	/**
	 * Main analysis flow. Incrementally adds caches according to the capsule
	 * hierarchy.
	 */
	void analyze() {
		Class capsule;

		// hierarchy runs from the capsule up to its topmost super-capsule, so the loop walks it
		// backwards. For [C, B, A] it visits A (i = 2), then B, then C (i = 0), where it breaks.
		// hierarchy always holds at least the capsule itself.
		for (int i = hierarchy.length; true;) {
			capsule = hierarchy[--i];

			analyzeStructure(capsule); // caches ports and roles.
			analyzeMachines(capsule); // primary cache for transitions, pseudos
										// and states.
			computeTriggersAndTypes(capsule);
			// Transitions are given the capsule of the level just analyzed as their context.
			ElementData.setContext(capsule, transitions.values());

			if (i == 0) // only for top capsule, after all machines analyzed.
				break;

			// Runs between levels only; the pass below runs once with true after the most derived
			// capsule.
			for (TransitionData<?> child : transitions.values()) // cascade
																	// exclusions
				child.updateTriggersAndTypes(false);
		}

		for (TransitionData<?> child : transitions.values())
			// cascade exclusions
			child.updateTriggersAndTypes(true);

		if (!errorsFound) { // may be too many errors already to assure the model.
			// Consolidate vertices for finalization of transition linking.
			Map<Vertex, VertexData<?, TD>> vertices = new HashMap<Vertex, VertexData<?, TD>>(states);

			// Choices and junctions are created before the snapshot so that they, together with
			// the states, make up idVertices.
			Future.createAll(choiceFutures, vertices); // create vertexes forward
														// definitions
			Future.createAll(junctionFutures, vertices);
			idVertices.addAll(vertices.values());
			// A null comparator sorts by the natural order of the vertex data.
			idVertices.sort(null);
			Future.createAll(otherFutures, vertices); // it is crucial for
														// correctness entry/exit
														// pseudo active id
														// computation that
														// these are included in the
														// vertices.

			for (TD transition : getTransitions()) {
				if (transition.isExcluded()) // excluded transitions which are not
												// in the map are removed by cache
												// exclusion.
					continue;

				// linkEnds returns null when both ends were found in the map, or otherwise a
				// message. That message is reported against the capsule, since the three-argument
				// addError passes only the context to the generator.
				String excuse = TransitionData.linkEnds(transition, vertices);

				if (excuse != null)
					addError(transition.getElement(), excuse, capsule);
			}

			// At this point capsule is hierarchy[0], the most derived capsule, so every cached
			// element ends with that context.
			ElementData.setContext(capsule, idVertices);
			ElementData.setContext(capsule, ports.values());
			ElementData.setContext(capsule, roles.values());
		}

		// Checked again because linking above may have reported new errors.
		if (!errorsFound)
			analyzeTransitions(capsule);

		// On any error, the getters for ports, roles, states and transitions return empty lists.
		if (errorsFound) {
			// We may potentially have too many errors to generate
			// correct code.
			ports.clear();
			roles.clear();
			states.clear();
			transitions.clear();			
		}
	}

	void analyzeConnectionPoint(SD state, Pseudostate connectionPoint) {
		// Only entry and exit points are accepted as state connection points; any other kind is
		// reported and gets no future.
		if (PseudostateData.isEntryOrExit(connectionPoint))
			otherFutures.add(new FutureEntryExit<TD, SD>(state, connectionPoint));
		else
			addError(connectionPoint, CapsuleNLS.VertexUnsupported);
	}

	void analyzeMachine(StateMachine machine) {
		StateMachine original = originalMachine(machine);
		MachineData machineData = machines.get(original);

		// A machine that extends one cached at an earlier level merges into that data instead of
		// adding a new entry to machines.
		if (machineData == null)
			createMachine(machine);
		else
			machineData.redefinedBy(machine);

		// Every machine connection point is reported, whatever its kind.
		for (Pseudostate connectionPoint : machine.getConnectionPoints())
			// valid for CSMs but not for Submachines.
			addError(connectionPoint, CapsuleNLS.VertexUnsupported);

		List<Region> regions = machine.getRegions();

		// Without exactly one region, topRegion keeps the value from an earlier level, or null.
		if (regions.size() != 1)
			addError(machine, CapsuleNLS.MachineOneRegion);
		else
			topRegion = analyzeRegion(null, regions.get(0), false);
	}

	void analyzeMachines(Class capsule) {
		for (Behavior behavior : capsule.getOwnedBehaviors())
			if (behavior instanceof StateMachine)
				analyzeMachine((StateMachine) behavior);

		// machines accumulates across levels and is keyed by original machine. A redefining
		// machine keeps the count at 1, while a level whose cumulative count is 0 or 2, for
		// example a topmost super-capsule with no machine, is reported.
		if (machines.size() != 1)
			addError(capsule, CapsuleNLS.CapsuleOneMachine);
	}

	void analyzePseudostate(RegionData<TD> region,
			Pseudostate pseudostate) {
		// Choices and junctions go into their own lists because they receive ids ahead of the
		// other pseudostates. Any kind not listed here is reported as unsupported.
		switch (pseudostate.getKind().getValue()) {
		case PseudostateKind.INITIAL:

			otherFutures.add(new FutureInitial<TD, SD>(region, pseudostate));
			break;

		case PseudostateKind.DEEP_HISTORY:
		case PseudostateKind.SHALLOW_HISTORY:

			otherFutures.add(new FutureHistory<TD, SD>(region, pseudostate));
			break;

		case PseudostateKind.JUNCTION:

			junctionFutures.add(new FutureJunction<TD, SD>(region, pseudostate));
			break;

		case PseudostateKind.CHOICE:

			choiceFutures.add(new FutureChoice<TD, SD>(region, pseudostate));
			break;

		default:

			addError(pseudostate, CapsuleNLS.VertexUnsupported);
		}
	}

	RegionData<TD> analyzeRegion(SD state, Region region,
			boolean isDisabled) {
		Region original = originalRegion(region);
		// Regions are keyed by their original region, so a redefinition reuses the data created at
		// a more general level.
		RegionData<TD> regionData = regions.get(original);

		if (regionData == null)
			regionData = createRegion(state, region);
		else
			regionData.redefinedBy(region);

		// Exclusion is inherited: once a containing state or region is disabled, every nested
		// element is disabled, whatever its own setting.
		if (!isDisabled)
			isDisabled = ExclusionUtil.isExcluded(region);

		if (isDisabled)
			regionData.exclude();

		for (Transition transition : region.getTransitions())
			analyzeTransition(transition, isDisabled);

		for (Vertex vertex : region.getSubvertices())
			analyzeVertex(regionData, vertex, isDisabled);

		return regionData;
	}

	void analyzeState(RegionData<TD> region, State state,
			boolean isDisabled) {
		State original = originalState(state);
		// States are keyed by their original state, so their ids, set at creation, stay fixed
		// across redefinitions.
		SD stateData = states.get(original);

		if (stateData == null)
			stateData = createState(region, state);
		else
			stateData.redefinedBy(state);

		if (!isDisabled)
			isDisabled = ExclusionUtil.isExcluded(state);

		if (isDisabled) {
			stateData.exclude();
			// Receives the original state, so it finds nested transitions cached at earlier
			// levels; the ones of this level are excluded when their region is visited with
			// isDisabled true.
			excludeNestedRegions(original);
		}

		for (Pseudostate connectionPoint : state.getConnectionPoints())
			analyzeConnectionPoint(stateData, connectionPoint);

		List<Region> stateRegions = state.getRegions();

		// A state with more than one region is reported, but its first region is still analyzed.
		switch (stateRegions.size()) {
		case 1:
			break;

		case 0:

			return;

		default:

			addError(state, CapsuleNLS.OrthogonalState);
		}

		analyzeRegion(stateData, stateRegions.get(0), isDisabled);
	}

	/**
	 * Disable state sub-regions transitions.
	 * 
	 * @param state
	 *            containing state.
	 */
	void excludeNestedRegions(State state) {
		List<Region> stateRegions = state.getRegions();

		// Only single-region states are descended into; states with more regions are reported as
		// orthogonal elsewhere.
		if (stateRegions.size() == 1)
			excludeNestedRegions(stateRegions.get(0));
	}

	/**
	 * Disable region transitions.
	 * 
	 * @param region
	 *            containing region.
	 */
	void excludeNestedRegions(Region region) {
		for (Transition transition : region.getTransitions()) {
			// The lookup uses the transition as given, so only transitions cached under that exact
			// key are excluded.
			TD transitionData = transitions.get(transition);

			if (transitionData != null)
				transitionData.exclude();
		}

		for (Vertex vertex : region.getSubvertices())
			if (vertex instanceof State)
				excludeNestedRegions((State) vertex);
	}

	void analyzeTransition(Transition transition, boolean isDisabled) {
		Transition original = originalTransition(transition);
		TD transitionData = transitions.get(original);

		if (transitionData == null)
			transitionData = createTransition(transition);
		else
			transitionData.redefinedBy(transition);

		if (isDisabled || ExclusionUtil.isExcluded(transition))
			transitionData.exclude();
	}

	void analyzeTransitions(Class capsule) {
		if (generator.isCheckTransitionCycleEnabled()) {
			// The checker only follows chains through pseudostates. A transition's suppliers are
			// the outgoing transitions of its target when that target is not a State, and are
			// empty for excluded or uncached transitions.
			final class Checker implements
					GraphUtil.Edges<Transition>, GraphUtil.Feedback<Transition> {
				@Override
				public Collection<Transition> getSuppliers(Transition consumer) {
					Set<Transition> suppliers;

					if (consumer == null)
						suppliers = transitions.keySet();
					else {
						suppliers = Collections.emptySet();

						TD consumerData = transitions.get(consumer);

						if (consumerData != null && !consumerData.isExcluded()) {
							VertexData<?, TD> target = consumerData.getTarget();

							if (!(target.getElement() instanceof org.eclipse.uml2.uml.State)) {
								List<TD> outgoings = target.getOutgoing();

								if (outgoings != null) {
									suppliers = new HashSet<Transition>(
											outgoings.size());

									for (TD supplier : outgoings)
										suppliers.add(supplier.getElement());
								}
							}
						}
					}

					return suppliers;
				}

				@Override
				public void notifyCycle(List<Transition> cycle) {
					for (Transition transition : cycle)
						generator.warning(transition,
								CapsuleNLS.TransitionCycle);
				}

				@Override
				public void setSuppliers(Transition consumer,
						List<Transition> suppliers) {
				}
			}

			final Checker checker = new Checker();

			// The same checker serves as both edge source and feedback receiver; its setSuppliers
			// ignores the result.
			GraphUtil.getOrder(null, checker, checker);
		}
	}

	void analyzeVertex(RegionData<TD> region, Vertex vertex,
			boolean isDisabled) {
		if (vertex instanceof Pseudostate) {
			analyzePseudostate(region, (Pseudostate) vertex);
		} else if (vertex instanceof FinalState) {
			addError(vertex, CapsuleNLS.VertexUnsupported);
		} else if (vertex instanceof org.eclipse.uml2.uml.State) {
			region.setHasSubstates();
			analyzeState(region, (State) vertex, isDisabled);
		} else {
			addError(vertex, CapsuleNLS.VertexUnsupported);
		}
	}

	/**
	 * Internal transition and pseudostates transient data propagation.
	 * 
	 * @param capsule
	 *            top capsule in hierarchy.
	 */
	void computeTriggersAndTypes(Class capsule) {
		// The provider is bound to the capsule of the current level, and resolves ports and
		// transitions through originalMap.
		TransitionDataProvider<TD> provider = new DataProvider(capsule);
		Collection<TD> transitions = this.transitions.values();

		for (TD transition : transitions)
			transition.computeTriggersAndTypes(provider);

		// Types are propagated only after every transition has computed its own triggers and
		// types.
		TransitionData.propagateTypes(transitions, provider, generator);
	}

	MachineData createMachine(StateMachine machine) {
		return ElementData.storeAndId(new MachineData(machine), machines);
	}

	RegionData<TD> createRegion(SD state, Region region) {
		RegionData<TD> regionData = new RegionData<TD>(state, region);

		// A null state means the region is a machine's top region, which has no parent to register
		// with.
		if (state != null)
			state.addRegion(regionData);

		return ElementData.storeAndId(regionData, regions);
	}

	SD createState(RegionData<TD> region, State state) {
		SD stateData = createStateData(region, state);

		// A state's id is the state count before it is inserted plus the bias, so the first state
		// gets 0 + 2 = 2 and the second gets 3.
		return ElementData.storeAndId(stateData, states, states.size()
				+ StateAndChoicePointBias);
	}

	protected abstract SD createStateData(RegionData<TD> region, State state);

	TD createTransition(Transition transition) {
		TD transitionData = createTransitionData(transition);

		return ElementData.storeAndId(transitionData, transitions);
	}

	protected abstract TD createTransitionData(Transition transition);

	/**
	 * @returns id-vertices in ascending order.
	 */
	public final List<VertexData<?, TD>> getIdVertices() {
		// Returns a read-only view in the order set by the sort in analyze.
		return Collections.unmodifiableList(idVertices);
	}

	/**
	 * @returns initial pseudo-states data.
	 */
	public final List<TD> getInitials() {
		// Falls back to an empty list when no machine had exactly one region.
		return topRegion != null ? topRegion.getInitials() : Collections
				.<TD> emptyList();
	}

	/**
	 * @return state data in ascending order.
	 */
	public final List<SD> getStates() {
		return ElementData.sortValues(states);
	}

	final TD getTransitionData(Transition transition) {
		// Only transitions already passed through originalTransition can be resolved.
		Transition original = (Transition) originalMap.get(transition);

		return original == null ? null : transitions.get(original);
	}

	/**
	 * @return transition data in ascending order.
	 */
	public final List<TD> getTransitions() {
		return ElementData.sortValues(transitions);
	}

	/**
	 * Retrieve state machine redefined.
	 * 
	 * @param machine
	 *            redefinable state machine.
	 * @return state machine redefined.
	 */
	StateMachine originalMachine(StateMachine machine) {
		StateMachine expectedSuper = (StateMachine) originalMap.get(machine);

		// The result is memoized in originalMap, so each machine is resolved and reported at most
		// once.
		if (expectedSuper == null) {
			List<StateMachine> supers = machine.getExtendedStateMachines();
			int superCount = supers.size();

			switch (superCount) {
			case 0:

				expectedSuper = machine;
				break;

			default:

				// With several extended machines, the error is reported and the code falls through
				// to use the first one.
				addError(machine, CapsuleNLS.CapsuleOneMachine);
			case 1:

				// The extended machine must have been mapped at a more general level, which the
				// top-down walk ensures. Chains collapse to the first definition: if C extends B
				// and B extends A, C maps to A.
				expectedSuper = (StateMachine) originalMap.get(supers.get(0));

				if (expectedSuper == null) {
					addError(machine, CapsuleNLS.MachineBadRedefine);
					expectedSuper = machine;
				}
			}

			((Map<RedefinableElement, RedefinableElement>) originalMap).put(
					machine, expectedSuper);
		}

		return expectedSuper;
	}

	/**
	 * Retrieve region redefined.
	 * 
	 * @param region
	 *            redefinable region.
	 * @return region redefined.
	 */
	Region originalRegion(Region region) {
		Region expectedSuper = (Region) originalMap.get(region);

		if (expectedSuper == null) {
			// Like originalMachine, but with the single extended region; an unmapped extended
			// region is reported, and the region then stands as its own original.
			expectedSuper = region.getExtendedRegion();

			if (expectedSuper == null)
				expectedSuper = region;
			else {
				expectedSuper = (Region) originalMap.get(expectedSuper);

				if (expectedSuper == null) {
					addError(region, CapsuleNLS.RegionBadRedefine);
					expectedSuper = region;
				}
			}

			((Map<RedefinableElement, RedefinableElement>) originalMap).put(
					region, expectedSuper);
		}

		return expectedSuper;
	}

	/**
	 * Retrieve transition redefined.
	 * 
	 * @param transition
	 *            redefinable transition.
	 * @return transition redefined.
	 */
	Transition originalTransition(Transition transition) {
		Transition expectedSuper = (Transition) originalMap.get(transition);

		if (expectedSuper == null) {
			// An unmapped redefined transition is reported, and the transition is then treated as
			// a new original.
			expectedSuper = transition.getRedefinedTransition();

			if (expectedSuper == null)
				expectedSuper = transition;
			else {
				expectedSuper = (Transition) originalMap.get(expectedSuper);

				if (expectedSuper == null) {
					addError(transition, CapsuleNLS.TransitionBadRedefine);
					expectedSuper = transition;
				}
			}

			originalMap.put(transition, expectedSuper);
		}

		return expectedSuper;
	}
}
