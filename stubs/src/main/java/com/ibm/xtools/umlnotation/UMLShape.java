// Stand-in for com.ibm.xtools.umlnotation.UMLShape (IBM RSA UML notation model): a shape showing a UML element.
package com.ibm.xtools.umlnotation;

import org.eclipse.gmf.runtime.notation.Shape;

public interface UMLShape extends Shape {
}
