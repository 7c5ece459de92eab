/*
 * Stores one song as Gson JSON under a single SharedPreferences key, so the model can show it
 * again at start.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.content.SharedPreferences;
import com.google.gson.Gson;

final class LiveBroadcastSongRepository {

    private static final String KEY_SONG = "live_broadcast_song";

    private final SharedPreferences mSharedPreferences;
    private final Gson mGson;

    LiveBroadcastSongRepository(SharedPreferences sharedPreferences, Gson gson) {
        mSharedPreferences = sharedPreferences;
        mGson = gson;
    }

    Song load() {
        // When nothing is stored, getString gives null, and Gson's fromJson returns null for a
        // null string.
        return mGson.fromJson(mSharedPreferences.getString(KEY_SONG, null), Song.class);
    }

    void save(Song song) {
        mSharedPreferences.edit().putString(KEY_SONG, mGson.toJson(song)).apply();
    }
}
