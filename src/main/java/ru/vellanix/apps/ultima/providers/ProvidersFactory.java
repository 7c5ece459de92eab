/*
 * Hands out the playlist provider and the clock the app shares.
 */
package ru.vellanix.apps.ultima.providers;

import ru.vellanix.core.time.TimeProvider;

public interface ProvidersFactory {

    RadioPlaylistProvider getRadioPlaylistProvider();

    TimeProvider getTimeProvider();
}
