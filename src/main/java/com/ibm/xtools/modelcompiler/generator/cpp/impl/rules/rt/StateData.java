/*
 * Gathers, for one state of a state machine, the transitions that react to incoming messages,
 * grouped first by port and then either as port defaults or under an event name. It also holds the
 * state's entry and exit code and its nested region. Callers register transitions through
 * addDefaultHandler and addHandler, which route to a PortHandler created on demand for each
 * PortData and merge trigger sets per transition. The getters then turn these maps into lists
 * returned through RTUtils.sort, wrapping each transition with its triggers in a GuardedTransition
 * and each event in an EventHandler. Entry and exit code is read on construction and read again
 * whenever the state is redefined.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;

public abstract class StateData<TD extends TransitionData<?>> extends
		VertexData<State, TD> {

	/**
	 * default port handler for a port or an event
	 * 
	 * Note these handlers possess trigger elements leading to RTDs
	 * 
	 */
	public final static class PortHandler<TD extends TransitionData<?>>
			implements Comparable<PortHandler<TD>> {

		/**
		 * Builds one GuardedTransition per map entry, and an empty map yields the shared immutable
		 * empty list. Each trigger set is stored by reference, so triggers merged into it later
		 * still appear when getTriggers is called.
		 */
		static <TD extends TransitionData<?>> List<GuardedTransition<TD>> list(
				Map<TD, Set<TriggerData>> tdts) {
			int ntd = tdts.size();
			if (ntd == 0)
				return Collections.emptyList();
			List<GuardedTransition<TD>> gtd = new ArrayList<GuardedTransition<TD>>(
					ntd);
			for (Map.Entry<TD, Set<TriggerData>> tdt : tdts.entrySet()) {
				TD td = tdt.getKey();
				Set<TriggerData> ts = tdt.getValue();
				gtd.add(new GuardedTransition<TD>(td, ts));
			}
			return RTUtils.sort(gtd);
		}

		final PortData port;

		/**
		 * Both maps start as the immutable empty map and are replaced by a HashMap on the first
		 * insert, so a port with no defaults or no events allocates nothing.
		 */
		Map<TD, Set<TriggerData>> defaults = Collections.emptyMap();
		Map<String, Map<TD, Set<TriggerData>>> handlers = Collections
				.emptyMap();

		PortHandler(PortData port) {
			this.port = port;
		}

		void addDefault(TD td, Set<TriggerData> triggers) {
			Set<TriggerData> ts = defaults.get(td);
			if (ts == null) {
				// The isEmpty check tells the shared empty map apart from a real one; putting into
				// Collections.emptyMap would throw UnsupportedOperationException.
				if (defaults.isEmpty())
					defaults = new HashMap<TD, Set<TriggerData>>();
				defaults.put(td, ts = new HashSet<TriggerData>());
			}
			// Triggers are merged rather than replaced, so registering the same transition twice
			// unions its trigger sets and duplicate triggers collapse in the HashSet.
			ts.addAll(triggers);
		}

		void addHandler(TD td, Map<Operation, Set<TriggerData>> events) {
			for (Map.Entry<Operation, Set<TriggerData>> ots : events.entrySet()) {
				// Events are keyed by name, not by Operation instance, so two operations with the
				// same name share one EventHandler and their transitions merge.
				String event = RTRedefUtil
						.getName((RedefinableElement) ots.getKey());
				Map<TD, Set<TriggerData>> tdts = handlers.get(event);
				if (tdts == null) {
					if (handlers.isEmpty())
						handlers = new HashMap<String, Map<TD, Set<TriggerData>>>();
					tdts = new HashMap<TD, Set<TriggerData>>();
					handlers.put(event, tdts);
				}
				Set<TriggerData> ts = tdts.get(td);
				if (ts == null)
					tdts.put(td, ts = new HashSet<TriggerData>());
				ts.addAll(ots.getValue());
			}
		}

		public int compareTo(PortHandler<TD> ph) {
			return port.compareTo(ph.port);
		}

		/**
		 * return all default transitions of this port in increasing order
		 * 
		 * @return a sorted list of transitions guarded by triggers
		 */
		public List<GuardedTransition<TD>> getDefaults() {
			return list(defaults);
		}

		public List<EventHandler<TD>> getHandlers() {
			int nh = handlers.size();
			if (nh == 0)
				return Collections.emptyList();
			List<EventHandler<TD>> list = new ArrayList<EventHandler<TD>>(nh);
			for (Map.Entry<String, Map<TD, Set<TriggerData>>> sm : handlers
					.entrySet()) {
				String event = sm.getKey();
				Map<TD, Set<TriggerData>> tdts = sm.getValue();
				// Each event's transitions go through the same list conversion as the defaults, so
				// both come back in the same order.
				list.add(new EventHandler<TD>(event, list(tdts)));
			}
			return RTUtils.sort(list);
		}

		/**
		 * @return the UML port element associated with this handler
		 */
		public Port getPortElement() {
			return port.getElement();
		}

		/**
		 * @return the ordinal number of the port associated with this handler
		 */
		public int getPortId() {
			return port.getId();
		}
	}

	public final static class GuardedTransition<TD extends TransitionData<?>>
			implements Comparable<GuardedTransition<TD>> {

		final TD transition;
		final Set<TriggerData> triggers;

		GuardedTransition(TD transition, Set<TriggerData> triggers) {
			this.transition = transition;
			this.triggers = triggers;
		}

		public int compareTo(GuardedTransition<TD> gt) {
			return transition.compareTo(gt.transition);
		}

		/**
		 * @return the transition for which triggers were or can be serviced
		 */
		public TD getTransition() {
			return transition;
		}

		/**
		 * @return a sorted list of triggers responsible for this default
		 * configuration
		 */
		public List<TriggerData> getTriggers() {
			// Copies the stored set on each call, so changes the caller makes to the returned list
			// never reach the handler.
			return RTUtils.sort(new ArrayList<TriggerData>(triggers));
		}
	}

	public final static class EventHandler<TD extends TransitionData<?>>
			implements Comparable<EventHandler<TD>> {

		public final String eventName;
		public final List<GuardedTransition<TD>> transitions;

		EventHandler(String eventName,
				List<GuardedTransition<TD>> transitions) {
			this.eventName = eventName;
			this.transitions = transitions;
		}

		public int compareTo(EventHandler<TD> eh) {
			// Orders events by String.compareTo on their names, so "ack" sorts before "data".
			return this.eventName.compareTo(eh.eventName);
		}
	}

	/**
	 * Flag bit set by setHasSubstates and read by hasSubstates to mark a composite state.
	 */
	static final int F_HAS_SUBSTATES = 8;

	final RegionData<TD> container;
	String entryCode;
	String exitCode;
	/**
	 * Starts as the immutable empty map, and getHandler swaps it for a HashMap on first use.
	 */
	Map<PortData, PortHandler<TD>> handlers;
	RegionData<TD> region;

	public StateData(RegionData<TD> container, State state) {
		super(state);
		assert container != null;
		assert state != null;
		this.container = container;
		entryCode = null;
		exitCode = null;
		handlers = Collections.emptyMap();
		region = null;
		// Passes the state's entry and exit behaviors to getBody together with the current values,
		// which are null at this point.
		updateEntryExitCode(state);
	}

	final void addDefaultHandler(TD td, Map<PortData, Set<TriggerData>> ptds) {
		for (Map.Entry<PortData, Set<TriggerData>> ptd : ptds.entrySet()) {
			PortData port = ptd.getKey();
			Set<TriggerData> ts = ptd.getValue();
			getHandler(port).addDefault(td, ts);
		}
	}

	final void addHandler(TD td, PortData port, Map<Operation, Set<TriggerData>> handlers) {
		getHandler(port).addHandler(td, handlers);
	}

	final void addRegion(RegionData<TD> region) {
		// A state holds a single region; a second addRegion fails this assertion when assertions
		// are enabled.
		assert this.region == null;
		this.region = region;
	}

	@Override
	final StateData<TD> getActiveState() {
		return this;
	}

	public final int getContainerId() {
		StateData<TD> sd = container.getContainer();
		// A state in a top-level region has no enclosing state, so 1 is returned in place of a
		// container id.
		return sd != null? sd.getId(): 1;
	}

	protected final String getEntryCode() {
		return entryCode;
	}

	protected final String getExitCode() {
		return exitCode;
	}

	PortHandler<TD> getHandler(PortData port) {
		// The same lazy replacement as in PortHandler, needed because the initial empty map
		// rejects put.
		if (handlers.isEmpty())
			handlers = new HashMap<PortData, PortHandler<TD>>();
		PortHandler<TD> pq = handlers.get(port);
		if (pq == null)
			handlers.put(port, pq = new PortHandler<TD>(port));
		return pq;
	}

	public final List<PortHandler<TD>> getHandlers() {
		List<PortHandler<TD>> handlers = new ArrayList<PortHandler<TD>>(
				this.handlers.values());
		return RTUtils.sort(handlers);
	}

	/**
	 * the list of initial transitions of this state
	 * 
	 * @return a sorted immutable list of transitions
	 */
	public final List<TD> getInitials() {
		if (region != null)
			return region.getInitials();
		else
			return Collections.emptyList();
	}

	@Override
	public final boolean hasHistory() {
		// A state counts as reachable by history if it is composite or its region supplies at
		// least one initial transition.
		return hasSubstates() || !getInitials().isEmpty();
	}

	@Override
	public final boolean hasSubstates() {
		return testFlag(F_HAS_SUBSTATES);
	}

	@Override
	final void redefinedBy(State element) {
		super.redefinedBy(element);
		// Reads entry and exit code again from the redefining state, passing the values held so
		// far.
		updateEntryExitCode(element);
	}

	@Override
	final void setContext(org.eclipse.uml2.uml.Class c) {
		State s = getElement();
		StateMachine sm = s.containingStateMachine();
		// The state is marked inherited when it belongs to no state machine or when its machine's
		// context is a different object than c.
		if (sm == null || c != sm.getContext())
			setInherited();
	}

	final void setHasSubstates() {
		setFlag(F_HAS_SUBSTATES);
	}

	/**
	 * update code for entry and exit actions of the state
	 * 
	 * @param element
	 *            a uml state element
	 */
	void updateEntryExitCode(State element) {
		this.entryCode = CPPGenCommonUtils.getBody(element.getEntry(), this.entryCode);
		this.exitCode = CPPGenCommonUtils.getBody(element.getExit(), this.exitCode);
	}
}
