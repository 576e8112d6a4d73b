// Stand-in for org.eclipse.gef.EditPart (GEF 3.x; only a 2007 build is served): the controller of a model
// element in a graphical viewer.
package org.eclipse.gef;

public interface EditPart {
}
