package pt.sapo.android.cloudpt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.TestServer;
import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import pt.sapo.android.cloudpt.ui.Downloads;
import pt.sapo.android.cloudpt.ui.Uploads;
import pt.sapo.android.cloudpt.utils.DownloadType;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

    @Rule
    public TestServer server = new TestServer();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The queues are static, so they are cleared before each test.
        Uploader2.cancelAll();
        Downloader.cancelAll();
    }

    /**
     * Checks first, then idles the main looper and sleeps 50 ms; fails after 200 rounds (about 10
     * s).
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue(i < 200);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Takes the next started service intent and fails if it is for another class.
     */
    private Intent started(Class<? extends Service> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds the service with the intent that was actually started and runs one start command with
     * id 1.
     */
    private Service run(Class<? extends Service> type) {
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1).get();
    }

    /**
     * The file holds its own name in UTF-8; the result is a file URI string, the form upload
     * takes.
     */
    private static String uri(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes("UTF-8"));
        return Uri.fromFile(file).toString();
    }

    /**
     * A mutable list with one {"path": path} entry, the form download takes.
     */
    private static ArrayList<JSONObject> file(String path) throws Exception {
        return new ArrayList<>(Collections.singletonList(new JSONObject().put("path", path)));
    }

    @Test
    public void queuedUploadsReachTheServerAndTheTempCopyIsDeleted() throws Exception {
        server.signIn();
        // A file in the external cache folder is deleted after upload; one in the files folder is
        // kept, as the last two asserts check.
        String temp = uri(app.getExternalCacheDir(), "a.txt");
        String kept = uri(app.getFilesDir(), "b.txt");
        Uploader2.upload(app, new String[]{temp, kept}, "/Docs");
        run(Uploader2.class);
        await(() -> Uploader2.getUploads().isEmpty());
        assertTrue(server.file("Docs/a.txt").isFile() && server.file("Docs/b.txt").isFile());
        assertFalse(new File(Uri.parse(temp).getPath()).exists());
        assertTrue(new File(Uri.parse(kept).getPath()).exists());
    }

    @Test
    public void failedUploadIsStoredFirstAndANewServiceResumesIt() throws Exception {
        String a = uri(app.getFilesDir(), "a.txt"), b = uri(app.getFilesDir(), "b.txt");
        Uploader2.upload(app, new String[]{a, b}, "/Docs");
        DiscoApplication.setConsumer(new DiscoConsumer()); // no token: the server refuses a
        Service up = run(Uploader2.class);
        // Waits until the service has stopped itself and something has been stored.
        await(() -> shadowOf(up).isStoppedBySelf() && !"[]".equals(prefs.getString("toUpload", "[]")));
        // Stored as a JSON array of [uri, folder] pairs in queue order, the failed a.txt first and
        // b.txt after it, e.g. [["file:...a.txt","/Docs"],["file:...b.txt","/Docs"]].
        assertEquals(new JSONArray().put(new JSONArray().put(a).put("/Docs")).put(new JSONArray().put(b).put("/Docs")).toString(),
                prefs.getString("toUpload", null));

        server.signIn();
        // Only created, with no start command: creating the service is enough to resume the stored
        // pairs.
        Robolectric.buildService(Uploader2.class).create();
        await(() -> server.file("Docs/b.txt").isFile() && Uploader2.getUploads().isEmpty());
        assertTrue(server.file("Docs/a.txt").isFile());
        assertEquals("[]", prefs.getString("toUpload", null));
    }

    @Test
    public void downloadLandsInTheOfflineFolderOrIsStoredWithANoticeOrRefused() throws Exception {
        server.signIn();
        Files.write(server.file("c.txt").toPath(), new byte[1]);
        Downloader.download(file("/c.txt"), DownloadType.offline);
        run(Downloader.class);
        // Waits for both the toast and an empty queue, since either can come first.
        await(() -> ShadowToast.getTextOfLatestToast() != null && Downloader.getDownloads().isEmpty());
        assertEquals("c.txt is available offline", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(DownloadType.offline.toPath(), "c.txt").isFile());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Downloader.download(file("/gone.txt"), DownloadType.offline);
        Service down = run(Downloader.class);
        await(() -> shadowOf(down).isStoppedBySelf() && prefs.getString("toDownload", "").contains("gone"));
        assertEquals("meo-cloud", shadowOf(notifications).getNotification(Constants.Notifications.DOWNLOADS).getChannelId());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // With no active network the download leaves the queue and a notification whose id is the
        // hash code of the no-connection text is posted.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Downloader.download(file("/c.txt"), DownloadType.offline);
        run(Downloader.class);
        await(() -> Downloader.getDownloads().isEmpty()
                && shadowOf(notifications).getNotification(app.getString(R.string.no_connection).hashCode()) != null);
    }

    @Test
    public void cancelAllOnTheScreensEmptiesListAndStore() throws Exception {
        Uploader2.upload(app, new String[]{uri(app.getFilesDir(), "a.txt")}, "/Docs");
        Downloader.download(file("/c.txt"), DownloadType.offline);
        // Non-empty placeholder stores, so reading "[]" afterwards shows the screen cleared them.
        prefs.edit().putString("toUpload", "[1]").putString("toDownload", "[1]").commit();
        cancelAll(Uploads.class, "a.txt", "toUpload");
        cancelAll(Downloads.class, "c.txt", "toDownload");
    }

    /**
     * Row 0 shows the file name; menu item 0 must empty both the list and the stored preference.
     */
    private void cancelAll(Class<? extends ListActivity> screen, String listed, String stored) {
        ListActivity activity = Robolectric.buildActivity(screen).setup().get();
        assertEquals(listed, activity.getListAdapter().getItem(0));
        shadowOf(activity).clickMenuItem(0);
        assertEquals(0, activity.getListAdapter().getCount());
        assertEquals("[]", prefs.getString(stored, null));
    }

    @Test
    public void connectivityResumesStoredUploadsAndHandsStoredDownloadsOver() throws Exception {
        // The test never decodes toUpload's "[1]"; the stored download is a real entry so its path
        // can be checked after the hand-over.
        prefs.edit().putString("toUpload", "[1]").putString("toDownload", "[{\"path\":\"/c.txt\"}]").commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast and runs what it posts before the started services are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Uploader2 must be started first, then Downloader.
        started(Uploader2.class);
        started(Downloader.class);
        assertEquals("/c.txt", Downloader.getDownloads().get(0).getString("path"));
        // The stored download moves into Downloader's queue, and the store is emptied.
        assertEquals("[]", prefs.getString("toDownload", null));
    }
}
