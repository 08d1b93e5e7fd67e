/*
 * Drives the Files and Sender activities and Uploader2 against the TestServer rule. Background
 * results are waited for by idling the main looper in a polling loop. It covers listing, renaming
 * across a recreate, folder navigation and exit at the root, and analytics logging gated by the
 * statistics setting. It also covers shared content and text uploads, and the crash handler's
 * queued and stored upload. setUp signs in and empties the upload queue so earlier tests leave
 * nothing queued.
 */
package pt.sapo.android.cloudpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.ui.Files;
import pt.sapo.android.cloudpt.ui.Preferences;
import pt.sapo.android.cloudpt.ui.Sender;
import pt.sapo.android.cloudpt.utils.UncaughtFileUploader;

@RunWith(RobolectricTestRunner.class)
public class FilesSenderTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() throws Exception {
        server.signIn();
        Uploader2.cancelAll();
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit; the condition is checked after each idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail();
    }

    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void write(String path, String text) throws Exception {
        // Parent folders are created so nested paths such as "Docs/a.txt" can be written.
        server.file(path).getParentFile().mkdirs();
        java.nio.file.Files.write(server.file(path).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void filesListsRenamesEntersAndExitsAtTheRoot() throws Exception {
        write("Docs/a.txt", "a");
        write("b.txt", "b");
        ActivityController<Files> controller = Robolectric.buildActivity(Files.class).setup();
        ListView first = controller.get().findViewById(android.R.id.list);
        // The root shows two entries, and the folder "Docs" is listed before the file.
        await(() -> first.getCount() == 2);
        assertEquals("Docs", first.getItemAtPosition(0));

        // A long click on the file at position 1 opens the rename dialog.
        first.getOnItemLongClickListener().onItemLongClick(first, null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is recreated with the dialog open, and the rename must still work on the
        // new instance.
        Files files = controller.recreate().get(); // rotated with the rename dialog open
        ListView list = files.findViewById(android.R.id.list);
        answer("c.txt");
        await(() -> list.getCount() == 2 && "c.txt".equals(list.getItemAtPosition(1)));
        // The server must hold c.txt and no longer b.txt.
        assertTrue(server.file("c.txt").isFile() && !server.file("b.txt").exists());

        // Clicking the folder enters it, which shows in the title "/Docs".
        list.performItemClick(null, 0, 0);
        await(() -> "/Docs".equals(files.getTitle().toString()));
        assertEquals("a.txt", list.getItemAtPosition(0));
        files.onBackPressed();
        await(() -> "/".equals(files.getTitle().toString()));
        assertFalse(files.isFinishing());
        // Back at the root finishes Files with Constants.APP_EXIT as its result.
        files.onBackPressed();
        assertTrue(files.isFinishing());
        assertEquals(Constants.APP_EXIT, shadowOf(files).getResultCode());
    }

    @Test
    public void pageViewsAndMenuClicksAreSentOnlyWhileStatisticsAreOn() {
        ActivityController<Files> controller = Robolectric.buildActivity(Files.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.settings);
        assertEquals(Preferences.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // With statistics off, opening settings must log nothing under SapoAnalytics.
        assertTrue(ShadowLog.getLogsForTag("SapoAnalytics").isEmpty());

        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("statistics", true).commit();
        // Resuming after the setting is turned on logs a page view, and the menu click logs a
        // second entry.
        controller.pause().resume();
        shadowOf(controller.get()).clickMenuItem(R.id.settings);
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("SapoAnalytics");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).msg, sent.get(0).msg.matches(".*metric=PageView.*section=Files}"));
        // The second entry must name section Files, subsection Menu and detail Settings.
        assertTrue(sent.get(1).msg, sent.get(1).msg.endsWith("section=Files, subsection=Menu, detail=Settings}"));
    }

    @Test
    public void sharedContentGoesToTheChosenFolderAndSenderFinishes() throws Exception {
        write("In/x.txt", "x");
        write("y.txt", "y");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : new String[]{"one.txt", "two.txt"}) {
            uris.add(Uri.parse("content://shared/" + name));
            // Each content uri is served with its own name as the body, so "one.txt" has 7 bytes.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(uris.get(uris.size() - 1), new ByteArrayInputStream(name.getBytes("UTF-8")));
        }
        Sender sender = Robolectric.buildActivity(Sender.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
        ListView list = sender.findViewById(android.R.id.list);
        // Only one row is expected at the root, the folder In, while y.txt is not counted.
        await(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        assertEquals("/In", sender.getTitle().toString());

        // button1 confirms the chosen folder; the Sender must then finish.
        sender.findViewById(android.R.id.button1).performClick();
        await(sender::isFinishing);
        // Creating the Uploader2 service runs the queue, and the test waits until both files hold
        // 7 bytes and the queue is empty.
        Robolectric.buildService(Uploader2.class).create();
        await(() -> server.file("In/one.txt").length() == 7 && server.file("In/two.txt").length() == 7
                && Uploader2.getUploads().isEmpty());
    }

    @Test
    public void sharedTextIsUploadedUnderAValidNameOnly() throws Exception {
        Sender sender = Robolectric.buildActivity(Sender.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello")).setup().get();
        // Shared text asks for a file name first.
        sender.upload(null);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // An empty name is refused with a toast, and no upload starts.
        answer("");
        assertEquals("Invalid file name: ", ShadowToast.getTextOfLatestToast());

        Dialog invalid = ShadowDialog.getLatestDialog();
        sender.upload(null);
        // A second request must open a new dialog, so the latest-dialog check waits for one that
        // differs from the refused one.
        await(() -> ShadowDialog.getLatestDialog() != invalid);
        answer("note.txt");
        await(sender::isFinishing);
        Robolectric.buildService(Uploader2.class).create();
        // "hello" must arrive as note.txt with 5 bytes.
        await(() -> server.file("note.txt").length() == 5 && Uploader2.getUploads().isEmpty());
    }

    @Test
    public void uncaughtExceptionIsQueuedForUploadThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // A recording handler is set before UncaughtFileUploader is built, so the uploader takes
        // it as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        try {
            new UncaughtFileUploader(RuntimeEnvironment.getApplication());
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The same exception object must reach the previous handler.
            assertSame(crash, passedOn[0]);
            String[] queued = Uploader2.getUploads().get(0);
            // A queue entry holds the file uri first and the folder "/Crashes" second.
            assertEquals("/Crashes", queued[1]);
            // The toUpload setting must store the same uri and folder as the first element of a
            // JSON array.
            org.json.JSONArray stored = new org.json.JSONArray(PreferenceManager.getDefaultSharedPreferences(
                    RuntimeEnvironment.getApplication()).getString("toUpload", "[]")).getJSONArray(0);
            assertEquals(queued[0] + " /Crashes", stored.getString(0) + " " + stored.getString(1));
            // The crash file starts with the printed stack trace of the exception.
            assertTrue(new String(java.nio.file.Files.readAllBytes(new File(Uri.parse(queued[0]).getPath()).toPath()), "UTF-8")
                    .startsWith("java.lang.RuntimeException: boom"));
        } finally {
            // The original default handler is restored even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
