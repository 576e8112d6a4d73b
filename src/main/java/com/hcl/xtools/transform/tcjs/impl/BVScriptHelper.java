/*
 * Reads typed fields from the parsed map form of build-variant definitions and reports problems
 * through the IBuildVariants passed to the constructor. Each getter looks up one fixed key. A
 * value of the wrong type is reported as an error and then treated as null, or as false for
 * booleans, so callers carry on with a fallback instead of failing. The allowed-field sets feed
 * checkFields, which warns about unknown keys, and the *ToString methods render objects compactly
 * for those messages.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IBuildVariants;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class BVScriptHelper {
	public static final String name = "name";
	public static final String control = "control";
	public static final String script = "script";
	public static final String args = "args";
	public static final String alternatives = "alternatives";
	public static final String defaultValue = "defaultValue";
	public static final String description = "description";
	public static final String kind = "kind";
	public static final String config = "config";

	/**
	 * Allowed keys for a top-level build variant; LinkedHashSet keeps insertion order, so the
	 * warning in checkFields lists the fields in this order.
	 */
	public static final Set<String> buildVariantFields = new LinkedHashSet<>(
			Arrays.asList(name, control, script, args, alternatives, defaultValue, description));

	public static final Set<String> commonUtilsFields = new LinkedHashSet<>(Arrays.asList(name, script, description));

	/**
	 * Allowed keys inside each entry of alternatives; control is not among them, so a control
	 * inside an alternative draws a warning.
	 */
	public static final Set<String> alternativeFields = new LinkedHashSet<>(
			Arrays.asList(name, script, args, defaultValue, description));

	public static final Set<String> controlFields = new LinkedHashSet<>(Arrays.asList(kind));

	public static final Set<String> configFields = new LinkedHashSet<>(Arrays.asList(name, config, description));

	/**
	 * Accepts a bare string, taken as the name itself, or a map whose name field is read; anything
	 * else, including null, gives null so the caller picks a fallback name.
	 */
	public String getName(Object obj) {
		if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof Map) {
			return getStringValue((Map<String, Object>) obj, name);
		}
		return null;
	}

	public String getKind(Map<String, Object> object) {
		return getStringValue(object, kind);
	}

	public String getDefaultValue(Map<String, Object> object) {
		return getStringValue(object, defaultValue);
	}

	public Boolean getBooleanDefaultValue(Map<String, Object> object) {
		return getBooleanValue(object, defaultValue);
	}

	public Object[] getAlternatives(Map<String, Object> object) {
		return getArrayValue(object, alternatives);
	}

	public Map<String, Object> getControl(Map<String, Object> object) {
		return getMapValue(object, control);
	}

	public Path getScriptPath(Map<String, Object> object) {
		return getPathValue(object, script);
	}

	public Map<String, Object> getScriptArgs(Map<String, Object> object) {
		return getMapValue(object, args);
	}

	public String getDescription(Map<String, Object> object) {
		return getStringValue(object, description);
	}

	public String getConfig(Map<String, Object> object) {
		return getStringValue(object, config);
	}

	/**
	 * A missing key gives null silently; a present value of another type, such as name: 5, is
	 * reported as an error and then also treated as null.
	 */
	public String getStringValue(Map<String, Object> object, String fieldName) {
		Object value = object.get(fieldName);
		if (value == null)
			return null;
		if (value instanceof String)
			return (String) value;
		formatError("Value of type String is expected for field '%s' in %s",
				new Object[] { fieldName, mapToString(object) });
		return null;
	}

	/**
	 * Absent means false, so something is only a default when it says defaultValue: true; a
	 * non-boolean value is reported and also yields false.
	 */
	public Boolean getBooleanValue(Map<String, Object> object, String fieldName) {
		Object value = object.get(fieldName);
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean) value;
		formatError("Value of type Boolean is expected for field '%s' in %s",
				new Object[] { fieldName, mapToString(object) });
		return false;
	}

	/**
	 * Blank or whitespace-only strings count as no script and give null rather than an empty path.
	 */
	public Path getPathValue(Map<String, Object> object, String fieldName) {
		String value = getStringValue(object, fieldName);
		if ((value == null) || (value.trim().isEmpty())) {
			return null;
		}
		return Paths.get(value, new String[0]);
	}

	/**
	 * The message names both { ... } and [ ... ] because either form is accepted here as long as
	 * the value is a Map.
	 */
	public Map<String, Object> getMapValue(Map<String, Object> object, String fieldName) {
		Object value = object.get(fieldName);
		if (value == null)
			return null;
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		}
		formatError("Composite object { ... } or [ ... ] is expected for field '%s' in %s",
				new Object[] { fieldName, mapToString(object) });
		return null;
	}

	/**
	 * Returns the map's values in its iteration order and drops the keys; null when the field is
	 * missing or not a map.
	 */
	public Object[] getArrayValue(Map<String, Object> object, String fieldName) {
		Map<String, Object> mapValue = getMapValue(object, fieldName);
		if (mapValue != null) {
			return mapValue.values().toArray();
		}
		return null;
	}

	/**
	 * All three report methods forward to the IBuildVariants given to the constructor, which
	 * decides how messages are recorded.
	 */
	public void formatError(String format, Object... args) {
		this.buildVariants.formatError(format, args);
	}

	public void formatWarning(String format, Object... args) {
		this.buildVariants.formatWarning(format, args);
	}

	public void formatInfo(String format, Object... args) {
		this.buildVariants.formatInfo(format, args);
	}

	/**
	 * Short form for messages: strings are quoted, a map with a name shows only that quoted name,
	 * and other values use toString, so { name: 'x', script: 'a.js' } prints as 'x'.
	 */
	public String objectToString(Object object) {
		if (object == null)
			return "null";
		if ((object instanceof String))
			return "'" + object + "'";
		if (((object instanceof Map)) && (((Map) object).get("name") != null)) {
			return "'" + ((Map) object).get("name") + "'";
		}
		return object.toString();
	}

	public String arrayToString(Map<?, ?> objects) {
		StringJoiner arrayJoiner = new StringJoiner(", ");
		for (Object v : objects.values()) {
			arrayJoiner.add(objectToString(v));
		}
		return "[ " + arrayJoiner.toString() + " ]";
	}

	public String objectsToString(Object... objects) {
		StringJoiner sj = new StringJoiner(", ");
		for (Object obj : objects) {
			sj.add(objectToString(obj));
		}
		return sj.toString();
	}

	/**
	 * Renders a map as { key: value, ... }; an alternatives map is expanded into [ 'a', 'b' ] by
	 * name rather than printing its nested maps in full.
	 */
	public String mapToString(Map<String, Object> object) {
		StringJoiner sj = new StringJoiner(", ");
		object.forEach((k, v) -> {
			String value;
			if ((k.toString().equals("alternatives")) && ((v instanceof Map))) {
				value = arrayToString((Map) v);
			} else {
				value = objectToString(v);
			}
			sj.add(k.toString() + ": " + value);
		});
		return "{ " + sj.toString() + " }";
	}

	/**
	 * Only warns: unknown keys stay in the map and are simply never read by the getters.
	 */
	public void checkFields(Map<String, Object> object, Set<String> allowedFields) {
		object.keySet().forEach(fieldName -> {
			if (!allowedFields.contains(fieldName)) {
				formatWarning("Field '%s' is ignored for %s, the following fields are supported: %s", new Object[] {
						fieldName, mapToString(object), allowedFields.toString() });
			}
		});
	}

	final IBuildVariants buildVariants;

	public BVScriptHelper(IBuildVariants buildVariants) {
		this.buildVariants = buildVariants;
	}
}
