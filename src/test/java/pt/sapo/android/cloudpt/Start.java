/*
 * Meant to be run by hand. The screen printed is the one whose intent Launcher started for a
 * result, built with that same intent. The main looper is idled once before the title and every
 * visible, non-empty text view are printed depth first with one fixed indent.
 */
package pt.sapo.android.cloudpt;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import storage.StorageServer;

/**
 * The README's start command: starts the storage stand-in on port 8080, creates DiscoApplication
 * and Launcher as Android does and prints the screen that comes up. Not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // A new empty temp folder per run, so the first screen sees empty storage.
        File storage = Files.createTempDirectory("storage").toFile();
        StorageServer server = new StorageServer(8080, storage);
        server.start();
        try {
            Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            // Launcher must have started its next screen with startActivityForResult; if it
            // started none, this returns null and the next line fails.
            Intent next = Shadows.shadowOf(launcher).getNextStartedActivityForResult().intent;
            // The class is loaded from the intent's component name and built with that intent, so
            // it gets the same extras Launcher set.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs tasks already posted to the main looper, so content loaded after setup shows
            // before printing.
            ShadowLooper.idleMainLooper();
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            print(screen.getWindow().getDecorView(), "  ");
        } finally {
            // Stopped in finally so port 8080 is freed even when the screen fails to build.
            server.stop();
        }
    }

    /**
     * Depth-first walk; the indent is passed on unchanged, so nested views print at the same
     * level.
     */
    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too, but only when their text is non-empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
