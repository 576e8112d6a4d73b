// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art), which is not available: links the names in Art
// text to the elements they stand for, lazily as in Xtext.

package com.hcl.rtistic.art.linking;

import com.hcl.rtistic.art.AllRTGlobalScopeProvider;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.ConnectorEnd;
import com.hcl.rtistic.art.artlang.Event;
import com.hcl.rtistic.art.artlang.EventDirection;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.Port;
import com.hcl.rtistic.art.artlang.ProtocolEvents;
import com.hcl.rtistic.art.artlang.State;
import com.hcl.rtistic.art.artlang.StateMachine;
import com.hcl.rtistic.art.artlang.Trigger;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.diagnostics.IDiagnosticConsumer;
import org.eclipse.xtext.linking.ILinker;

/**
 * The parser leaves each cross-reference as a proxy named by the text as written. {@link #linkModel} turns these into
 * lazy links "|source object|feature|text" into the resource; when one is followed, {@link #resolve} looks the text up
 * in the scope of the reference: the protocols, capsules and classes of all visible Art files (for bases and types);
 * the ports, parts, events, vertices and transitions of the enclosing element including inherited ones (for the
 * others).
 */
public class ArtLinker implements ILinker {

	/** Starts the URI fragment of a lazy link. */
	public static final String LINK = "|";

	@Override
	public void linkModel(EObject model, IDiagnosticConsumer consumer) {
		Resource resource = model.eResource();
		for (Iterator<EObject> it = EcoreUtil.getAllProperContents(model, false); it.hasNext();) {
			EObject source = it.next();
			for (EReference reference : source.eClass().getEAllReferences()) {
				if (reference.isContainment() || reference.isContainer() || !source.eIsSet(reference)) {
					continue;
				}
				Object value = source.eGet(reference, false);
				for (Object target : reference.isMany() ? (List<?>) value : List.of(value)) {
					URI uri = ((InternalEObject) target).eProxyURI();
					if (uri != null && uri.trimFragment().isEmpty()) {
						((InternalEObject) target).eSetProxyURI(resource.getURI().appendFragment(
								LINK + resource.getURIFragment(source) + LINK + reference.getName() + LINK + uri.fragment()));
					}
				}
			}
		}
	}

	/**
	 * Resolves a lazy link of the resource; null if the name is not found.
	 */
	public EObject resolve(Resource resource, String link) {
		String[] parts = link.split("\\|", 4);
		EObject source = resource.getEObject(parts[1]);
		if (source == null) {
			return null;
		}
		EReference reference = (EReference) source.eClass().getEStructuralFeature(parts[2]);
		EObject target = find(source, reference, parts[3]);
		return reference.getEReferenceType().isInstance(target) ? target : null;
	}

	private EObject find(EObject source, EReference reference, String name) {
		Capsule capsule = EcoreUtil2.getContainerOfType(source, Capsule.class);
		switch (reference.getName()) {
		case "base":
		case "type":
			return AllRTGlobalScopeProvider.getElement(source.eResource(), reference.getEReferenceType(), name);
		case "basePort":
			return named(AllRTModelUtils._Capsule.getAllPorts(capsule.getBase()), name);
		case "basePart":
			return named(AllRTModelUtils._Capsule.getAllParts(capsule.getBase()), name);
		case "baseState":
			return named(AllRTModelUtils._StateMachine.getAllVertices(base(source)), name);
		case "baseTransition":
			return named(AllRTModelUtils._StateMachine.getAllTransitions(base(source)), name);
		case "source":
		case "target":
			return vertex((StateMachine) source.eContainer(), name);
		case "port":
			if (source instanceof ConnectorEnd && ((ConnectorEnd) source).getPart() != null) {
				capsule = ((ConnectorEnd) source).getPart().getType();
			}
			return named(AllRTModelUtils._Capsule.getAllPorts(capsule), name);
		case "part":
			return named(AllRTModelUtils._Capsule.getAllParts(capsule), name);
		case "event":
			return event(((Trigger) source).getPort(), name);
		case "triggerOperation":
			return named(AllRTModelUtils._Class.getAllTriggerOperations(
					EcoreUtil2.getContainerOfType(source, com.hcl.rtistic.art.artlang.Class.class)), name);
		default:
			return null;
		}
	}

	/** The state machine that the one of a redefining state or transition inherits from. */
	private static StateMachine base(EObject redefining) {
		return redefining.eContainer() instanceof StateMachine
				? AllRTModelUtils._StateMachine.getBase((StateMachine) redefining.eContainer())
				: null;
	}

	/** A vertex of a state machine by name, or an entry or exit point of one of its states by "state.point". */
	private static EObject vertex(StateMachine stateMachine, String name) {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return named(AllRTModelUtils._StateMachine.getAllVertices(stateMachine), name);
		}
		EObject state = named(AllRTModelUtils._StateMachine.getAllVertices(stateMachine), name.substring(0, dot));
		return state instanceof State && ((State) state).getStateMachine() != null
				? vertex(((State) state).getStateMachine(), name.substring(dot + 1))
				: null;
	}

	/** An event of the port's protocol; one the port receives is preferred (in-events, out-events if conjugated). */
	private static EObject event(Port port, String name) {
		if (port == null || port.getType() == null) {
			return null;
		}
		Event found = null;
		for (Event event : AllRTModelUtils._Protocol.getAllEvents(port.getType())) {
			if (name.equals(event.getName())) {
				boolean in = ((ProtocolEvents) event.eContainer()).getDirection() == EventDirection.IN;
				if (in != port.isConjugated()) {
					return event;
				}
				found = found == null ? event : found;
			}
		}
		return found;
	}

	private static EObject named(List<? extends NamedElement> elements, String name) {
		for (NamedElement element : elements) {
			if (name.equals(element.getName())) {
				return element;
			}
		}
		return null;
	}
}
