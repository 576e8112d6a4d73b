package com.hcl.rtist.license.lib;

import java.util.Arrays;

/**
 * Enum to specify the Time unit
 */
public enum ETimeUnit {
    UNKNOWN("Unknown"),
    DAY("Day"),
    HOUR("Hour"),
    MINUTE("Minute"),
    SECOND("Second");

    private final String name;

    /**
     * The display name is kept separate from the constant name, for example DAY shows "Day".
     */
    ETimeUnit(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Returns an array of corresponding Strings to this enum
     *
     * @return The array of enum strings
     */
    public static String[] getStrings() {
        return Arrays.stream(ETimeUnit.values())
                .map(ETimeUnit::toString)
                .toArray(String[]::new);
    }

    /**
     * Returns the enum with specified String value, or default value if not found
     *
     * @param value        The enum string representation
     * @param defaultValue The default value
     * @return The enum value or {@code defaultValue}
     */
    public static ETimeUnit valueOf(String value, ETimeUnit defaultValue) {
        // Matches the constant name such as "DAY", not the display text "Day". A null value throws
        // NullPointerException, which is not caught here.
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
