// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: queries on Art models,
// including inherited (redefined, excluded) elements.

package com.hcl.rtistic.art;

import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.Choice;
import com.hcl.rtistic.art.artlang.EntryPoint;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.ExcludedPart;
import com.hcl.rtistic.art.artlang.ExcludedPort;
import com.hcl.rtistic.art.artlang.ExcludedState;
import com.hcl.rtistic.art.artlang.ExcludedTransition;
import com.hcl.rtistic.art.artlang.ExitPoint;
import com.hcl.rtistic.art.artlang.Junction;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.Part;
import com.hcl.rtistic.art.artlang.Port;
import com.hcl.rtistic.art.artlang.Protocol;
import com.hcl.rtistic.art.artlang.RedefinableElement;
import com.hcl.rtistic.art.artlang.State;
import com.hcl.rtistic.art.artlang.StateMachine;
import com.hcl.rtistic.art.artlang.TopStateMachine;
import com.hcl.rtistic.art.artlang.Transition;
import com.hcl.rtistic.art.artlang.Trigger;
import com.hcl.rtistic.art.artlang.TriggerOperation;
import com.hcl.rtistic.art.artlang.TriggerOperations;
import com.hcl.rtistic.art.artlang.TriggeredTransition;
import com.hcl.rtistic.art.artlang.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;

public class AllRTModelUtils {

	/**
	 * The local elements of an element and of its bases (the element's own first); an inherited element is hidden by a
	 * local one of the same name (its redefinition or exclusion), excluded elements are dropped.
	 */
	private static <B, E extends NamedElement> List<E> inherited(B element, Function<B, List<B>> bases,
			Function<B, List<E>> locals, java.lang.Class<?> excluded) {
		List<E> all = new ArrayList<>();
		Set<String> names = new HashSet<>();
		Set<B> visited = new HashSet<>();
		List<B> level = element == null ? List.of() : List.of(element);
		while (!level.isEmpty()) {
			List<B> next = new ArrayList<>();
			for (B b : level) {
				if (!visited.add(b)) {
					continue;
				}
				List<E> own = locals.apply(b);
				for (E e : own) {
					if (e.getName() == null || !names.contains(e.getName())) {
						all.add(e);
					}
				}
				own.forEach(e -> names.add(e.getName()));
				next.addAll(bases.apply(b));
			}
			level = next;
		}
		all.removeIf(excluded::isInstance);
		return all;
	}

	private static <T> List<T> listOf(T element) {
		return element == null ? List.of() : List.of(element);
	}

	public static class _ResourceSet {

		public static ECrossReferenceAdapter findECrossReferenceAdapter(ResourceSet resourceSet) {
			for (Adapter adapter : resourceSet.eAdapters()) {
				if (adapter instanceof ECrossReferenceAdapter) {
					return (ECrossReferenceAdapter) adapter;
				}
			}
			return null;
		}
	}

	public static class _Protocol {

		/** The protocols that the Art run-time system provides. */
		public static final List<String> PREDEFINED_PROTO = List.of("Exception", "External", "Frame", "Log", "Timing");

		/** The events of a protocol and of its base protocols. */
		public static List<Event> getAllEvents(Protocol protocol) {
			return inherited(protocol, p -> listOf(p.getBase()), p -> {
				List<Event> events = new ArrayList<>();
				p.getProtocolEvents().forEach(pe -> events.addAll(pe.getEvent()));
				return events;
			}, Void.class);
		}
	}

	public static class _Capsule {

		/** The ports of a capsule, including the inherited ones that are not excluded. */
		public static List<Port> getAllPorts(Capsule capsule) {
			return inherited(capsule, c -> listOf(c.getBase()), c -> {
				List<Port> ports = new ArrayList<>();
				c.getPorts().forEach(p -> ports.addAll(p.getPort()));
				return ports;
			}, ExcludedPort.class);
		}

		/** The parts of a capsule, including the inherited ones that are not excluded. */
		public static List<Part> getAllParts(Capsule capsule) {
			return inherited(capsule, c -> listOf(c.getBase()), c -> {
				List<Part> parts = new ArrayList<>();
				c.getParts().forEach(p -> parts.addAll(p.getPart()));
				return parts;
			}, ExcludedPart.class);
		}
	}

	public static class _Class {

		/** The trigger operations of a class and of its base classes. */
		public static List<TriggerOperation> getAllTriggerOperations(com.hcl.rtistic.art.artlang.Class artClass) {
			return inherited(artClass, com.hcl.rtistic.art.artlang.Class::getBase, c -> {
				List<TriggerOperation> operations = new ArrayList<>();
				for (TriggerOperations ops : c.getTriggerOperations()) {
					operations.addAll(ops.getTriggerOperation());
				}
				return operations;
			}, Void.class);
		}
	}

	public static class _Port {

		/** The number of port instances. */
		public static int getCapacity(Port port) {
			return port.getUpper();
		}
	}

	public static class _Part {

		/** The maximal number of part instances: the upper bound, 1 if none is given. */
		public static int getCapacity(Part part) {
			return part.getUpper() > 0 ? part.getUpper() : 1;
		}
	}

	public static class _RedefinableElement {

		/** The element followed by the elements it redefines, directly and indirectly. */
		public static List<RedefinableElement> getRedefinitionChain(RedefinableElement element) {
			Set<RedefinableElement> chain = new LinkedHashSet<>();
			for (RedefinableElement e = element; e != null && chain.add(e); e = e.getRedefinedElement()) {
				// collect
			}
			return new ArrayList<>(chain);
		}
	}

	public static class _Transition {

		/** The triggers of a transition; a redefining transition without triggers has those of the one it redefines. */
		public static List<Trigger> getTriggers(Transition transition) {
			for (RedefinableElement t : _RedefinableElement.getRedefinitionChain(transition)) {
				if (t instanceof TriggeredTransition && !((TriggeredTransition) t).getTrigger().isEmpty()) {
					return ((TriggeredTransition) t).getTrigger();
				}
			}
			return Collections.emptyList();
		}

		/**
		 * True if the transition has triggers but leaves a pseudo state that only continues a transition chain: a
		 * choice, a junction, or an entry or exit point that some transition of the flat state machine enters.
		 */
		public static boolean hasUnexpectedTriggers(Transition transition, _StateMachine.CapsuleSMInfo info) {
			if (!(transition instanceof TriggeredTransition) || ((TriggeredTransition) transition).getTrigger().isEmpty()) {
				return false;
			}
			EObject flat = info.flatElements.get(transition);
			Vertex source = flat instanceof Transition ? ((Transition) flat).getSource() : transition.getSource();
			if (source instanceof Choice || source instanceof Junction) {
				return true;
			}
			if (source instanceof EntryPoint || source instanceof ExitPoint) {
				for (EObject e : info.originals.keySet()) {
					if (e instanceof Transition && ((Transition) e).getTarget() == source) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public static class _StateMachine {

		/**
		 * Sorts the direct vertices and transitions of a state machine by kind. A list may be null if not wanted.
		 */
		public static void getAllStateMachineElements(StateMachine stateMachine, List<State> states,
				List<Transition> transitions, List<Choice> choices, List<Junction> junctions, List<EntryPoint> entryPoints,
				List<ExitPoint> exitPoints) {
			for (Vertex v : stateMachine.getSubvertex()) {
				if (v instanceof State && states != null) {
					states.add((State) v);
				} else if (v instanceof Choice && choices != null) {
					choices.add((Choice) v);
				} else if (v instanceof Junction && junctions != null) {
					junctions.add((Junction) v);
				} else if (v instanceof EntryPoint && entryPoints != null) {
					entryPoints.add((EntryPoint) v);
				} else if (v instanceof ExitPoint && exitPoints != null) {
					exitPoints.add((ExitPoint) v);
				}
			}
			if (transitions != null) {
				transitions.addAll(stateMachine.getTransition());
			}
		}

		/**
		 * The state machine this one inherits from: for a top state machine the one of the base capsule (or first base
		 * class), for the state machine of a state the one of the redefined state.
		 */
		public static StateMachine getBase(StateMachine stateMachine) {
			EObject container = stateMachine.eContainer();
			if (container instanceof Capsule) {
				Capsule base = ((Capsule) container).getBase();
				return base != null ? base.getStateMachine() : null;
			}
			if (container instanceof com.hcl.rtistic.art.artlang.Class) {
				List<com.hcl.rtistic.art.artlang.Class> bases = ((com.hcl.rtistic.art.artlang.Class) container).getBase();
				return bases.isEmpty() ? null : bases.get(0).getStateMachine();
			}
			if (container instanceof State && ((State) container).getBaseState() != null) {
				return ((State) container).getBaseState().getStateMachine();
			}
			return null;
		}

		/** The vertices of a state machine, including the inherited ones that are not excluded. */
		public static List<Vertex> getAllVertices(StateMachine stateMachine) {
			return inherited(stateMachine, sm -> listOf(getBase(sm)), StateMachine::getSubvertex, ExcludedState.class);
		}

		/** The transitions of a state machine, including the inherited ones that are not excluded. */
		public static List<Transition> getAllTransitions(StateMachine stateMachine) {
			return inherited(stateMachine, sm -> listOf(getBase(sm)), StateMachine::getTransition,
					ExcludedTransition.class);
		}

		/**
		 * Flattens the state machine of a capsule or class with all that it inherits.
		 */
		public static CapsuleSMInfo computeInformation(TopStateMachine stateMachine) {
			List<StateMachine> chain = new ArrayList<>();
			for (StateMachine sm = stateMachine; sm != null && !chain.contains(sm); sm = getBase(sm)) {
				chain.add(0, sm);
			}
			CapsuleSMInfo info = new CapsuleSMInfo();
			chain.forEach(sm -> info.merge(sm, info.smFlat));
			info.originals.forEach((flat, original) -> {
				if (flat instanceof Transition) {
					Transition t = (Transition) original;
					((Transition) flat).setSource((Vertex) info.flatElements.get(t.getSource()));
					((Transition) flat).setTarget((Vertex) info.flatElements.get(t.getTarget()));
				}
			});
			return info;
		}

		/**
		 * A flat state machine: the inherited vertices and transitions merged with their redefinitions, without
		 * the excluded ones; each flat element knows the element it stands for.
		 */
		public static class CapsuleSMInfo {

			private final TopStateMachine smFlat = ArtlangFactory.eINSTANCE.createTopStateMachine();
			private final Map<EObject, EObject> originals = new HashMap<>();
			private final Map<EObject, EObject> flatElements = new HashMap<>();

			public TopStateMachine getSMFlat() {
				return smFlat;
			}

			/** The element (the most derived redefinition) that a flat element stands for. */
			public EObject getOriginalElement(EObject flatElement) {
				return originals.get(flatElement);
			}

			private void merge(StateMachine sm, StateMachine flat) {
				for (Vertex v : sm.getSubvertex()) {
					Vertex existing = (Vertex) find(flat.getSubvertex(), v.getName());
					if (v instanceof ExcludedState) {
						remove(flat.getSubvertex(), existing);
						continue;
					}
					Vertex copy = existing instanceof State && v instanceof State ? existing : null;
					if (copy == null) {
						copy = (Vertex) ArtlangFactory.eINSTANCE.create(v.eClass());
						copy.setName(v.getName());
						flat.getSubvertex().add(copy);
					}
					originals.put(copy, v);
					flatElements.put(v, copy);
					if (v instanceof State && ((State) v).getStateMachine() != null) {
						State flatState = (State) copy;
						if (flatState.getStateMachine() == null) {
							flatState.setStateMachine(ArtlangFactory.eINSTANCE.createNestedStateMachine());
						}
						merge(((State) v).getStateMachine(), flatState.getStateMachine());
					}
				}
				for (Transition t : sm.getTransition()) {
					if (t instanceof ExcludedTransition || t.getBaseTransition() != null) {
						remove(flat.getTransition(), find(flat.getTransition(), t.getName()));
					}
					if (t instanceof ExcludedTransition) {
						continue;
					}
					Transition copy = (Transition) ArtlangFactory.eINSTANCE.create(t.eClass());
					copy.setName(t.getName());
					flat.getTransition().add(copy);
					originals.put(copy, t);
					flatElements.put(t, copy);
				}
			}

			private static NamedElement find(List<? extends NamedElement> elements, String name) {
				for (NamedElement e : elements) {
					if (name != null && Objects.equals(name, e.getName())) {
						return e;
					}
				}
				return null;
			}

			private void remove(List<? extends EObject> elements, EObject flat) {
				if (flat != null) {
					elements.remove(flat);
					originals.remove(flat);
					// every level that redefined the element maps to the same flat element
					flatElements.values().removeIf(e -> e == flat);
				}
			}
		}
	}
}
