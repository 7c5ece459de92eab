/*
 * Playlist access in Rx form: the song on air as a Maybe, the recent list as a stream of whole
 * lists, and a Completable that refreshes that list.
 */
package ru.vellanix.apps.ultima.providers;

import android.support.annotation.NonNull;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.List;

import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

public interface RadioPlaylistProvider {

    @NonNull
    Maybe<RadioPlaylistItem> currentItem();

    @NonNull
    Flowable<List<RadioPlaylistItem>> lastItems();

    @NonNull
    Completable updateLastItems();
}
