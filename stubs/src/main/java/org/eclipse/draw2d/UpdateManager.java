// Stand-in for org.eclipse.draw2d.UpdateManager (GEF draw2d 3.x): validates (lays out) the figures it manages.
package org.eclipse.draw2d;

public abstract class UpdateManager {

	public abstract void performUpdate();
}
