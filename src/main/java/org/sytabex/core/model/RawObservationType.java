/*
 * Defines a fixed set of observation kinds, each tied to a numeric code, a short label and a
 * longer description, and builds a map at class load so a raw code can be turned back into its
 * kind. The constants form four groups (observation, status, session start, session end), and
 * within each group the highest code marks the abnormal case.
 */
package org.sytabex.core.model;

import java.util.HashMap;

/**
 * Observation Types:
 * Value	    Description
 * 1		    Normal Observation
 * 2		    Unusual Observation
 * 3		    Exceptional Observation
 * 9		    Abnormal Observation
 * 10		    Normal Status
 * 11		    Unusual Status
 * 12		    Exceptional Status
 * 19		    Abnormal Status
 * 80-89	    Session-Start
 * 90-99	    Session-End
 *
 */
public enum RawObservationType {
    NORMAL(1, "Normal", "Normal Observation"),
    UNUSUAL(2, "Unusual", "Unusual Observation"),
    EXCEPTIONAL(3, "Exceptional", "Exceptional Observation"),
    ABNORMAL(9, "Abnormal", "Abnormal Observation"),

    STATUS_NORMAL(10, "Status-Normal", "Normal Status"),
    STATUS_UNUSUAL(11, "Status-Unusual", "Unusual Status"),
    STATUS_EXCEPTIONAL(12, "Status-Exceptional" ,"Exceptional Status"),
    STATUS_ABNORMAL(19, "Status-Abnormal", "Abnormal Status"),

    SESSION_START_NORMAL(80, "SessionStart-Normal", "Normal Session-Start"),
    SESSION_START_UNUSUAL(81, "SessionStart-Unusual", "Unusual Session-Start"),
    SESSION_START_EXCEPTIONAL(82, "SessionStart-Exceptional" ,"Exceptional Session-Start"),
    SESSION_START_ABNORMAL(89, "SessionStart-Abnormal", "Abnormal Session-Start"),

    SESSION_END_NORMAL(90, "SessionEnd-Normal", "Normal Session-End"),
    SESSION_END_UNUSUAL(91, "SessionEnd-Unusual", "Unusual Session-End"),
    SESSION_END_EXCEPTIONAL(92, "SessionEnd-Exceptional", "Exceptional Session-End"),
    SESSION_END_ABNORMAL(99, "SessionEnd-Abnormal", "Abnormal Session-End");


    /**
     * Filled once in the static block, keyed by code; the shown codes are all distinct, so no
     * constant overwrites another.
     */
    private static final HashMap<Integer, RawObservationType> codeToObservationTypeMapping = new HashMap<>();

    static {
        // An enum's static block runs after all constants are constructed, so values() already
        // returns every constant here, in declaration order.
        for (final RawObservationType observationType : values()) {
            codeToObservationTypeMapping.put(observationType.getCode(), observationType);
        }
    }

    /**
     * Returns the type for the given code, or null if the code is unknown.
     */
    public static RawObservationType getObservationType(final int code) {
        // For example, 82 gives SESSION_START_EXCEPTIONAL, while 85 gives null even though it lies
        // in the 80-89 session-start range.
        return codeToObservationTypeMapping.get(code);
    }


    /**
     * Assigned only in the constructor and never changed afterwards.
     */
    private int code;
    private String label;
    private String description;

    RawObservationType(final int code, String label, String description) {
        this.code = code;
        this.label = label;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    /**
     * The label is the compact hyphenated form, such as "SessionEnd-Normal"; the description is
     * the readable phrase.
     */
    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
