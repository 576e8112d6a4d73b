// Stand-in for org.eclipse.gmf.runtime.notation.NotationPackage (GMF notation model, nsURI
// "http://www.eclipse.org/gmf/runtime/1.0.2/notation", the one RSA models are saved with; the 1.0.0, 1.0.1 and
// 1.0.3 URIs load as well). Only the classes and features the diagram layout export reads, the containers
// that hold views (compartments), and the XML names the files use (children, edges). Content a file has
// beyond these is not known to this model.
package org.eclipse.gmf.runtime.notation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.gmf.runtime.notation.datatype.RelativeBendpoint;
import org.eclipse.gmf.runtime.notation.impl.ModelPackageImpl;

public class NotationPackage extends ModelPackageImpl {

	public static final String eNS_URI = "http://www.eclipse.org/gmf/runtime/1.0.2/notation"; //$NON-NLS-1$

	public static final NotationPackage eINSTANCE = new NotationPackage();

	public interface Literals {
		EClass DIAGRAM = eINSTANCE.diagram;
		EClass SHAPE = eINSTANCE.shape;
		EClass CONNECTOR = eINSTANCE.connector;
		EClass DECORATION_NODE = eINSTANCE.decorationNode;
		EClass FONT_STYLE = eINSTANCE.fontStyle;
		EClass ROUTING_STYLE = eINSTANCE.routingStyle;
	}

	final EClass diagram;
	final EClass shape;
	final EClass connector;
	final EClass decorationNode;
	final EClass fontStyle;
	final EClass routingStyle;

	private NotationPackage() {
		super("notation", "notation", eNS_URI, "http://www.eclipse.org/gmf/runtime/1.0.0/notation", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"http://www.eclipse.org/gmf/runtime/1.0.1/notation", "http://www.eclipse.org/gmf/runtime/1.0.3/notation"); //$NON-NLS-1$ //$NON-NLS-2$
		EcorePackage ecore = EcorePackage.eINSTANCE;
		EEnum routing = eEnum("Routing", Routing.class); //$NON-NLS-1$
		EEnum measurementUnit = eEnum("MeasurementUnit", MeasurementUnit.class); //$NON-NLS-1$
		EDataType bendpointList = dataType("RelativeBendpointList", List.class, NotationPackage::parseBendpoints, //$NON-NLS-1$
				NotationPackage::printBendpoints);

		EClass style = eClass("Style", Style.class, null); //$NON-NLS-1$
		fontStyle = eClass("FontStyle", FontStyle.class, FontStyleImpl::new, style); //$NON-NLS-1$
		attribute(fontStyle, "fontName", ecore.getEString(), "Tahoma"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(fontStyle, "fontHeight", ecore.getEInt(), "9"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(fontStyle, "bold", ecore.getEBoolean(), "false"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(fontStyle, "italic", ecore.getEBoolean(), "false"); //$NON-NLS-1$ //$NON-NLS-2$
		routingStyle = eClass("RoutingStyle", RoutingStyle.class, RoutingStyleImpl::new, style); //$NON-NLS-1$
		attribute(routingStyle, "routing", routing, "Manual"); //$NON-NLS-1$ //$NON-NLS-2$

		EClass layoutConstraint = eClass("LayoutConstraint", LayoutConstraint.class, null); //$NON-NLS-1$
		EClass location = eClass("Location", Location.class, LocationImpl::new, layoutConstraint); //$NON-NLS-1$
		attribute(location, "x", ecore.getEInt(), "0"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(location, "y", ecore.getEInt(), "0"); //$NON-NLS-1$ //$NON-NLS-2$
		EClass size = eClass("Size", Size.class, SizeImpl::new, layoutConstraint); //$NON-NLS-1$
		attribute(size, "width", ecore.getEInt(), "-1"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(size, "height", ecore.getEInt(), "-1"); //$NON-NLS-1$ //$NON-NLS-2$
		eClass("Bounds", Bounds.class, BoundsImpl::new, location, size); //$NON-NLS-1$

		EClass anchor = eClass("Anchor", Anchor.class, AnchorImpl::new); //$NON-NLS-1$
		EClass identityAnchor = eClass("IdentityAnchor", IdentityAnchor.class, IdentityAnchorImpl::new, anchor); //$NON-NLS-1$
		attribute(identityAnchor, "id", ecore.getEString(), null); //$NON-NLS-1$
		EClass bendpoints = eClass("Bendpoints", Bendpoints.class, null); //$NON-NLS-1$
		EClass relativeBendpoints = eClass("RelativeBendpoints", RelativeBendpoints.class, //$NON-NLS-1$
				RelativeBendpointsImpl::new, bendpoints);
		attribute(relativeBendpoints, "points", bendpointList, null); //$NON-NLS-1$

		EClass view = eClass("View", View.class, null); //$NON-NLS-1$
		attribute(view, "visible", ecore.getEBoolean(), "true"); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(view, "type", ecore.getEString(), null); //$NON-NLS-1$
		reference(view, "element", ecore.getEObject(), false, false).setUnsettable(true); //$NON-NLS-1$
		// In this stub children is one saved containment list; in GMF the saved list is
		// persistedChildren, written under the XML name children, and getChildren returns a
		// derived list of the persisted and transient children.
		reference(view, "children", view, true, true); //$NON-NLS-1$
		reference(view, "styles", style, true, true); //$NON-NLS-1$
		EClass node = eClass("Node", Node.class, NodeImpl::new, view); //$NON-NLS-1$
		reference(node, "layoutConstraint", layoutConstraint, true, false); //$NON-NLS-1$
		EClass edge = eClass("Edge", Edge.class, EdgeImpl::new, view); //$NON-NLS-1$
		opposites(reference(edge, "source", view, false, false), reference(view, "sourceEdges", edge, false, true)); //$NON-NLS-1$ //$NON-NLS-2$
		opposites(reference(edge, "target", view, false, false), reference(view, "targetEdges", edge, false, true)); //$NON-NLS-1$ //$NON-NLS-2$
		reference(edge, "bendpoints", bendpoints, true, false); //$NON-NLS-1$
		reference(edge, "sourceAnchor", anchor, true, false); //$NON-NLS-1$
		reference(edge, "targetAnchor", anchor, true, false); //$NON-NLS-1$
		diagram = eClass("Diagram", Diagram.class, DiagramImpl::new, view); //$NON-NLS-1$
		attribute(diagram, "name", ecore.getEString(), null); //$NON-NLS-1$
		attribute(diagram, "measurementUnit", measurementUnit, "Himetric"); //$NON-NLS-1$ //$NON-NLS-2$
		// GMF likewise saves a diagram's edges in persistedEdges under the XML name edges and
		// derives the edges list from it; this stub has one plain edges list.
		reference(diagram, "edges", edge, true, true); //$NON-NLS-1$

		// Shape here inherits only FontStyle, so its objects carry no fill, line or description
		// style features, which GMF's Shape does have.
		shape = eClass("Shape", Shape.class, ShapeImpl::new, node, fontStyle); //$NON-NLS-1$
		connector = eClass("Connector", Connector.class, ConnectorImpl::new, edge, routingStyle); //$NON-NLS-1$
		EClass basicDecorationNode = eClass("BasicDecorationNode", BasicDecorationNode.class, //$NON-NLS-1$
				BasicDecorationNodeImpl::new, node);
		decorationNode = eClass("DecorationNode", DecorationNode.class, DecorationNodeImpl::new, basicDecorationNode); //$NON-NLS-1$
		// BasicCompartment and Compartment get no Java interface here, and their objects are plain
		// DecorationNodeImpls, while GMF has BasicCompartment and Compartment interfaces of its
		// own.
		EClass basicCompartment = eClass("BasicCompartment", null, DecorationNodeImpl::new, decorationNode); //$NON-NLS-1$
		eClass("Compartment", null, DecorationNodeImpl::new, basicCompartment); //$NON-NLS-1$
	}

	private static Object parseBendpoints(String text) {
		List<RelativeBendpoint> points = new ArrayList<>();
		for (String point : text.split("\\$")) { //$NON-NLS-1$
			if (!point.isBlank()) {
				points.add(new RelativeBendpoint(point));
			}
		}
		return points;
	}

	private static String printBendpoints(Object points) {
		return ((List<?>) points).stream().map(p -> ((RelativeBendpoint) p).convertToString())
				.collect(Collectors.joining("$")); //$NON-NLS-1$
	}

	public static class ViewImpl extends DynamicEObjectImpl implements View {
		public ViewImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class NodeImpl extends ViewImpl implements Node {
		public NodeImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class ShapeImpl extends NodeImpl implements Shape {
		public ShapeImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class BasicDecorationNodeImpl extends NodeImpl implements BasicDecorationNode {
		public BasicDecorationNodeImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class DecorationNodeImpl extends BasicDecorationNodeImpl implements DecorationNode {
		public DecorationNodeImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class EdgeImpl extends ViewImpl implements Edge {
		public EdgeImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class ConnectorImpl extends EdgeImpl implements Connector {
		public ConnectorImpl(EClass eClass) {
			super(eClass);
		}
	}

	public static class DiagramImpl extends ViewImpl implements Diagram {
		public DiagramImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class FontStyleImpl extends DynamicEObjectImpl implements FontStyle {
		FontStyleImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class RoutingStyleImpl extends DynamicEObjectImpl implements RoutingStyle {
		RoutingStyleImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class LocationImpl extends DynamicEObjectImpl implements Location {
		LocationImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class SizeImpl extends DynamicEObjectImpl implements Size {
		SizeImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class BoundsImpl extends DynamicEObjectImpl implements Bounds {
		BoundsImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class AnchorImpl extends DynamicEObjectImpl implements Anchor {
		AnchorImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class IdentityAnchorImpl extends DynamicEObjectImpl implements IdentityAnchor {
		IdentityAnchorImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class RelativeBendpointsImpl extends DynamicEObjectImpl implements RelativeBendpoints {
		RelativeBendpointsImpl(EClass eClass) {
			super(eClass);
		}
	}
}
