/*
 * Main screen: shows the recent songs from the playlist provider, the song on air pushed by
 * LiveBroadcastSongService over Messengers, and the PRO state. onCreate subscribes to the list and
 * binds the service. Once connected, the screen registers its own Messenger and asks for the
 * current song and a fetch. Each song message sets the text and refreshes the recent list off the
 * main thread. onDestroy unregisters, unbinds and disposes.
 */
package ru.vellanix.apps.ultima.screen.main.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.TextView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ru.vellanix.apps.ultima.R;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;
import ru.vellanix.apps.ultima.providers.UltimaProvidersFactory;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongService;
import ru.vellanix.apps.ultima.screen.subscription.ui.PurchaseController;
import ru.vellanix.apps.ultima.utils.SafeLog;

public final class MainActivity extends Activity implements ServiceConnection {

    /**
     * Messages are handled on the main looper, so onMessage may set views directly.
     */
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::onMessage));
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    private RadioPlaylistProvider mRadioPlaylistProvider;
    private PurchaseController mPurchaseController;
    /**
     * Null until connected and again after a disconnect.
     */
    private Messenger mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TextView recentView = findViewById(R.id.recent);
        mPurchaseController = new PurchaseController(this);
        mRadioPlaylistProvider = UltimaProvidersFactory.getInstance(this).getRadioPlaylistProvider();
        // The stream may emit on another thread, so the text is set through runOnUiThread; each
        // emission rebuilds the text whole, one line per item in the order given.
        mDisposables.add(mRadioPlaylistProvider.lastItems().subscribe(items -> runOnUiThread(() -> {
            final StringBuilder text = new StringBuilder();
            for (RadioPlaylistItem item : items) {
                text.append(getString(R.string.song, item.getArtist(), item.getTitle())).append('\n');
            }
            recentView.setText(text);
        })));
        // The song shows only after onServiceConnected has registered this screen.
        bindService(new Intent(this, LiveBroadcastSongService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume rather than once, so a change made while the screen was paused
        // shows on return.
        this.<TextView>findViewById(R.id.pro)
                .setText(mPurchaseController.isPROVersionEnabled() ? R.string.pro_on : R.string.pro_off);
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            // Sent before unbinding so the service stops writing to this screen's Messenger.
            send(LiveBroadcastSongService.MESSAGE_UNREGISTER_CLIENT, 0);
        }
        unbindService(this);
        mDisposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = new Messenger(binder);
        send(LiveBroadcastSongService.MESSAGE_REGISTER_CLIENT,
                LiveBroadcastSongService.FLAG_DISPATCH_CURRENT | LiveBroadcastSongService.FLAG_FORCE_UPDATE);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    private boolean onMessage(Message message) {
        // Sets the class loader so the MediaMetadataCompat parcelable in the bundle can be read.
        message.getData().setClassLoader(MediaMetadataCompat.class.getClassLoader());
        // the key that LiveBroadcastSongService sends it under
        final MediaMetadataCompat song = message.getData().getParcelable("ru.aalab.app.andrsmusic.MEDIA_METADATA");
        // A message without metadata shows the nothing-playing text.
        this.<TextView>findViewById(R.id.song).setText(song == null ? getString(R.string.nothing_playing)
                : getString(R.string.song, song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
                        song.getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        // The song before has joined the recent list.
        mDisposables.add(mRadioPlaylistProvider.updateLastItems().subscribeOn(Schedulers.io())
                .subscribe(() -> { }, SafeLog::log));
        return true;
    }

    private void send(int what, int flags) {
        // Flags travel in arg1; replyTo tells the service where to send songs.
        final Message message = Message.obtain(null, what, flags, 0);
        message.replyTo = mMessenger;
        try {
            // Reached only with mService set: from onServiceConnected, and from onDestroy after
            // its null check.
            mService.send(message);
        } catch (RemoteException e) {
            SafeLog.log(e);
        }
    }
}
