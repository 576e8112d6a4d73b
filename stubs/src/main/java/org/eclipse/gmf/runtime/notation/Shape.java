// Stand-in for org.eclipse.gmf.runtime.notation.Shape (GMF notation model): a node that carries its own styles.
package org.eclipse.gmf.runtime.notation;

public interface Shape extends Node, FontStyle {
}
