/*
 * Playlist entry filled by Gson from JSON and read through getters only.
 */
package ru.vellanix.apps.ultima.model.entity.radiotoolkit;

import java.util.Date;

public final class RadioPlaylistItem {

    private long playedSongId;
    /**
     * Null when the JSON has no timestamp; Song reports that as start time 0.
     */
    private Date timestamp;
    private String artist;
    private String title;

    public long getPlayedSongId() {
        return playedSongId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }
}
