package ru.vellanix.apps.ultima;

import java.io.IOException;
import java.net.URI;
import java.nio.file.*;
import org.robolectric.RuntimeEnvironment;
import stubs.RadioToolkitServer;

// The tests' playlist, served by the stand-in from stubs/ at the app's port.
public final class StandInPlaylist {

    private static final Path DATA = Paths.get("target/playlist.jsonl");
    private static boolean sServed;

    // Songs newest down to 1, swapped in whole: the server never reads half a file.
    public static void write(long newest) throws IOException {
        final StringBuilder items = new StringBuilder();
        for (long id = newest; id > 0; id--) {
            items.append(item(id)).append('\n');
        }
        Files.move(Files.writeString(Paths.get("target/next.jsonl"), items), DATA,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        if (!sServed) {
            final String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.RADIOTOOLKIT_BASE_URL);
            RadioToolkitServer.start(DATA, URI.create(baseUrl).getPort());
            sServed = true;
        }
    }

    // Song id, on air from id minutes past ten.
    public static String item(long id) {
        return String.format("{\"playedSongId\":%d,\"artist\":\"Artist %1$d\",\"title\":\"Title %1$d\","
                + "\"timestamp\":\"2026-12-18T10:%02d:00+0000\"}", id, id);
    }
}
