package com.hcl.art.integration.core.exporter;

import com.hcl.rtistic.art.configuration.CommonEditorSettings;
import com.hcl.rtistic.art.configuration.ConfigurationSettingsManager;

public class Uml2ArtExporterConfigs {

	/**
	 * Returns the tab size.
	 * 
	 * @return Tab size used by ART Code Editor and CPPGen
	 */
	public static int getTabSize() {
		// Fixed; both the saved editor settings and getIndent derive from this value.
		return 4;
	}

	/**
	 * Applies default common editor settings.
	 */
	static void applyCommonEditorSettings() {
		CommonEditorSettings editorSettings = new CommonEditorSettings();
		editorSettings.tabSize = getTabSize();
		ConfigurationSettingsManager.setSavedSettings(null, editorSettings);
	}

	/**
	 * Returns a string with the leading spaces using the tab size.
	 * 
	 * @return String with the leading spaces using the tab size
	 */
	@SuppressWarnings("boxing")
	public static String getIndent() {
		// With a tab size of 4 this is four spaces.
		return " ".repeat(getTabSize());
	}
}
