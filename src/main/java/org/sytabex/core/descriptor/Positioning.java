/*
 * Four positioning kinds, each carrying a numeric code, a display label and a description. A
 * static block fills two maps once when the class initializes, so entities can be looked up by
 * code or by label regardless of case. Lookups return null for an unknown code or label, and a
 * null label throws NullPointerException from toLowerCase.
 */
package org.sytabex.core.descriptor;

import java.util.HashMap;

/**
 * Enumeration for Positioning information.
 *
 */
public enum Positioning {

    UNDEFINED(0, "Undefined", "The positioning for the entity is undefined."),
    FIXED(1, "Fixed", "Entity has a fixed position/location."),
    MOBILE(2, "Mobile", "Entity is mobile and it's position/location is variable."),
    VIRTUAL(3, "Virtual", "Entity has no physical position/location.");

    /**
     * Keyed by code; the four codes are distinct, so no entry overwrites another.
     */
    private static final HashMap<Integer, Positioning> codeToPositioningMap = new HashMap<Integer, Positioning>();
    /**
     * Keyed by lowercased label, e.g. "Mobile" is stored as "mobile".
     */
    private static final HashMap<String, Positioning> labelToPositioningMap = new HashMap<String, Positioning>();

    // Enum constants are created before static fields, so the lookup maps are filled here.
    static {
        for (Positioning positioning : values()) {
            put(positioning.code, positioning);
            put(positioning.label, positioning);
        }
    }

    private int    code;
    private String label;
    private String description;

    Positioning(int code, String label, String description) {
        this.code = code;
        this.label = label;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    private static void put(int code, Positioning positioning) {
        codeToPositioningMap.put(code, positioning);
    }

    private static void put(String label, Positioning positioning) {
        labelToPositioningMap.put(label.toLowerCase(), positioning);
    }

    public static Positioning getPositioning(int code) {
        return codeToPositioningMap.get(code);
    }

    public static Positioning getPositioning(String label) {
        // The same lowercasing as when storing, so "FIXED", "Fixed" and "fixed" all find FIXED.
        return labelToPositioningMap.get(label.toLowerCase());
    }
}
