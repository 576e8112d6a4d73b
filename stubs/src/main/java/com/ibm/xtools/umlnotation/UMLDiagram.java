// Stand-in for com.ibm.xtools.umlnotation.UMLDiagram (IBM RSA UML notation model): its type is the literal of
// a UMLDiagramKind.
package com.ibm.xtools.umlnotation;

import org.eclipse.gmf.runtime.notation.Diagram;

public interface UMLDiagram extends Diagram {
}
