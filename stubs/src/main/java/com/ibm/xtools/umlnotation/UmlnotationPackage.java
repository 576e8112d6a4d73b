// Stand-in for com.ibm.xtools.umlnotation.UmlnotationPackage (IBM RSA UML notation model, nsURI
// "http://www.ibm.com/xtools/1.5.3/Umlnotation", the one RSA 7.5 and later models are saved with): the shapes,
// connectors, compartments and diagrams that RSA models hold, built on the GMF notation stand-in.
package com.ibm.xtools.umlnotation;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.NotationPackage.ConnectorImpl;
import org.eclipse.gmf.runtime.notation.NotationPackage.DecorationNodeImpl;
import org.eclipse.gmf.runtime.notation.NotationPackage.DiagramImpl;
import org.eclipse.gmf.runtime.notation.NotationPackage.ShapeImpl;
import org.eclipse.gmf.runtime.notation.impl.ModelPackageImpl;

public class UmlnotationPackage extends ModelPackageImpl {

	public static final String eNS_URI = "http://www.ibm.com/xtools/1.5.3/Umlnotation"; //$NON-NLS-1$

	public static final UmlnotationPackage eINSTANCE = new UmlnotationPackage();

	private UmlnotationPackage() {
		super("umlnotation", "umlnotation", eNS_URI); //$NON-NLS-1$ //$NON-NLS-2$
		eClass("UMLShape", UMLShape.class, UMLShapeImpl::new, NotationPackage.Literals.SHAPE); //$NON-NLS-1$
		eClass("UMLConnector", UMLConnector.class, UMLConnectorImpl::new, NotationPackage.Literals.CONNECTOR, //$NON-NLS-1$
				NotationPackage.Literals.FONT_STYLE);
		eClass("UMLShapeCompartment", UMLShapeCompartment.class, UMLShapeCompartmentImpl::new, //$NON-NLS-1$
				NotationPackage.Literals.DECORATION_NODE);
		eClass("UMLDiagram", UMLDiagram.class, UMLDiagramImpl::new, NotationPackage.Literals.DIAGRAM); //$NON-NLS-1$
	}

	static class UMLShapeImpl extends ShapeImpl implements UMLShape {
		UMLShapeImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class UMLConnectorImpl extends ConnectorImpl implements UMLConnector {
		UMLConnectorImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class UMLShapeCompartmentImpl extends DecorationNodeImpl implements UMLShapeCompartment {
		UMLShapeCompartmentImpl(EClass eClass) {
			super(eClass);
		}
	}

	static class UMLDiagramImpl extends DiagramImpl implements UMLDiagram {
		UMLDiagramImpl(EClass eClass) {
			super(eClass);
		}
	}
}
