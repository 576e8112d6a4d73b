/*
 * Builds one build variant from its parsed definition map. The constructor validates the fields,
 * collects a named script entry for the variant and for each alternative, settles the default
 * value, and only then picks the control, because the default control depends on how many entries
 * were collected. Problems are reported through BVScriptHelper and replaced by fallbacks rather
 * than thrown; the public getters only read the resulting state.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IBuildVariant;
import com.hcl.xtools.transform.tcjs.api.IBuildVariants;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BuildVariant implements IBuildVariant {
	final String bvName;
	final IBuildVariant.BuildVariantControl bvControl;
	final IBuildVariants buildVariants;
	final BVScriptHelper helper;
	String dValue = null;
	/**
	 * Script entries keyed by variant or alternative name in definition order; a later entry with
	 * the same name replaces the earlier one's value.
	 */
	Map<String, IBuildVariant.BuildVariantScript> scripts = new LinkedHashMap();

	BuildVariant(IBuildVariants buildVariants, Map<String, Object> object) {
		this.buildVariants = buildVariants;
		this.helper = new BVScriptHelper(buildVariants);
		String variantName = this.helper.getName(object);
		if (variantName == null) {
			this.helper.formatError("Build variant name { name: 'VariantName' } must be specified for %s",
					new Object[] { this.helper.mapToString(object) });
			this.bvName = "NO_NAME";
		} else {
			this.bvName = variantName;
		}
		this.helper.checkFields(object, BVScriptHelper.buildVariantFields);
		Object[] alts = this.helper.getAlternatives(object);
		// With alternatives, the variant's own entry is added only when it names a script; without
		// them it is always added, even with no script, so the variant then has exactly one entry
		// under its own name.
		addScript(this.bvName, getScript(object, alts == null));
		String altDefault = null;
		if (alts != null) {
			for (Object altObject : alts) {
				if ((altObject instanceof Map)) {
					Map<String, Object> alt = (Map) altObject;
					this.helper.checkFields(alt, BVScriptHelper.alternativeFields);
					String altName = addScript(this.helper.getName(alt), getScript(alt, true));
					// The first alternative flagged defaultValue: true is remembered as a fallback
					// default; later flags are ignored.
					if ((altDefault == null) && (this.helper.getBooleanDefaultValue(alt))) {
						altDefault = altName;
					}
				} else if (altObject == null) {
					this.helper.formatError("Alternative is NULL for '%s' : alternatives: %s", new Object[] { this.bvName,
							this.helper.arrayToString(this.helper.getMapValue(object, "alternatives")) });
				} else {
					this.helper.formatError("Alternative '%s' must be a build variant object, found in %s",
							new Object[] { altObject.toString(), this.helper.mapToString(object) });
				}
			}
		}
		// With alternatives, defaultValue is a string naming an entry: an explicit name wins over
		// a flagged alternative, and an unknown name is reported but still kept as the default.
		if (alts != null) {
			this.dValue = this.helper.getDefaultValue(object);
			if (this.dValue != null) {
				if (!this.scripts.containsKey(this.dValue)) {
					this.helper.formatError("Default value '%s' is not defined among alternatives in %s",
							this.dValue, this.helper.mapToString(object));
				}
			} else if (altDefault != null) {
				this.dValue = altDefault;
			} else {
				this.helper.formatError("Default alternative must be specified for %s",
						this.helper.mapToString(object));
				this.helper.formatInfo(
						"You can define an alternative without a script and use it as default, for example, { name: 'No target', description: 'Target settings are not applied' }",
						new Object[0]);
			}
		} else if (this.helper.getBooleanDefaultValue(object)) {
			// Without alternatives, defaultValue is a boolean, and true makes the variant's own
			// name the default; otherwise the default stays null.
			this.dValue = this.bvName;
		}
		// Runs after scripts is filled because getDefaultControl counts its entries.
		Map<String, Object> controlObject = this.helper.getControl(object);
		if (controlObject == null) {
			this.bvControl = new IBuildVariant.BuildVariantControl(getDefaultControl());
		} else {
			this.helper.checkFields(controlObject, BVScriptHelper.controlFields);

			String controlKind = this.helper.getKind(controlObject);
			if (controlKind == null) {
				this.helper.formatError("Control kind { kind: 'controlKind' } must be specified for %s",
						new Object[] { this.helper.mapToString(controlObject) });
				controlKind = getDefaultControl();
			} else {
				// Kinds are lower-cased, so 'DropDown' becomes 'dropdown', the same form
				// getDefaultControl returns.
				controlKind = controlKind.toLowerCase();
			}
			this.bvControl = new IBuildVariant.BuildVariantControl(controlKind);
		}
	}

	protected String getDefaultControl() {
		// More than one entry, such as two alternatives, gives a dropdown; a single entry gives a
		// checkbox.
		if (this.scripts.size() > 1) {
			return "dropdown";
		}
		return "checkbox";
	}

	/**
	 * Returns null only for a null map or, when null scripts are not allowed, for a definition
	 * without a script; args without a script only draw a warning.
	 */
	protected IBuildVariant.BuildVariantScript getScript(Map<String, Object> object, boolean allowNullScripts) {
		if (object == null) {
			return null;
		}
		Path script = this.helper.getScriptPath(object);
		Map<String, Object> args = this.helper.getScriptArgs(object);
		if ((args != null) && (script == null)) {
			this.helper.formatWarning("Found script arguments, but the script itself is not specified for %s",
					new Object[] { this.helper.mapToString(object) });
		}
		if ((script == null) && (!allowNullScripts)) {
			return null;
		}
		return new IBuildVariant.BuildVariantScript(script, args, this.helper.getDescription(object));
	}

	protected String addScript(String name, IBuildVariant.BuildVariantScript bvScript) {
		if (bvScript == null) {
			return null;
		}
		// Unnamed entries fall back to the script file name without .js, so tools/setup.js becomes
		// setup, or to a fixed placeholder when there is no script either.
		if (name == null) {
			if (bvScript.script != null) {
				name = bvScript.script.getFileName().toString();
			} else {
				name = "NO_NAME_and_NO_SCRIPT";
			}
			if (name.endsWith(".js")) {
				name = name.substring(0, name.length() - 3);
			}
		}
		this.scripts.put(name, bvScript);
		return name;
	}

	public String getName() {
		return this.bvName;
	}

	public IBuildVariant.BuildVariantScript getScript(String value) {
		return (IBuildVariant.BuildVariantScript) this.scripts.get(value);
	}

	public IBuildVariant.BuildVariantControl getControl() {
		return this.bvControl;
	}

	public Map<String, IBuildVariant.BuildVariantScript> getAllScripts() {
		// Callers get a read-only view of the live map.
		return Collections.unmodifiableMap(this.scripts);
	}

	public String getDefaultValue() {
		return this.dValue;
	}
}
