package ru.vellanix.apps.ultima;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import ru.vellanix.apps.ultima.providers.livebroadcastsong.LiveBroadcastSongService;
import ru.vellanix.apps.ultima.screen.main.ui.MainActivity;

// Runs the app in Robolectric and prints its screen every 3 s for 2 minutes.
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {

    // Robolectric creates no bound service, so the host hands in its binder.
    public static void bindSongService() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LiveBroadcastSongService.class),
                Robolectric.buildService(LiveBroadcastSongService.class).create().get().onBind(null));
    }

    // Runs the main looper until the condition holds, 10 s at most.
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launch() throws InterruptedException {
        bindSongService();
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(3000);
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : new int[] {R.id.song, R.id.pro, R.id.recent}) {
                System.out.println(((TextView) activity.findViewById(id)).getText());
            }
        }
    }
}
