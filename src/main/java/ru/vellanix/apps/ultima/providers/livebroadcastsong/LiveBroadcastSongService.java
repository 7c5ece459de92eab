/*
 * A bound service that runs a LiveBroadcastSongModel and relays song changes to other components
 * over Messenger IPC. Clients register and unregister by sending messages whose replyTo is their
 * own Messenger. The model's track-change callback is turned into a handler message, so the client
 * list and the last metadata are only read and written inside ServiceHandler.handleMessage, on the
 * handler's thread. The model is created and started in onCreate and stopped in onDestroy. A
 * client that registers with FLAG_DISPATCH_CURRENT gets the last known song at once, and every
 * later change is broadcast to all registered clients.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;

import com.google.gson.Gson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.apps.ultima.providers.ProvidersFactory;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.utils.SafeLog;
import ru.vellanix.apps.ultima.utils.Utils;
import ru.vellanix.core.time.TimeProvider;
import ru.vellanix.core.util.Assertions;

public final class LiveBroadcastSongService extends Service {

    // Send it to start receiving updates.
    public static final int MESSAGE_REGISTER_CLIENT = 1;
    // Send it to stop receiving updates.
    public static final int MESSAGE_UNREGISTER_CLIENT = 2;
    // Send it to stop receiving updates from all clients.
    public static final int MESSAGE_UNREGISTER_ALL_CLIENTS = 3;
    // Receive it when new song is playing
    public static final int MESSAGE_DISPATCH_SONG_CHANGED = 4;

    /**
     * Bit flags that can be combined in arg1 of a register message; for example, arg1 = 3 asks for
     * both the current song and a forced update.
     */
    @IntDef(value = {FLAG_DISPATCH_CURRENT, FLAG_FORCE_UPDATE}, flag = true)
    @Retention(RetentionPolicy.SOURCE)
    public @interface RegisterFlags {}
    public static final int FLAG_DISPATCH_CURRENT = 1;
    public static final int FLAG_FORCE_UPDATE = 2;

    private static final String TAG = "LiveSongService";

    @NonNull
    private final Handler mHandler;
    @NonNull
    private final Messenger mMessenger;
    private LiveBroadcastSongModel mLiveBroadcastSongModel;

    /**
     * The handler and messenger are built in the constructor, so onBind can return the binder
     * independently of onCreate.
     */
    public LiveBroadcastSongService() {
        super();
        mHandler = new ServiceHandler(this);
        mMessenger = new Messenger(mHandler);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("create service");
        mLiveBroadcastSongModel = createModel();
        mLiveBroadcastSongModel.start();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        log("destroy service");
        // Unregister all clients
        mHandler.sendEmptyMessage(MESSAGE_UNREGISTER_ALL_CLIENTS);
        mLiveBroadcastSongModel.stop();
        super.onDestroy();
    }

    private void forceUpdate() {
        mLiveBroadcastSongModel.forceUpdate();
    }

    /**
     * A null song still dispatches a change with a null obj, which clients receive as a bundle
     * whose metadata is null, meaning no song.
     */
    private void onTrackChanged(@Nullable Song song) {
        if (song == null) {
            mHandler.sendEmptyMessage(MESSAGE_DISPATCH_SONG_CHANGED);
        } else {
            final MediaMetadataCompat metadata = song.toMediaMetadataBuilder().build();
            mHandler.obtainMessage(MESSAGE_DISPATCH_SONG_CHANGED, metadata).sendToTarget();
        }
    }

    /**
     * Creates model
     */
    private LiveBroadcastSongModel createModel() {
        final ProvidersFactory providersFactory = UltimaProvidersFactory.getInstance(this);
        final RadioPlaylistProvider radioPlaylistProvider = providersFactory.getRadioPlaylistProvider();
        final TimeProvider timeProvider = providersFactory.getTimeProvider();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final Gson gson = GsonFactory.create();
        final LiveBroadcastSongRepository repository = new LiveBroadcastSongRepository(sharedPreferences, gson);

        // The model reports each track change through onTrackChanged, which only posts a message,
        // so all client bookkeeping stays on the handler.
        return new LiveBroadcastSongModel(radioPlaylistProvider, timeProvider, repository, this::onTrackChanged);
    }

    private static final class ServiceHandler extends Handler {

        @NonNull
        private final WeakReference<LiveBroadcastSongService> mOwner;
        @NonNull
        private final List<Messenger> mMessengers = new ArrayList<>();
        @Nullable
        private MediaMetadataCompat mLastMediaMetadata;

        public ServiceHandler(@NonNull LiveBroadcastSongService owner) {
            Assertions.throwIfNull(owner);
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (message.what == MESSAGE_REGISTER_CLIENT) {
                if (message.replyTo != null) {
                    // The contains check keeps a client that registers twice from getting each
                    // update twice.
                    if (!mMessengers.contains(message.replyTo)) {
                        mMessengers.add(message.replyTo);
                    }
                    // arg1 is an int, widened here for the flag test.
                    final long flags = message.arg1;
                    if (Utils.hasFlag(flags, FLAG_DISPATCH_CURRENT)) {
                        // Send last played song
                        final Bundle bundle = new Bundle();
                        bundle.setClassLoader(MediaMetadataCompat.class.getClassLoader());
                        // Before any change has been seen, mLastMediaMetadata is null, so the
                        // client gets a bundle with a null value under this key.
                        bundle.putParcelable("ru.aalab.app.andrsmusic.MEDIA_METADATA", mLastMediaMetadata);
                        sendData(message.replyTo, bundle);
                    }
                    if (Utils.hasFlag(flags, FLAG_FORCE_UPDATE)) {
                        forceUpdate(mOwner);
                    }
                }
            } else if (message.what == MESSAGE_UNREGISTER_CLIENT) {
                if (message.replyTo != null) {
                    mMessengers.remove(message.replyTo);
                }
            } else if (message.what == MESSAGE_UNREGISTER_ALL_CLIENTS) {
                mMessengers.clear();
            } else if (message.what == MESSAGE_DISPATCH_SONG_CHANGED) {
                // Stored so that clients registering later with FLAG_DISPATCH_CURRENT receive this
                // song.
                mLastMediaMetadata = (MediaMetadataCompat)message.obj; // null if no song
                final Bundle bundle = new Bundle();
                bundle.setClassLoader(MediaMetadataCompat.class.getClassLoader());
                bundle.putParcelable("ru.aalab.app.andrsmusic.MEDIA_METADATA", mLastMediaMetadata);

                // One bundle is shared by all sends; any client whose send throws is dropped in
                // the same pass.
                mMessengers.removeIf(messenger -> !sendData(messenger, bundle));
            }
        }

        private static void forceUpdate(@NonNull WeakReference<LiveBroadcastSongService> ownerRef) {
            LiveBroadcastSongService owner = ownerRef.get();
            if (owner != null) {
                owner.forceUpdate();
            }
        }

        /**
         * Builds a fresh Message for each recipient and returns false only when the send throws
         * RemoteException.
         */
        private static boolean sendData(@NonNull Messenger messenger, @Nullable Bundle bundle) {
            Message response = Message.obtain();
            response.what = LiveBroadcastSongService.MESSAGE_DISPATCH_SONG_CHANGED;
            response.setData(bundle);
            try {
                messenger.send(response);
                return true;
            } catch (RemoteException e) {
                // The client is gone; the caller drops its messenger.
                SafeLog.log(e);
                return false;
            }
        }
    }

    private static void log(String message) {
    }
}
