/*
 * Checks the playlist provider against the served playlist. After one update the recent list holds
 * 3 items; after 25 newer ones it holds all 28, newest first. An empty playlist makes currentItem
 * complete without a value.
 */
package ru.vellanix.apps.ultima.providers;

import static org.junit.Assert.assertEquals;
import static ru.vellanix.apps.ultima.StandInPlaylist.write;

import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import ru.vellanix.apps.ultima.model.entity.radiotoolkit.RadioPlaylistItem;

@RunWith(RobolectricTestRunner.class)
public class UltimaRadioPlaylistProviderTest {

    @Test
    public void laterUpdatesPutOnlyTheNewerItemsFirst() throws Exception {
        final RadioPlaylistProvider provider =
                UltimaProvidersFactory.getInstance(RuntimeEnvironment.getApplication()).getRadioPlaylistProvider();
        write(3);
        // test() records every emitted list; values() is read after both updates.
        final List<List<RadioPlaylistItem>> lists = provider.lastItems().test().values();
        provider.updateLastItems().blockingAwait();
        write(28); // 25 newer items: two pages
        provider.updateLastItems().blockingAwait();
        assertEquals(3, lists.get(0).size());
        assertEquals(28, lists.get(1).size());
        for (int i = 0; i < 28; i++) {
            // Index 0 must hold id 28, and index 27 must hold id 1.
            assertEquals(28 - i, lists.get(1).get(i).getPlayedSongId());
        }

        write(0);
        provider.currentItem().test().awaitDone(10, TimeUnit.SECONDS).assertNoValues().assertComplete();
    }
}
