/*
 * isNotEmpty is false for a null array or a zero-length one.
 */
package ru.vellanix.core.util;

public final class ArraysCompat {

    public static <T> boolean isNotEmpty(T[] array) {
        return array != null && array.length > 0;
    }
}
