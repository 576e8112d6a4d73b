/*
 * Builds the per-transition model that C++ generation of a UML state machine reads: triggers
 * grouped by port and operation, C++ effect and guard bodies, entry/exit and reachability bit
 * flags, and the data and port types the effect and guard code receive. The constructor reads the
 * bodies through update and wraps triggers and constraints, and redefinedBy repeats both for a
 * redefining transition. computeTriggersAndTypes then seeds each transition's TypePair from its
 * triggers or its source pseudostate kind, and propagateTypes pushes those pairs along chains that
 * pass through pseudostates. linkEnds connects transitions to vertex data and registers port
 * handlers on the source's active state. updateTriggersAndTypes then settles the effect and guard
 * types, and when not complete it empties the port maps again.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefClassifierUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefTransitionUtil;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.mapping.Node;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.CPPGenUtils;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.TypeMerger;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.types.TypePair;
import com.ibm.xtools.modelcompiler.generator.cpp.impl.utils.CppPropertyAccessor;
import com.ibm.xtools.modelcompiler.generator.cpp.l10n.CapsuleNLS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.uml2.uml.AnyReceiveEvent;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.Vertex;

public abstract class TransitionData<TD extends TransitionData<TD>>
	extends ElementData<Transition>
{
	/**
	 * Guard text that, once trimmed, leaves a transition flagged unconditional in update.
	 */
	public static final String ELSE = "else";

	/**
	 * Bit flags kept through ElementData's setFlag/testFlag; a chain head is set for transitions
	 * leaving initial, history or choice pseudostates and for transitions with live triggers.
	 */
	static final int F_CHAIN_HEAD = 0x08;


	/**
	 * Set when an inherited effect receives types that do not conform to the ones recorded before.
	 */
	static final int F_EFFECT_TYPE_CHANGE = 0x10;

	/**
	 * Entering and exiting are recomputed by update from mustEnterTarget and mustExitSource.
	 */
	static final int F_ENTERING = 0x20;

	static final int F_EXITING = 0x40;

	/**
	 * Local effect or guard means the body came from the transition currently being applied, not
	 * only from one it redefines.
	 */
	static final int F_GUARD_TYPE_CHANGE = 0x80;
	static final int F_LOCAL_EFFECT = 0x100;

	static final int F_LOCAL_GUARD = 0x200;
	/**
	 * Only reachable transitions take part in type propagation and in updateTriggersAndTypes.
	 */
	static final int F_REACHABLE = 0x400;
	static final int F_TRIGGER_HEAD = 0x800;
	static final int F_UNCONDITIONAL = 0x1000;
	/**
	 * The parent flags are set when a body was already recorded before update applied a redefining
	 * transition.
	 */
	static final int F_HAS_PARENT_EFFECT = 0x2000;
	static final int F_HAS_PARENT_GUARD = 0x4000;

	/**
	 * A state maps to itself and a pseudostate owned by a state maps to that state; anything else
	 * maps to the state owning its region, or null when no such state exists.
	 */
	static State containingState(Vertex v) {
		if (v == null)
			return null;
		if (v instanceof State)
			return (State) v;
		if (v instanceof Pseudostate) {
			State s = ((Pseudostate) v).getState();
			if (s != null)
				return s;
		}
		Region r = v.getContainer();
		if (r == null)
			return null;
		return r.getState();
	}

	/**
	 * Operations are gathered into one set first, so an operation shared by several interfaces
	 * adds its types once; with no interfaces rv is returned as passed, possibly null.
	 */
	static Set<Type> extractAllTypes(Set<Interface> intfs, Set<Type> rv) {
		Set<Operation> ops = new HashSet<>();
		for (Interface intf : intfs) {
			ops.addAll(intf.getAllOperations());
		}
		for (Operation op : ops) {
			rv = extractType(op, rv);
		}
		return rv;
	}

	/**
	 * Returns null, not an empty set, when no port resolves to an interface; mergeInto and
	 * TypeMerger callers receive that null.
	 */
	static Set<Interface> extractPortTypes(List<Port> ports,
			Class context)
	{
		Set<Interface> rv = null;
		for (Port port : ports) {
			Interface intf = RTUtils.getPortInterfaceType(port, context);
			if (intf == null)
				continue;
			if (rv == null) {
				rv = new HashSet<>();
			}
			rv.add(intf);
		}
		return rv;
	}

	/**
	 * kinds may be null and is then created; an operation with two parameters adds both parameter
	 * types.
	 */
	static Set<Type> extractType(Operation op, Set<Type> kinds) {
		if (kinds == null) {
			kinds = new HashSet<>();
		}
		ProtocolAnalyzer.Signal.Signature sign = ProtocolAnalyzer.Signal.extractSignature(op);
		final int n = sign.size();
		if (n != 0) {
			for (int i = 0; i < n; i++) {
				Type type = sign.getType(i);
				kinds.add(type);
			}
		} else {
			// an operation without parameters contributes the "no data" type
			kinds.add(null);
		}
		return kinds;
	}

	/**
	 * Returns an NLS message on failure and null on success or when an excluded end excludes the
	 * transition; the outgoing link is added before any trigger check, so it stays even when a
	 * bad-trigger message is returned.
	 */
	static final <TD extends TransitionData<TD>> String linkEnds(TD transition,
			Map<Vertex, VertexData<?, TD>> vertexMap)
	{
		transition.source = vertexMap.get(transition.getSourceVertex());
		transition.target = vertexMap.get(transition.getTargetVertex());
		if (transition.source == null || transition.target == null)
			return CapsuleNLS.TransitionDisconnected;

		if (transition.source.isExcluded() || transition.target.isExcluded()) {
			transition.exclude();
			return null;
		}

		transition.source.addOutgoing(transition);
		StateData<TD> from = transition.source.getActiveState();
		// The null active-state check sits inside the loop, so a transition without port events
		// never fails on it.
		for (Map.Entry<PortData, Map<Operation, Set<TriggerData>>> entry : transition.portEvents.entrySet()) {
			if (from == null) {
				return CapsuleNLS.TransitionBadTriggers;
			}
			final PortData port = entry.getKey();
			Map<Operation, Set<TriggerData>> ops = entry.getValue();
			// Excluded triggers are stripped first, so only live triggers become handlers and a
			// port left with none is skipped.
			removeExclusions(ops);
			if (!ops.isEmpty()) {
				from.addHandler(transition, port, ops);
			}
		}
		removeExclusions(transition.portDefaults);
		if (!transition.portDefaults.isEmpty()) {
			if (from == null) {
				return CapsuleNLS.TransitionBadTriggers;
			}
			from.addDefaultHandler(transition, transition.portDefaults);
		}
		return null;
	}

	/**
	 * Allocates lazily: (null, null) gives null, ({A}, null) gives a new {A}, and ({A}, {B}) adds
	 * A into the existing set and returns it.
	 */
	static <T> Set<T> mergeInto(Set<T> others, Set<T> nonReturnSet) {
		if (others == null || others.isEmpty()) {
			return nonReturnSet;
		}
		if (nonReturnSet == null) {
			nonReturnSet = new HashSet<>();
		}
		nonReturnSet.addAll(others);
		return nonReturnSet;
	}

	// Pushes the types of reachable transitions through pseudostates until no outgoing transition changes.
	static final <TD extends TransitionData<TD>> void propagateTypes(Collection<TD> transitions,
			TransitionDataProvider<TD> typeDefiner, CPPGenerator generator)
	{
		Class context = typeDefiner.getContext();
		Collection<TD> work = new ArrayList<>();
		// Only transitions already marked reachable seed the work list.
		for (TD tr : transitions) {
			if (tr.isReachable())
				work.add(tr);
		}
		// Each round groups the type pairs of the working transitions by their target vertex, then
		// merges each group into every outgoing transition of that vertex.
		while (!work.isEmpty()) {
			Map<Vertex, TypePair> arrivals = new HashMap<>();
			for (TD tr : work) {
				Transition uml = tr.getElement();
				Vertex target = RedefTransitionUtil.getTarget(uml, context);
				if (target == null) {
					generator.error(uml,
						"Cannot compute target for the given transition, the model is corrupted");
					continue;
				}
				// Transitions ending in a state stop here; types travel only through non-state
				// vertices.
				if (target instanceof State)
					continue;
				TypePair pair = arrivals.get(target);
				if (pair == null) {
					arrivals.put(target, pair = new TypePair());
				}
				pair.merge(tr.types);
			}
			// The list is rebuilt from scratch, so a round only revisits transitions whose types
			// grew.
			work.clear();
			for (Map.Entry<Vertex, TypePair> entry : arrivals.entrySet()) {
				Vertex target = entry.getKey();
				TypePair pair = entry.getValue();
				for (Transition uml : target.getOutgoings()) {
					TD other = typeDefiner.getTransitionData(uml);
					if (other == null || other.isExcluded())
						continue;
					// Any outgoing transition reached through a chain becomes reachable even if
					// merge reports no change.
					other.setFlag(F_REACHABLE);
					// A transition is requeued only when merge returns true; the loop ends when a
					// round requeues nothing.
					if (other.types.merge(pair)) {
						work.add(other);
					}
				}
			}
		}
	}

	/**
	 * Edits the map in place: excluded triggers are dropped and a key whose set becomes empty is
	 * removed.
	 */
	static void removeExclusions(Map<?, Set<TriggerData>> map) {
		for (Iterator<Set<TriggerData>> it = map.values().iterator(); it.hasNext();) {
			Set<TriggerData> triggers = it.next();
			for (Iterator<TriggerData> itt = triggers.iterator(); itt.hasNext();) {
				TriggerData trigger = itt.next();
				if (trigger.isExcluded())
					itt.remove();
			}
			if (triggers.isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * These maps start as the shared immutable empty map and are swapped for a HashMap on first
	 * insert; resets reassign the empty map instead of calling clear.
	 */
	Map<Constraint, ConstraintData> constraints = Collections.emptyMap();
	boolean isConstRtDataParameter;
	/**
	 * Each body keeps its earlier value when a later update finds no new body for it.
	 */
	String effectCode = null;
	Type effectDataType = null;
	Type effectPortType = null;
	String guardCode = null;
	Type guardDataType = null;
	Type guardPortType = null;
	String effectNativeType;
	public Map<PortData, Set<TriggerData>> portDefaults = Collections.emptyMap();
	public Map<PortData, Map<Operation, Set<TriggerData>>> portEvents = Collections.emptyMap();
	public VertexData<?, TD> source = null;
	public VertexData<?, TD> target = null;
	Map<Trigger, TriggerData> triggerData = Collections.emptyMap();
	/**
	 * Accumulates the data and port types arriving from triggers and from incoming chains;
	 * updateTriggersAndTypes consumes and clears it.
	 */
	public final TypePair types = new TypePair();
	public final CPPGenerator generator;

	/**
	 * Starts unconditional; update clears that flag when a guard other than else is present, and
	 * then the triggers and constraints are recorded.
	 */
	public TransitionData(Transition element, CPPGenerator generator) {
		super(element);
		this.generator = generator;
		this.isConstRtDataParameter = false;
		setFlag(F_UNCONDITIONAL);
		update(element);
		addTriggers(element);
	}

	/**
	 * Used for initial and history sources: no event selects the transition, so it carries the
	 * null data and null port types and counts as reachable.
	 */
	void addAnyTrigger() {
		setFlag(F_CHAIN_HEAD | F_REACHABLE);
		types.mergeData(null);
		types.mergePort(null);
	}

	/**
	 * Ports without PortData are skipped; the same TriggerData can be listed under several ports.
	 */
	void addDefaultTrigger(TriggerData data, List<Port> ports, PortDataProvider portDataProvider) {
		for (Port port : ports) {
			final PortData port2 = portDataProvider.getPortData(port);
			if (port2 == null) {
				continue;
			}
			Set<TriggerData> set = portDefaults.get(port2);
			if (set == null) {
				if (portDefaults.isEmpty()) {
					portDefaults = new HashMap<>();
				}
				set = new HashSet<>();
				portDefaults.put(port2, set);
			}
			set.add(data);
		}
	}

	/**
	 * Fills the nested port to operation to triggers map, creating each level on first use.
	 */
	void addTrigger(TriggerData data, Operation op, List<Port> ports, PortDataProvider portDataProvider) {
		for (Port port : ports) {
			final PortData port2 = portDataProvider.getPortData(port);
			if (port2 == null) {
				continue;
			}
			Map<Operation, Set<TriggerData>> map = portEvents.get(port2);
			if (map == null) {
				if (portEvents.isEmpty()) {
					portEvents = new HashMap<>();
				}
				map = new HashMap<>();
				portEvents.put(port2, map);
			}
			Set<TriggerData> set = map.get(op);
			if (set == null) {
				map.put(op, set = new HashSet<>());
			}
			set.add(data);
		}
	}

	/**
	 * Triggers are stored under their UML Trigger so constraints can find them through their
	 * constrained elements.
	 */
	void addTriggers(Transition element) {
		List<Trigger> uml2TriggerList = element.getTriggers();
		if (!uml2TriggerList.isEmpty()) {
			if (triggerData.isEmpty()) {
				triggerData = new HashMap<>();
			}
			for (Trigger uml2Trigger : uml2TriggerList) {
				ElementData.storeAndId(new TriggerData(uml2Trigger), triggerData);
			}
		}
		final Constraint guard = element.getGuard();
		// The guard itself skips checkConstraint but still goes through the specification handling
		// below.
		for (Constraint uml2Constraint : element.getOwnedRules()) {
			if (guard != uml2Constraint)
				checkConstraint(uml2Constraint);

			ValueSpecification specification = uml2Constraint.getSpecification();
			if (specification instanceof LiteralBoolean) {
				// a constant false constraint disables the triggers it constrains
				if (!specification.booleanValue()) {
					for (Element uml2Element : uml2Constraint.getConstrainedElements()) {
						TriggerData trigger = triggerData.get(uml2Element);
						if (trigger != null) {
							trigger.exclude();
						}
					}
				}
			} else {
				// Constraints without a C++ body are ignored here; checkConstraint already warned
				// for opaque ones.
				String constraintCode = CPPGenCommonUtils.getBody(uml2Constraint);
				if (constraintCode == null) {
					continue;
				}
				// One ConstraintData is created per constraint, only once a constrained trigger is
				// found, and then shared by all its constrained triggers.
				ConstraintData constraint = null;
				for (Element uml2Element : uml2Constraint.getConstrainedElements()) {
					TriggerData trigger = triggerData.get(uml2Element);
					if (trigger == null) {
						continue;
					}
					if (constraint == null) {
						if (constraints.isEmpty()) {
							constraints = new HashMap<>();
						}
						constraint = new ConstraintData(uml2Constraint, constraintCode);
						ElementData.storeAndId(constraint, constraints);
					}
					trigger.constrain(constraint);
				}
			}
		}
	}

	/**
	 * A non-trigger element gives the first warning once, and also the second warning, since it
	 * has no TriggerData.
	 */
	protected void checkConstraint(Constraint uml2Constraint) {
		for (Element uml2Element : uml2Constraint.getConstrainedElements()) {
			if (!(uml2Element instanceof Trigger)) {
				generator.warning(uml2Constraint,
					CapsuleNLS.ConsiderUsageGuardInsteadOfConstraint);
				break;
			}
		}
		for (Element uml2Element : uml2Constraint.getConstrainedElements()) {
			if (triggerData.get(uml2Element) == null) {
				generator.warning(uml2Constraint,
					CapsuleNLS.ConstraintDoesNotConstraintTrigger);
			}
		}
		if (!(uml2Constraint.getSpecification() instanceof OpaqueExpression)) {
			return;
		}
		String constraintCode = CPPGenCommonUtils.getBody(uml2Constraint);
		if (constraintCode == null) {
			generator.warning(uml2Constraint,
				NLS.bind(CapsuleNLS.ConstraintBodyNotFoundForLang, "C/C++"));
		}
	}

	/**
	 * For each live trigger, the port interfaces are collected. A call event resolves its
	 * operation, is recorded under port and operation, and adds its parameter types. An
	 * any-receive event is recorded as a port default. The combined types then feed the TypePair.
	 */
	void addTriggers(TransitionDataProvider<TD> provider) {
		Set<Interface> anyPorts = null;
		Set<Type> data = null;
		Set<Interface> involvedPorts = null;
		Class context = provider.getContext();
		boolean hasData = false;
		for (Map.Entry<Trigger, TriggerData> entry : triggerData.entrySet()) {
			Trigger trigger = entry.getKey();
			TriggerData trData = entry.getValue();

			if (trData.isExcluded())
				continue;

			Event event = trigger.getEvent();
			List<Port> ports = trigger.getPorts();
			validatePorts(trigger, ports);

			Set<Interface> tmpInterfaceSet = extractPortTypes(ports, context);
			involvedPorts = mergeInto(tmpInterfaceSet, involvedPorts);
			if (event instanceof CallEvent) {
				Operation op;
				// The merged interface of the trigger's ports is the signature the provider
				// searches for the called operation.
				Type sign = TypeMerger.merge(tmpInterfaceSet);
				op = provider.getOperation((CallEvent) event, sign);
				if (op == null) {
					generator.error(trigger, CapsuleNLS.InvalidOrCorruptedTrigger);
					continue;
				}

				trData.addTrigger(op, tmpInterfaceSet);

				addTrigger(trData, op, ports, provider);
				data = extractType(op, data);
				// Each call event overwrites this, so with several call triggers the value comes
				// from whichever is visited last.
				this.effectNativeType = ProtocolAnalyzer.Signal.extractSignature(op).getNativeType();
			}
			else if (event instanceof AnyReceiveEvent) {
				trData.addTrigger(null, tmpInterfaceSet);

				addDefaultTrigger(trData, ports, provider);
				anyPorts = mergeInto(tmpInterfaceSet, anyPorts);

				// any event on a non-system port may carry arbitrary data
				if (!hasData) {
					for (Port port : ports) {
						if (!RTUtils.isSystemPort(port, context)) {
							hasData = true;
							break;
						}
					}
				}
			}
		}

		// Data collapses to the single null type, which is also what a parameterless operation
		// contributes.
		if (hasData) {
			data = Collections.singleton(null);
		}

		if (anyPorts != null || data != null || involvedPorts != null) {

			setFlag(F_TRIGGER_HEAD | F_REACHABLE | F_CHAIN_HEAD);

			// The hasData check also keeps extractAllTypes from adding to the immutable singleton
			// set.
			if (anyPorts != null && !hasData) {
				data = extractAllTypes(anyPorts, data);
			}

			if (data != null) {
				for (Type triggerType : data) {
					types.mergeData(triggerType);
				}
			}

			if (involvedPorts != null) {
				for (Interface triggerType : involvedPorts) {
					types.mergePort(triggerType);
				}
			}
		}
	}

	/**
	 * A port passes when its capsule is the trigger's capsule or one of its parents, or when it is
	 * among all ports RedefClassifierUtil lists for the capsule; both sets are built only when
	 * needed.
	 */
	void validatePorts(Trigger trigger, List<Port> ports) {
		if (trigger == null || ports == null || ports.size() == 0)
			return;

		Class capsule = RTUtils.getOwningCapsule(trigger);
		if (capsule == null)
			return;

		Set<Port> visiblePorts = null;
		Set<Classifier> parents = null;
		for (Port port : ports) {
			Classifier pc = RTUtils.getOwningCapsule(port);
			if (pc != null && pc.equals(capsule))
				continue;
			if (parents == null) {
				parents = new HashSet<>(capsule.allParents());
			}
			if (parents.contains(pc))
				continue;
			if (visiblePorts == null) {
				visiblePorts = new HashSet<>(RedefClassifierUtil.getAllPorts(capsule));
			}
			if (!visiblePorts.contains(port)) {
				generator
					.error(
						trigger,
						NLS
							.bind(
								CapsuleNLS.InvisiblePort,
								(pc != null) ? pc.getName() : "", port.getName()));
			}
		}
	}

	/**
	 * Trigger wrappers, bodies and chain/trigger-head flags are kept; only the computed maps,
	 * types and the reachability and type-change flags are reset.
	 */
	void clearTriggersAndTypes() {
		effectDataType = null;
		effectPortType = null;
		guardDataType = null;
		guardPortType = null;
		portDefaults = Collections.emptyMap();
		portEvents = Collections.emptyMap();
		types.clear();
		effectNativeType = null;
		clearFlag(F_REACHABLE | F_GUARD_TYPE_CHANGE | F_EFFECT_TYPE_CHANGE);
	}

	final void computeTriggersAndTypes(TransitionDataProvider<TD> provider) {
		if (isExcluded())
			return;

		Vertex source = getSourceVertex();
		if (source instanceof Pseudostate) {
			switch (((Pseudostate) source).getKind()) {
				// No event is awaited here, so the transition receives the any-trigger treatment
				// instead of its own triggers.
				case INITIAL_LITERAL:
				case DEEP_HISTORY_LITERAL:
				case SHALLOW_HISTORY_LITERAL:
					addAnyTrigger();
					return;

				case CHOICE_LITERAL:
					// A choice only starts a chain; its types arrive through propagateTypes from
					// the incoming transitions.
					setFlag(F_CHAIN_HEAD);
					return;

				default:
					// continuation of an incoming chain: triggers come from the incoming transitions
					for (Transition transition : source.getIncomings()) {
						TD inter = provider.getTransitionData(transition);
						if (inter == null || inter.isExcluded())
							continue;

						return;
					}
					break;
			}
		}
		addTriggers(provider);
	}

	@Override
	final void exclude() {
		// An excluded transition is marked unconditional and loses its computed triggers and types
		// before the base class excludes it.
		setFlag(F_UNCONDITIONAL);
		clearTriggersAndTypes();
		super.exclude();
	}

	protected final List<ConstraintData> getConstraints() {
		return ElementData.sortValues(constraints);
	}

	/**
	 * The state owning the region that contains the transition, or null when that region has no
	 * owning state.
	 */
	State getContainingState() {
		return getElement().getContainer().getState();
	}

	/**
	 * Walks the redefinition chain from this transition outward and returns the first effect
	 * found; getGuard does the same for guards.
	 */
	protected final Behavior getEffect() {
		Transition uml2EffectTransition = getElement();
		while (true) {
			Behavior e = uml2EffectTransition.getEffect();
			if (e != null) {
				return e;
			}
			uml2EffectTransition = uml2EffectTransition.getRedefinedTransition();
			if (uml2EffectTransition == null) {
				return null;
			}
		}
	}

	protected final String getEffectCode() {
		return effectCode;
	}

	protected final boolean isConstRtDataParameter() {
		return isConstRtDataParameter;
	}

	protected final Type getEffectDataType() {
		return effectDataType;
	}

	protected String getEffectNativeType() {
		return effectNativeType;
	}

	protected final Type getEffectPortType() {
		return effectPortType;
	}

	protected final Constraint getGuard() {
		Transition uml2EffectTransition = getElement();
		while (true) {
			Constraint e = uml2EffectTransition.getGuard();
			if (e != null) {
				return e;
			}
			uml2EffectTransition = uml2EffectTransition.getRedefinedTransition();
			if (uml2EffectTransition == null) {
				return null;
			}
		}
	}

	protected final String getGuardCode() {
		return guardCode;
	}

	protected final Type getGuardDataType() {
		return guardDataType;
	}

	protected final Type getGuardPortType() {
		return guardPortType;
	}

	protected final VertexData<?, TD> getSource() {
		return source;
	}

	State getSourceState() {
		return containingState(getSourceVertex());
	}

	/**
	 * The transition is its own context when resolving a redefined source; getTargetVertex does
	 * the same.
	 */
	public Vertex getSourceVertex() {
		final Transition element = getElement();
		return RedefTransitionUtil.getSource(element, element);
	}

	public final VertexData<?, TD> getTarget() {
		return target;
	}

	State getTargetState() {
		return containingState(getTargetVertex());
	}

	public final Vertex getTargetVertex() {
		final Transition element = getElement();
		return RedefTransitionUtil.getTarget(element, element);
	}

	final void inheritConstraintsAndTriggers() {
		for (ConstraintData con : constraints.values()) {
			con.setInherited();
		}
		for (TriggerData tri : triggerData.values()) {
			tri.setInherited();
		}
	}

	protected final boolean isChainHead() {
		return testFlag(F_CHAIN_HEAD);
	}

	public final boolean isEffectLocal() {
		return testFlag(F_LOCAL_EFFECT);
	}

	public final boolean isEffectTypeChange() {
		return testFlag(F_EFFECT_TYPE_CHANGE);
	}

	protected final boolean isEntering() {
		return testFlag(F_ENTERING);
	}

	protected final boolean isExiting() {
		return testFlag(F_EXITING);
	}

	public final boolean isGuardLocal() {
		return testFlag(F_LOCAL_GUARD);
	}

	public final boolean isGuardTypeChange() {
		return testFlag(F_GUARD_TYPE_CHANGE);
	}

	public final boolean hasParentEffect() {
		return testFlag(F_HAS_PARENT_EFFECT);
	}

	public final boolean hasParentGuard() {
		return testFlag(F_HAS_PARENT_GUARD);
	}

	public final boolean isInternal() {
		if (getElement().getKind() == TransitionKind.INTERNAL_LITERAL)
			return true;
		return false;
	}

	public final boolean isReachable() {
		return testFlag(F_REACHABLE);
	}

	protected final boolean isTriggerHead() {
		return testFlag(F_TRIGGER_HEAD);
	}

	public final boolean isUnconditional() {
		return testFlag(F_UNCONDITIONAL);
	}

	boolean mustEnterTarget() {
		if (isInternal())
			return false;

		// Internal transitions never enter; otherwise entering depends on how CPPGenUtils.isWithin
		// relates the containing state to the target state.
		return !CPPGenUtils.isWithin(getContainingState(), getTargetState());
	}

	boolean mustExitSource() {
		if (isInternal())
			return false;

		State src = getSourceState();
		if (src == null)
			return false;

		// Exit is required when the source's original state differs from the common ancestor of
		// the source, the containing state and the target state.
		src = CPPGenUtils.originalState(src);
		State com = CPPGenUtils.leastCommonAncestor(src, getContainingState());
		com = CPPGenUtils.leastCommonAncestor(com, getTargetState());

		if (src != com)
			return true;

		return false;
	}

	@Override
	final void redefinedBy(Transition redefining) {
		super.redefinedBy(redefining);
		update(redefining);
		inheritConstraintsAndTriggers();
		addTriggers(redefining);
	}

	@Override
	final void setContext(Class context) {
		if (isInherited())
			return;
		// When generating for a class other than the one owning the state machine, all triggers
		// and constraints become inherited and the effect and guard stop counting as local.
		if (context != getElement().containingStateMachine().getContext()) {
			inheritConstraintsAndTriggers();
			clearFlag(F_LOCAL_EFFECT | F_LOCAL_GUARD);
			setInherited();
		}
	}

	void update(Transition rep) {
		setFlag(F_ENTERING, mustEnterTarget());
		setFlag(F_EXITING, mustExitSource());

		// A body recorded before this call comes from a redefined transition.
		if (effectCode != null) {
			setFlag(F_HAS_PARENT_EFFECT);
		}
		String newEffect = CPPGenCommonUtils.getBody(rep.getEffect(), effectCode);

		boolean genEmptyEffect = false;
		boolean genEmptyGuard = false;
		// The GenEmpty property on the capsule's node is a set whose "effect" or "guard" entries
		// turn a missing body into an empty local one.
		Node n = generator.getOwningNode(RTUtils.getOwningCapsule(rep));
		if (n != null) {
			Object o =
					n.getProperty("com.ibm.xtools.umldt.rt.transform.cpp.GenEmpty", null);
			if (o instanceof Set) {
				genEmptyEffect = ((Set<?>)o).contains("effect");
				genEmptyGuard = ((Set<?>)o).contains("guard");
			}
		}

		if (genEmptyEffect && newEffect == null) {
			newEffect = "";
		}

		if (newEffect == null) {
			clearFlag(F_LOCAL_EFFECT);
		} else {
			effectCode = newEffect;
			setFlag(F_LOCAL_EFFECT);
		}

		if (guardCode != null) {
			setFlag(F_HAS_PARENT_GUARD);
		}
		String newGuard = CPPGenCommonUtils.getBody(rep.getGuard(), guardCode);

		if (genEmptyGuard && newGuard == null) {
			newGuard = "";
		}

		// With no new guard, the unconditional flag keeps its previous value.
		if (newGuard == null) {
			clearFlag(F_LOCAL_GUARD);
		} else {
			guardCode = newGuard;
			setFlag(F_LOCAL_GUARD);
			// only an "else" guard keeps the transition unconditional
			setFlag(F_UNCONDITIONAL, TransitionData.ELSE.equals(newGuard.trim()));
		}
		CppPropertyAccessor accessor = generator.newPropertyAccessor(rep);
		isConstRtDataParameter = accessor.isConstRtDataParameter();
	}

	final void updateTriggersAndTypes(boolean complete) {
		if (!isReachable())
			return;

		// Triggers and constraints update their own types first, then the merged data and port
		// types are read and the pair is cleared.
		for (TriggerData tr : triggerData.values()) {
			tr.propagateTypes();
		}
		for (ConstraintData con : constraints.values()) {
			con.setTypes();
		}
		Type nData = types.getData();
		Type nPort = types.getPort();

		types.clear();

		// A local effect always takes the new types; an inherited effect changes them only when
		// they do not conform, and that change is flagged.
		if (isEffectLocal()) {
			effectDataType = nData;
			effectPortType = nPort;
		} else if (!TypeMerger.conformsTo(nData, effectDataType)
			|| !TypeMerger.conformsTo(nPort, effectPortType))
		{
			setFlag(F_EFFECT_TYPE_CHANGE);
			effectDataType = nData;
			effectPortType = nPort;
		}
		if (isGuardLocal()) {
			guardDataType = nData;
			guardPortType = nPort;
		} else if (!TypeMerger.conformsTo(nData, guardDataType)
			|| !TypeMerger.conformsTo(nPort, guardPortType))
		{
			setFlag(F_GUARD_TYPE_CHANGE);
			guardDataType = nData;
			guardPortType = nPort;
		}

		// An incomplete pass drops the port maps and the reachability and type-change flags but
		// keeps the settled effect and guard types.
		if (!complete) {
			portDefaults = Collections.emptyMap();
			portEvents = Collections.emptyMap();
			clearFlag(F_REACHABLE | F_GUARD_TYPE_CHANGE | F_EFFECT_TYPE_CHANGE);
		}
	}
}
