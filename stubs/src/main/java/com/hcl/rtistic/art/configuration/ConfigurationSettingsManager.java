// Stand-in for the Art language of HCL RTist (com.hcl.rtistic.art.configuration), which is not available: keeps the
// editor settings per scope. Nothing here reads them back, so they are not kept.

package com.hcl.rtistic.art.configuration;

public class ConfigurationSettingsManager {

	/**
	 * Saves the settings for a scope (null: the default scope).
	 */
	public static void setSavedSettings(Object scope, CommonEditorSettings settings) {
	}
}
