/*
 * Keeps a cached, de-duplicated list of the most recently played items of a radio playlist,
 * fetched through the toolkit client, and publishes it to subscribers. A call to updateLastItems
 * holds a one-permit semaphore while it fetches new items, merges them in front of the cache,
 * stores the result and emits it on the relay that lastItems exposes. The fetch is the full
 * playlist when the cache is empty, and otherwise pages of items newer than the cached head.
 * currentItem queries a single item directly and neither reads nor writes the cache.
 */
package ru.vellanix.apps.ultima.providers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jakewharton.rxrelay2.BehaviorRelay;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import ru.vellanix.apps.ultima.api.RadioToolkitClient;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.core.util.ArraysCompat;
import ru.vellanix.core.util.Assertions;

public final class UltimaRadioPlaylistProvider implements RadioPlaylistProvider {

    /**
     * Passed as the application id on every playlist request.
     */
    private static final String APPNAME = "YOUR_RADIOTOOLKIT_APP_ID";
    private static final int ITEMS_PER_PAGE = 20;
    private static final int MAX_ITEMS = 100;

    private final List<RadioPlaylistItem> mItems = new ArrayList<>();
    private final BehaviorRelay<List<RadioPlaylistItem>> mLastItemsRelay = BehaviorRelay.create();
    private final Semaphore mLock = new Semaphore(1);
    private final RadioToolkitClient mRadioToolkitClient;

    public UltimaRadioPlaylistProvider(@NonNull RadioToolkitClient radioToolkitClient) {
        Assertions.throwIfNull(radioToolkitClient);
        mRadioToolkitClient = radioToolkitClient;
    }

    @NonNull
    @Override
    public Maybe<RadioPlaylistItem> currentItem() {
        // Asks for one item with no offset; the filter turns an empty array into an empty Maybe,
        // so items[0] is never read from an empty array.
        return mRadioToolkitClient.playlist(APPNAME, null, 1)
                .filter(ArraysCompat::isNotEmpty)
                .map(items -> items[0]);
    }

    @NonNull
    @Override
    public Flowable<List<RadioPlaylistItem>> lastItems() {
        return mLastItemsRelay.toFlowable(BackpressureStrategy.LATEST);
    }

    @NonNull
    @Override
    public Completable updateLastItems() {
        // New items come before cached ones, and distinct keeps the first item per played song id,
        // so fresh copies win over cached ones; take then caps the merged list at 100. The permit
        // is acquired on subscription and released on success, error or dispose, so a failed fetch
        // does not block later refreshes.
        return Completable.fromAction(mLock::acquire)
                .andThen(newItems())
                .concatWith(Observable.fromIterable(mItems))
                .distinct(RadioPlaylistItem::getPlayedSongId)
                .take(MAX_ITEMS)
                .toList()
                .doOnSuccess(this::addToCache)
                .doFinally(mLock::release)
                .doOnSuccess(mLastItemsRelay::accept)
                .toCompletable();
    }

    @NonNull
    private Observable<RadioPlaylistItem> initialItems() {
        return mRadioToolkitClient.playlist(APPNAME, null, null)
                .flatMapObservable(Observable::fromArray);
    }

    @NonNull
    private Observable<RadioPlaylistItem> newItems() {
        // Deferred so the cache is read at subscription time, after the lock is held, and not when
        // the chain is built.
        return Observable.defer(() -> mItems.isEmpty()
                ? initialItems()
                : itemsNewerThan(mItems.get(0)));
    }

    @NonNull
    private Observable<RadioPlaylistItem> itemsNewerThan(@NonNull RadioPlaylistItem newestItem) {
        Assertions.throwIfNull(newestItem);
        final long playedSongId = newestItem.getPlayedSongId();
        final long timestamp = timestampToTime(newestItem.getTimestamp());

        // Fetches up to six pages of 20 in sequence (offsets 0, 20, ..., 100). concatMap requests
        // a page only after the previous one is consumed. takeWhile stops at the first item that
        // matches the cached head's id or is older than it, and disposes upstream so later pages
        // are not requested. For example, if the cached head sits at position 25, only pages 0 and
        // 1 are fetched and items 0 to 24 pass.
        return Observable.range(0, 6)
            .concatMap(index -> mRadioToolkitClient.playlist(APPNAME, index * ITEMS_PER_PAGE, ITEMS_PER_PAGE)
                    .toObservable())
            .flatMap(Observable::fromArray)
            .takeWhile(item -> item.getPlayedSongId() != playedSongId && timestamp <= timestampToTime(item.getTimestamp()))
            .distinct(RadioPlaylistItem::getPlayedSongId)
            .take(MAX_ITEMS);
    }

    private void addToCache(@NonNull List<RadioPlaylistItem> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    /**
     * A missing date counts as 0. If the cached head has no date, every item passes the time test,
     * and only the id match stops the paging.
     */
    private static long timestampToTime(@Nullable Date date) {
        return date == null ? 0 : date.getTime();
    }
}
