// Stand-in for org.eclipse.gmf.runtime.notation.DecorationNode (GMF notation model).
package org.eclipse.gmf.runtime.notation;

public interface DecorationNode extends BasicDecorationNode {
}
