// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art.configuration), which is not available: keeps the
// editor settings per scope.

package com.hcl.rtistic.art.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationSettingsManager {

	private static final Map<Object, CommonEditorSettings> savedSettings = new HashMap<>();

	/**
	 * Saves the settings for a scope (null: the default scope).
	 */
	public static synchronized void setSavedSettings(Object scope, CommonEditorSettings settings) {
		savedSettings.put(scope, settings);
	}
}
