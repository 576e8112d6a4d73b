// Stand-in for org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramRootEditPart (GMF diagram UI): the root edit
// part of a diagram viewer.
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;

public class DiagramRootEditPart implements RootEditPart, IDiagramPreferenceSupport {

	private final PreferencesHint preferencesHint;
	private EditPart contents;

	public DiagramRootEditPart(PreferencesHint preferencesHint) {
		this.preferencesHint = preferencesHint;
	}

	@Override
	public EditPart getContents() {
		return contents;
	}

	@Override
	public void setContents(EditPart contents) {
		this.contents = contents;
	}

	@Override
	public void deactivate() {
		// the offscreen edit parts register no listeners that would have to be removed
	}

	@Override
	public PreferencesHint getPreferencesHint() {
		return preferencesHint;
	}
}
