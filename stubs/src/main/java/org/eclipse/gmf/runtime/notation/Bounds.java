// Stand-in for org.eclipse.gmf.runtime.notation.Bounds (GMF notation model).
package org.eclipse.gmf.runtime.notation;

public interface Bounds extends Location, Size {
}
