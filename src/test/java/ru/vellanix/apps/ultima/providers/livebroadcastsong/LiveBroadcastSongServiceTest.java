/*
 * Tests the song service's client messaging through Messengers, and the song model's hand-on rules
 * with a mocked provider and repository. Clients record each song as its media id, or null when
 * none is sent.
 */
package ru.vellanix.apps.ultima.providers.livebroadcastsong;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static ru.vellanix.apps.ultima.StandInPlaylist.*;
import static org.mockito.Mockito.*;
import static ru.vellanix.apps.ultima.MainActivityLauncher.idleUntil;
import static ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongService.*;

import android.os.*;
import android.support.v4.media.MediaMetadataCompat;
import io.reactivex.Maybe;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;
import ru.vellanix.apps.ultima.model.util.GsonFactory;
import ru.vellanix.apps.ultima.providers.RadioPlaylistProvider;

@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastSongServiceTest {

    private Messenger mService;

    @Test
    public void registeredClientsReceiveEachNewSong() throws Exception {
        write(1);
        mService = new Messenger(Robolectric.buildService(LiveBroadcastSongService.class).create().get().onBind(null));
        final List<String> first = new ArrayList<>();
        final List<String> second = new ArrayList<>();
        // Asks for the current song and a fetch; entries before the first "1" are not checked
        // below.
        final Messenger firstClient = send(MESSAGE_REGISTER_CLIENT, client(first), FLAG_DISPATCH_CURRENT | FLAG_FORCE_UPDATE);
        idleUntil(() -> first.contains("1"));
        write(2);
        // No dispatch flag, so this client first hears the 2 found by the forced fetch.
        final Messenger secondClient = send(MESSAGE_REGISTER_CLIENT, client(second), FLAG_FORCE_UPDATE);
        idleUntil(() -> second.contains("2"));
        send(MESSAGE_UNREGISTER_CLIENT, firstClient, 0);
        write(3);
        // Registering again with dispatch sends the current 2 once more before the fetch finds 3,
        // giving 2, 2, 3; the first client is unregistered and never gets 3.
        send(MESSAGE_REGISTER_CLIENT, secondClient, FLAG_DISPATCH_CURRENT | FLAG_FORCE_UPDATE);
        idleUntil(() -> second.contains("3"));
        assertEquals(asList("1", "2"), first.subList(first.indexOf("1"), first.size()));
        assertEquals(asList("2", "2", "3"), second);
    }

    @Test
    public void modelHandsOnEachChangeOnceAndNoStaleSavedSong() throws Exception {
        final Queue<Maybe<RadioPlaylistItem>> answers = new ArrayDeque<>(asList(Maybe.just(parse(2)),
                Maybe.error(new Exception()), Maybe.just(parse(2)), Maybe.empty(), Maybe.empty(), Maybe.just(parse(3))));
        final RadioPlaylistProvider provider = mock(RadioPlaylistProvider.class);
        // defer takes the next queued answer at each subscription, so each update sees one answer
        // in turn.
        when(provider.currentItem()).thenReturn(Maybe.defer(answers::remove));
        final LiveBroadcastSongRepository repository = mock(LiveBroadcastSongRepository.class);
        // Song 1 went on air at 10:01, 29 minutes before the clock below, which is over the
        // 10-minute limit, so start skips it.
        when(repository.load()).thenReturn(new Song(parse(1)));
        // A Vector because the listener runs on an io thread while the test thread reads the list.
        final List<Long> songs = new Vector<>();
        final long tenThirty = parse(30).getTimestamp().getTime(); // song 1 is stale by then
        final LiveBroadcastSongModel model = new LiveBroadcastSongModel(provider, () -> tenThirty, repository,
                song -> songs.add(song == null ? null : song.getPlayedSongId()));
        model.start();
        // The timer's first tick plus these five forced ticks use all six answers.
        for (int i = 0; i < 5; i++) {
            model.forceUpdate();
        }
        idleUntil(() -> songs.size() == 3);
        model.stop();
        // Trace: 2 is handed on; the error is logged; 2 is unchanged; the empty answer hands on
        // null; the second empty answer is unchanged; 3 is handed on.
        assertEquals(asList(2L, null, 3L), songs);
    }

    private static RadioPlaylistItem parse(long id) {
        return GsonFactory.create().fromJson(item(id), RadioPlaylistItem.class);
    }

    private Messenger send(int what, Messenger client, int flags) throws RemoteException {
        final Message message = Message.obtain(null, what, flags, 0);
        message.replyTo = client;
        mService.send(message);
        return client;
    }

    // Keeps the media ids it receives.
    private static Messenger client(List<String> songs) {
        // Replies run on the main looper, so they arrive only while idleUntil runs it.
        return new Messenger(new Handler(Looper.getMainLooper(), message -> {
            final MediaMetadataCompat song = message.getData().getParcelable("ru.aalab.app.andrsmusic.MEDIA_METADATA");
            return songs.add(song == null ? null : song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        }));
    }
}
