/*
 * Starts the main screen on a two-song playlist with the song service bound. Waits until the
 * recent list fills, then checks the list, the song on air and that PRO is off.
 */
package ru.vellanix.apps.ultima.screen.main.ui;

import static org.junit.Assert.assertEquals;
import static ru.vellanix.apps.ultima.StandInPlaylist.write;
import static ru.vellanix.apps.ultima.MainActivityLauncher.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import ru.vellanix.apps.ultima.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheSongOnAirTheProStatusAndTheRecentList() throws Exception {
        write(2);
        // Must come before setupActivity, whose onCreate binds the service.
        bindSongService();
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final TextView recent = activity.findViewById(R.id.recent);
        idleUntil(() -> recent.length() > 0);
        // Newest first, one line per song, each ending in a newline.
        assertEquals("Artist 2 - Title 2\nArtist 1 - Title 1\n", recent.getText().toString());
        assertEquals("Artist 2 - Title 2", ((TextView) activity.findViewById(R.id.song)).getText().toString());
        assertEquals("PRO is off", ((TextView) activity.findViewById(R.id.pro)).getText().toString());
    }
}
