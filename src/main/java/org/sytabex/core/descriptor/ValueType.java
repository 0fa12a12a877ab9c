/*
 * Nine value types, each with a numeric code, a label and a description, with lookups by code or
 * by case-insensitive label. The static block fills both maps at class initialization, after every
 * constant exists. A lookup returns null for an unknown code or label, and a null label throws
 * NullPointerException.
 */
package org.sytabex.core.descriptor;

import java.util.HashMap;

/**
 * Enumeration for ValueType.
 *
 */
public enum ValueType {
    UNDEFINED(0, "Undefined", "The value-type is undefined."),
    BOOLEAN(1, "boolean", "The value-type is boolean."),
    BYTE(2, "byte", "The value-type is byte."),
    SHORT(3, "short", "The value-type is short."),
    INT(4, "int", "The value-type is int."),
    LONG(5, "long", "The value-type is long."),
    FLOAT(6, "float", "The value-type is float."),
    DOUBLE(7, "double", "The value-type is double."),
    /**
     * The trailing comma before the semicolon is accepted by Java.
     */
    STRING(8, "string", "The value-type is string."),;

    /**
     * Keyed by code and by lowercased label.
     */
    private static final HashMap<Integer, ValueType> codeToValueTypeMap = new HashMap<Integer, ValueType>();
    private static final HashMap<String, ValueType> labelToValueTypeMap = new HashMap<String, ValueType>();

    // Shared lookup maps, filled once all constants exist.
    static {
        for (ValueType valueType : values()) {
            codeToValueTypeMap.put(valueType.code, valueType);
            labelToValueTypeMap.put(valueType.label.toLowerCase(), valueType);
        }
    }

    private int code;
    private String label;
    private String description;

    ValueType(int code, String label, String description) {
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

    /**
     * Codes run from 0 to 8; any other code, such as 9, gives null.
     */
    public static ValueType getValueType(int code) {
        return codeToValueTypeMap.get(code);
    }

    public static ValueType getValueType(String label) {
        // Lowercased just as stored, so "INT", "Int" and "int" all give INT.
        return labelToValueTypeMap.get(label.toLowerCase());
    }
}
