/*
 * start hands on the saved song if it went on air at most ten minutes ago, then merges a timer
 * with forced ticks. Each tick runs update on an io worker, which fetches the current item and
 * hands it on when its id has changed. stop ends the ticks and needs start to have run first.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.support.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.core.time.TimeProvider;

// Asks for the song on air at start, periodically and when forced; hands on each change.
final class LiveBroadcastSongModel {

    private static final long UPDATE_PERIOD_SECONDS = 10;
    // A saved song that went on air longer ago than this no longer plays.
    private static final long MAX_SONG_DURATION = TimeUnit.MINUTES.toMillis(10);

    interface Listener {
        void onTrackChanged(@Nullable Song song);
    }

    private final RadioPlaylistProvider mRadioPlaylistProvider;
    private final TimeProvider mTimeProvider;
    private final LiveBroadcastSongRepository mRepository;
    private final Listener mListener;
    private final PublishSubject<Long> mForcedUpdates = PublishSubject.create();
    private Disposable mUpdates;
    /**
     * False until the first hand-on, so the first fetched result is passed on even when it is
     * empty.
     */
    private boolean mHandedOn;
    private Long mSongId;

    LiveBroadcastSongModel(RadioPlaylistProvider radioPlaylistProvider, TimeProvider timeProvider,
                           LiveBroadcastSongRepository repository, Listener listener) {
        mRadioPlaylistProvider = radioPlaylistProvider;
        mTimeProvider = timeProvider;
        mRepository = repository;
        mListener = listener;
    }

    void start() {
        final Song saved = mRepository.load();
        // Example: a saved song on air at 10:01 with the clock at 10:30 gives 29 minutes, which is
        // over 10, so it is skipped; a missing timestamp counts as start 0 and is skipped too.
        if (saved != null && mTimeProvider.currentTimeMillis() - saved.getStartTime() <= MAX_SONG_DURATION) {
            handOn(saved);
        }
        // One update at a time, on one worker off the main thread.
        mUpdates = Observable.interval(0, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS)
                .mergeWith(mForcedUpdates)
                .observeOn(Schedulers.io())
                .subscribe(tick -> update());
    }

    void forceUpdate() {
        mForcedUpdates.onNext(0L);
    }

    void stop() {
        mUpdates.dispose();
    }

    private void update() {
        final Song song;
        try {
            // blockingGet rethrows an error as a RuntimeException; catching it keeps the
            // subscription alive, since it has no error handler.
            song = mRadioPlaylistProvider.currentItem().map(Song::new).blockingGet(); // null when empty
        } catch (RuntimeException e) {
            SafeLog.log(e);
            return;
        }
        // Example: after 2, fetching 2 does nothing; an empty fetch compares null with 2 and hands
        // on null; a second empty fetch is skipped.
        if (!mHandedOn || !Objects.equals(mSongId, song == null ? null : song.getPlayedSongId())) {
            if (song != null) {
                mRepository.save(song);
            }
            handOn(song);
        }
    }

    private void handOn(@Nullable Song song) {
        mHandedOn = true;
        mSongId = song == null ? null : song.getPlayedSongId();
        mListener.onTrackChanged(song);
    }
}
