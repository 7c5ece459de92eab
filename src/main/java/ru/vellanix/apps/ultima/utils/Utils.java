/*
 * hasFlag is true when all bits of flag are set; flag 0 gives true.
 */
package ru.vellanix.apps.ultima.utils;

public final class Utils {

    public static boolean hasFlag(long flags, int flag) {
        return (flags & flag) == flag;
    }
}
