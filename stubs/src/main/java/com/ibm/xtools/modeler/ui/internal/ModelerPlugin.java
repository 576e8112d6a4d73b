// Stand-in for com.ibm.xtools.modeler.ui.internal.ModelerPlugin (IBM RSA modeler UI plug-in): its preference
// store, in memory, with the modeler's default of warning about broken references.
package com.ibm.xtools.modeler.ui.internal;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class ModelerPlugin {

	private static final ModelerPlugin INSTANCE = new ModelerPlugin();

	private final IPreferenceStore preferenceStore = new PreferenceStore();

	private ModelerPlugin() {
		preferenceStore.setDefault("warn_broken_references", true); //$NON-NLS-1$
	}

	public static ModelerPlugin getInstance() {
		return INSTANCE;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
}
