// Stand-in for org.eclipse.gmf.runtime.notation.BasicDecorationNode (GMF notation model): a node that decorates its parent (a label, a compartment).
package org.eclipse.gmf.runtime.notation;

public interface BasicDecorationNode extends Node {
}
