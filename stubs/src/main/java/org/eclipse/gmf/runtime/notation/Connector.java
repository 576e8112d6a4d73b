// Stand-in for org.eclipse.gmf.runtime.notation.Connector (GMF notation model): an edge that carries its own routing style.
package org.eclipse.gmf.runtime.notation;

public interface Connector extends Edge, RoutingStyle {
}
