// Stand-in for org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint (GMF diagram core): names the
// preference store of a diagram kind; the diagrams here use the defaults, held in memory.
package org.eclipse.gmf.runtime.diagram.core.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class PreferencesHint {

	public static final PreferencesHint USE_DEFAULTS = new PreferencesHint();

	private final IPreferenceStore preferenceStore = new PreferenceStore();

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
}
