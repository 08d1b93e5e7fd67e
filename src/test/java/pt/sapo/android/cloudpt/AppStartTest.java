/*
 * Checks app start under Robolectric: notification channels, the connectivity receiver, the media
 * job, the server_url default and the version name. It then checks that stored OAuth tokens
 * restore the sign-in on onCreate, and that Launcher sends users to Login or Files and finishes
 * only on the app-exit result.
 */
package pt.sapo.android.cloudpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import pt.sapo.android.cloudpt.enums.JobServiceID;
import pt.sapo.android.cloudpt.enums.Notification;
import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import pt.sapo.android.cloudpt.receivers.BootReceiver;
import pt.sapo.android.cloudpt.ui.Files;
import pt.sapo.android.cloudpt.ui.Login;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the consumer so each test starts signed out.
        DiscoApplication.setConsumer(null);
    }

    @Test
    public void startCreatesChannelsReceiverJobAndDefaults() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Every Notification value must have a channel under its id.
        for (Notification notification : Notification.values()) {
            assertNotNull(notifications.getNotificationChannel(notification.getId()));
        }
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The receiver must be a BootReceiver listening for connectivity changes; any one
            // match is enough.
            registered |= wrapper.broadcastReceiver instanceof BootReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(registered);
        // The media listener job must already be scheduled after start.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(JobServiceID.NEW_MEDIA_LISTENER.getId()));
        assertEquals("http://localhost:8080", PreferenceManager.getDefaultSharedPreferences(app).getString("server_url", null));
        assertEquals("2.3.0", ApplicationVersion.VERSION_NAME);
    }

    @Test
    public void storedTokensRestoreTheSignIn() {
        ((DiscoApplication) app).onCreate();
        assertFalse(DiscoApplication.isLogged());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("oauth_token", "t").putString("oauth_token_secret", "s").commit();
        ((DiscoApplication) app).onCreate();
        assertTrue(DiscoApplication.isLogged());
        assertEquals("t", DiscoApplication.getConsumer().getToken());
    }



    @Test
    public void launcherRoutesToLoginOrFilesAndFinishesOnAppExit() {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        // Signed out, the launcher's first started activity is Login.
        Intent login = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Login.class.getName(), login.getComponent().getClassName());

        // A consumer counts as signed in; pausing and resuming makes the launcher route again,
        // this time to Files.
        DiscoApplication.setConsumer(new DiscoConsumer());
        controller.pause().resume();
        Intent files = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Files.class.getName(), files.getComponent().getClassName());

        // Result code 0 keeps the launcher open; only Constants.APP_EXIT finishes it.
        shadowOf(launcher).receiveResult(files, 0, null);
        assertFalse(launcher.isFinishing());
        shadowOf(launcher).receiveResult(files, Constants.APP_EXIT, null);
        assertTrue(launcher.isFinishing());
    }
}
