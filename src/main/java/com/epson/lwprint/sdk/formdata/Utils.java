package com.epson.lwprint.sdk.formdata;

/**
 * Helpers for reading form data.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return the constant of enumType named name, or null for a null or unknown name
     */
    public static <E extends Enum<E>> E getEnumValue(Class<E> enumType, String name) {
        if (name == null) {
            return null;
        }
        try {
            // The match is case-sensitive: "medium" does not match Medium and gives null.
            return Enum.valueOf(enumType, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
