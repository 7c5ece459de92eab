/*
 * Wraps a playlist item for the song model: its id, its start time in epoch millis, and
 * media-session metadata with id, title and artist.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.support.v4.media.MediaMetadataCompat;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

final class Song {

    /**
     * Saved whole through Gson, so the stored JSON nests the item under this field name; renaming
     * the field breaks reading songs already saved.
     */
    private final RadioPlaylistItem item;

    Song(RadioPlaylistItem item) {
        this.item = item;
    }

    long getPlayedSongId() {
        return item.getPlayedSongId();
    }

    // When it went on air; 0 if unknown.
    long getStartTime() {
        return item.getTimestamp() == null ? 0 : item.getTimestamp().getTime();
    }

    MediaMetadataCompat.Builder toMediaMetadataBuilder() {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(item.getPlayedSongId()))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getArtist());
    }
}
