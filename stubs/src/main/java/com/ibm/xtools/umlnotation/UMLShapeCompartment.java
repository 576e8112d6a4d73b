// Stand-in for com.ibm.xtools.umlnotation.UMLShapeCompartment (IBM RSA UML notation model): the compartment
// of a shape that holds nested shapes (the parts of a capsule, the vertices of a region).
package com.ibm.xtools.umlnotation;

import org.eclipse.gmf.runtime.notation.DecorationNode;

public interface UMLShapeCompartment extends DecorationNode {
}
