// Stand-in for com.ibm.xtools.umlnotation.UMLConnector (IBM RSA UML notation model): a line showing a UML
// element (a connector, a transition) or a relationship.
package com.ibm.xtools.umlnotation;

import org.eclipse.gmf.runtime.notation.Connector;
import org.eclipse.gmf.runtime.notation.FontStyle;

public interface UMLConnector extends Connector, FontStyle {
}
