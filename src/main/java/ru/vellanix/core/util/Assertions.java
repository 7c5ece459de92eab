/*
 * throwIfNull throws a NullPointerException without a message for null, and otherwise does
 * nothing.
 */
package ru.vellanix.core.util;

public final class Assertions {

    public static void throwIfNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
