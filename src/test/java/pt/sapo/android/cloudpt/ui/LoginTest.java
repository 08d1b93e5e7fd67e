/*
 * Robolectric tests of the Login activity's OAuth sign-in against the test server. setUp clears
 * the consumer and stored tokens and starts Login. authorize clicks the first content view, reads
 * the ACTION_VIEW intent that opens the authorize page, and returns the server's redirect as the
 * callback. Each test delivers a callback to Login through newIntent and checks the tokens, the
 * result code and whether Login finishes.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.TestServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public TestServer server = new TestServer();

    private SharedPreferences prefs;
    private ActivityController<Login> controller;
    private Login login;

    @Before
    public void setUp() {
        DiscoApplication.setConsumer(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored tokens are removed so Login starts signed out.
        prefs.edit().remove("oauth_token").remove("oauth_token_secret").commit();
        controller = Robolectric.buildActivity(Login.class).setup();
        login = controller.get();
    }

    /** Clicks sign in, plays the browser on the authorize page and returns the callback. */
    private String authorize() throws Exception {
        ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] view = new Intent[1];
        await(() -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The redirect target carries the verifier; it is returned, not followed.
        return TestServer.follow(view[0].getDataString());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, idling the main looper each time; it does not fail on
        // timeout, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signInStoresTheTokensAndFinishes() throws Exception {
        // The callback reaches Login as a new intent, the same way a browser redirect to the app
        // would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize())));
        await(login::isFinishing);
        assertTrue(DiscoApplication.isLogged());
        // The saved tokens must match the consumer that was set.
        assertEquals(DiscoApplication.getConsumer().getToken(), prefs.getString("oauth_token", null));
        assertEquals(DiscoApplication.getConsumer().getTokenSecret(), prefs.getString("oauth_token_secret", null));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void aWrongVerifierStaysOnLoginAndBackExits() throws Exception {
        // "wrong" is inserted before the real verifier value, so the server gets a verifier it did
        // not issue.
        String callback = authorize().replace("oauth_verifier=", "oauth_verifier=wrong");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(DiscoApplication.isLogged());
        assertNull(prefs.getString("oauth_token", null));
        // Back after a failed sign-in finishes Login with APP_EXIT instead of a normal result.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertEquals(Constants.APP_EXIT, shadowOf(login).getResultCode());
    }
}
