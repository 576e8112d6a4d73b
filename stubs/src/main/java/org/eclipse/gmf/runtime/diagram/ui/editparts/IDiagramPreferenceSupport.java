// Stand-in for org.eclipse.gmf.runtime.diagram.ui.editparts.IDiagramPreferenceSupport (GMF diagram UI).
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;

public interface IDiagramPreferenceSupport {

	PreferencesHint getPreferencesHint();
}
