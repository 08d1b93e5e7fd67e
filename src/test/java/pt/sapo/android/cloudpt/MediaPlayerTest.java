/*
 * Robolectric tests of the audio player. The first test taps a file in the file list and drives
 * MediaPlayerService2 through pause, next, previous, a track running to its end, and close. After
 * each step, await compares the service's static state plus the player notification's title and
 * play/pause icon against an expected string. The second test opens MediaPlayerUI2 with a current
 * track set on the service's static field. It checks the title and that a button click goes out as
 * a start-service intent. The TestServer rule supplies the server, its folder and the sign-in.
 */
package pt.sapo.android.cloudpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.ui.MediaPlayerUI2;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * A fresh server folder and server_url setting for each test, so the list below shows only the
     * two files written here.
     */
    @Rule
    public TestServer server = new TestServer();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tappingAnAudioFilePlaysItPausesSkipsAndCloses() throws Exception {
        server.signIn();
        // Every source reports a 60000 ms (one minute) duration and no preparation delay, so
        // idling the clock by one minute below is enough to end a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            // Each file holds its own name as bytes and is written straight into the server's
            // folder, so the app sees it in the root listing.
            Files.write(server.file(name).toPath(), name.getBytes());
        }
        // The app's own Files activity, written out in full because java.nio.file.Files is
        // imported too.
        ListView list = Robolectric.buildActivity(pt.sapo.android.cloudpt.ui.Files.class).setup().get().findViewById(android.R.id.list);
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper so the loaded
        // listing reaches the adapter, until both rows are there.
        for (int i = 0; i < 200 && list.getCount() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Row 0 must be a.mp3, as the await after the service starts checks.
        list.performItemClick(null, 0, 0);
        // The click only starts the service by intent, so the test builds it from that intent;
        // start id 1 is used here, and later commands use 2 and up.
        ServiceController<MediaPlayerService2> service = Robolectric.buildService(MediaPlayerService2.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Expected form: state name, notification title, then the resource id of the pause
        // button's drawable (the pause icon while playing, the play icon while paused).
        await("STARTED a.mp3 " + R.drawable.ic_media_pause);
        // Playing a track leaves a copy under the app's external files folder in playlist, named
        // after the track.
        assertTrue(app.getExternalFilesDir(null).toPath().resolve("playlist/a.mp3").toFile().isFile());

        // 0: the track plays to its end.
        int[] controls = {R.id.pause, R.id.next, R.id.previous, 0, R.id.close};
        // shown[i] is the expected result of controls[i]. Next from a gives b, previous goes back
        // to a, a minute later a ends and b starts, and close leaves only "STOPPED" because no
        // notification is found then.
        String[] shown = {"PAUSED a.mp3 " + R.drawable.ic_media_play, "STARTED b.mp3 " + R.drawable.ic_media_pause,
                "STARTED a.mp3 " + R.drawable.ic_media_pause, "STARTED b.mp3 " + R.drawable.ic_media_pause, "STOPPED"};
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] == 0) {
                // Advances the main looper's clock by the one-minute duration set above, so the
                // playing track completes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            } else {
                // Same extras the player screen sends (see the second test); start ids run 2 to 6
                // so each command is a new start.
                service.withIntent(new Intent(app, MediaPlayerService2.class).putExtra("id", controls[i])
                        .putExtra("remote", true)).startCommand(0, i + 2);
            }
            await(shown[i]);
        }
        // Close must end with the service stopping itself, not just stopping playback.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void playerScreenShowsTheTrackAndSendsTheControls() throws Exception {
        // current is static and read while the activity is set up, so it is cleared at once
        // afterwards to keep it out of other tests.
        MediaPlayerService2.current = new JSONObject().put("path", "/Music/a.mp3");
        MediaPlayerUI2 ui = Robolectric.buildActivity(MediaPlayerUI2.class).setup().get();
        MediaPlayerService2.current = null;
        // Only the last path segment is shown as the title.
        assertEquals("a.mp3", ((TextView) ui.findViewById(android.R.id.text1)).getText().toString());
        ui.findViewById(R.id.next).performClick();
        // The button does not call the service; it starts it, so the intent is read back from the
        // shadow application.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(R.id.next, sent.getIntExtra("id", 0));
        assertTrue(sent.getBooleanExtra("remote", false));
    }

    /** Waits for the state and the player's notification (title and play/pause icon). */
    private void await(String expected) throws InterruptedException {
        // null never equals the expected string, so at least one poll always runs.
        String now = null;
        // Up to 200 polls, 50 ms apart; on timeout the final assertEquals shows the last string
        // seen.
        for (int i = 0; i < 200 && !expected.equals(now); i++) {
            Thread.sleep(50);
            Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(Constants.Notifications.PLAYER);
            now = MediaPlayerService2.state.name();
            if (notification != null) {
                // The notification's RemoteViews are inflated into a throwaway parent so its title
                // and button can be read like normal views.
                View view = notification.contentView.apply(app, new FrameLayout(app));
                // getCreatedFromResId gives the drawable's resource id, which is compared against
                // the R.drawable ids in the expected string.
                now += " " + ((TextView) view.findViewById(android.R.id.text1)).getText() + " "
                        + shadowOf(((ImageButton) view.findViewById(R.id.pause)).getDrawable()).getCreatedFromResId();
            }
        }
        assertEquals(expected, now);
    }
}
