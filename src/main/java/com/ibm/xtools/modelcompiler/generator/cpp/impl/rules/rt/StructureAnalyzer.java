package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import com.ibm.xtools.modelcompiler.generator.cpp.impl.CPPGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.FinalState;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Vertex;

/**
 * Uml-RT capsule structure analyzer: ports, roles, connectors and the number
 * of states along the capsule hierarchy.
 */
public final class StructureAnalyzer extends InterfaceAnalyzer {

	final Map<Connector, ConnectorData> connectors = new HashMap<Connector, ConnectorData>();
	int stateCount = 0;

	public StructureAnalyzer(Class capsule, CPPGenerator model) {
		super(capsule, model);

		// Ports and roles are complete from the superclass constructor before any connector end
		// looks them up.
		for (int i = hierarchy.length; i-- > 0;) {
			Class owner = hierarchy[i];

			analyzeConnectors(owner);

			for (Behavior behavior : owner.getOwnedBehaviors())
				if (behavior instanceof StateMachine)
					countStates(((StateMachine) behavior).getRegions());
		}

		ElementData.setContext(capsule, connectors.values());
	}

	/**
	 * Adds, or replaces when redefined, the data of the connectors owned by the given class.
	 */
	void analyzeConnectors(Class capsule) {
		for (Connector connector : capsule.getOwnedConnectors()) {
			List<ConnectorEnd> ends = connector.getEnds();

			// Only connectors with exactly two ends get data; any other connector is skipped.
			if (ends.size() != 2)
				continue;

			Connector original = connector;

			// The first redefined connector already known gives the original. Data stays keyed by
			// that original, so a redefinition in a later class replaces it in place.
			for (Connector redefined : connector.getRedefinedConnectors()) {
				RedefinableElement known = originalMap.get(redefined);

				if (known instanceof Connector) {
					original = (Connector) known;
					break;
				}
			}
			// Recorded so connectors in later classes that redefine this one find the same
			// original.
			originalMap.put(connector, original);

			ConnectorData data = new ConnectorData(connector, createEnd(ends.get(0)), createEnd(ends.get(1)));
			ConnectorData obsolete = connectors.get(original);

			if (obsolete == null)
				ElementData.storeAndId(data, connectors);
			else {
				// The redefinition reuses the replaced connector's ID, keeping IDs stable along
				// the hierarchy.
				data.setId(obsolete.getId());
				data.redefinedBy(connector);
				connectors.put(original, data);
			}
		}
	}

	/**
	 * Counts the states not redefining another state, as the behavior analysis numbers them.
	 */
	void countStates(List<Region> regions) {
		for (Region region : regions)
			for (Vertex vertex : region.getSubvertices())
				if (vertex instanceof State && !(vertex instanceof FinalState)) {
					State state = (State) vertex;

					if (state.getRedefinedState() == null)
						++stateCount;

					countStates(state.getRegions());
				}
	}

	/**
	 * Creates a Port End for a port of the capsule, or a Role End for a port of a part.
	 */
	ConnectorData.End createEnd(ConnectorEnd end) {
		ConnectableElement role = end.getRole();
		Property part = end.getPartWithPort();

		// Without a partWithPort the end is on the capsule's own port, looked up through its
		// original; a non-port role gives an End with null port data.
		if (part == null)
			return new ConnectorData.End(role instanceof Port ? ports.get(originalMap.get(role)) : null);

		// For a port on a part, the role data is looked up through the part's original, and the
		// port is kept as the model element.
		return new ConnectorData.End(roles.get(originalMap.get(part)), role instanceof Port ? (Port) role : null);
	}

	/**
	 * @return connector data in ascending order.
	 */
	public List<ConnectorData> getConnectors() {
		return ElementData.sortValues(connectors);
	}

	/**
	 * @return the number of states of the capsule's state machine, including inherited ones.
	 */
	public int getStateCount() {
		return stateCount;
	}
}
