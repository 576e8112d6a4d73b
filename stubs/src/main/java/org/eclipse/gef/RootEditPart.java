// Stand-in for org.eclipse.gef.RootEditPart (GEF 3.x): the root of a viewer's edit parts; it holds the contents.
package org.eclipse.gef;

public interface RootEditPart extends EditPart {

	EditPart getContents();

	void setContents(EditPart contents);

	void deactivate();
}
