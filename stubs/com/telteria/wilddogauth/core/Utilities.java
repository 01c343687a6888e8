// Stands in for the sign-in service: argument checks.
package com.telteria.wilddogauth.core;

public class Utilities {
    /** NullPointerException when null, IllegalArgumentException when empty. */
    public static void emptyStringWithReason(String value, String reason) {
        if (value == null) {
            throw new NullPointerException(reason);
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException(reason);
        }
    }

    public static void validationStringEmpty(String value) {
        emptyStringWithReason(value, "The string can't be empty");
    }

    public static void nullPointerException(Object value, String reason) {
        if (value == null) {
            throw new NullPointerException(reason);
        }
    }

    public static void validationObjectRefrence(Object value) {
        nullPointerException(value, "The object can't be null");
    }
}
