/*
 * Identifies reader families from a hardware type string: each constant holds a display name and
 * upper-cased substrings, and matchesHardwareType reports whether the upper-cased input contains
 * any of them.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import java.util.Locale;

public enum DeviceType {
    G4x("G4x/G5x"),
    G2x("G2x/G3x"),
    RP100x("RP100x/RP150x", "RP10", "RP15"),
    RP170c("RP170c", "RP170C"),
    RP350x("RP3xx", "RP35"),
    RP750x("RP7xx", "RP75");

    private String displayName;
    private String[] matchingStrings;

    DeviceType(String displayName, String... hardwareMatchingStrings) {
        this.displayName = displayName;
        matchingStrings = new String[hardwareMatchingStrings.length];
        for (int i = hardwareMatchingStrings.length -1; i >= 0; i--) {
            // Locale.US keeps the case mapping the same whatever the default locale is.
            matchingStrings[i] = hardwareMatchingStrings[i].toUpperCase(Locale.US);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean matchesHardwareType(String hardwareType) {
        if (hardwareType != null) {
            hardwareType = hardwareType.toUpperCase(Locale.US);
            for (String matchingString : matchingStrings) {
                // Substring test, so "rp350x-1" matches RP350x through "RP35"; G4x and G2x have no
                // strings and never match.
                if (hardwareType.contains(matchingString)) {
                    return true;
                }
            }
        }
        return false;
    }
}
