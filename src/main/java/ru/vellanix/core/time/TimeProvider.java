/*
 * Epoch-millisecond clock; tests pass the song model a fixed lambda.
 */
package ru.vellanix.core.time;

public interface TimeProvider {

    long currentTimeMillis();
}
