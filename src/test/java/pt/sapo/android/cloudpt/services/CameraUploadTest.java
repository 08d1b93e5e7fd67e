/*
 * Robolectric tests of camera upload. A content provider registered for the media authority serves
 * the photo rows. setUp signs in, sets the upload type to "always" and adds a.jpg (added at 100)
 * and b.jpg (added at 200). The tests drive CameraUploaderJob with hand-made JobParameters and
 * check what reaches the server's Photos folder and the progress saved in camera_upload_tstamp and
 * camera_upload_data. Other tests check that boot and new-picture events schedule jobs, that an
 * image change starts CameraUploader through MediaWatcher, and that signing out from Preferences
 * leads back to Login.
 */
package pt.sapo.android.cloudpt.services;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.Launcher;
import pt.sapo.android.cloudpt.TestServer;
import pt.sapo.android.cloudpt.enums.JobServiceID;
import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import pt.sapo.android.cloudpt.receivers.BootReceiver;
import pt.sapo.android.cloudpt.ui.Login;
import pt.sapo.android.cloudpt.ui.Preferences;

@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {

    /**
     * A fresh server and server_url per test, so Photos starts empty.
     */
    @Rule
    public TestServer server = new TestServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private File dcim;

    /** Media store: queries give all rows. */
    public static class Media extends ContentProvider {
        /**
         * Rows kept in insertion order, per provider instance.
         */
        final ArrayList<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri u, ContentValues row) { rows.add(row); return u; }
        /**
         * Selection, arguments and sort order are ignored, so every query returns every row; a
         * requested column missing from a row comes out as null.
         */
        public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            rows.forEach(row -> c.addRow(Arrays.stream(columns).map(row::get).toArray()));
            return c;
        }
        public String getType(Uri u) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        server.signIn();
        // Registered under the authority that MediaStore content URIs use, so the resolver sends
        // image inserts and queries here.
        Robolectric.setupContentProvider(Media.class, "media");
        dcim = Files.createTempDirectory("DCIM").toFile();
        // "always" lets the job upload; the second test switches to "never" to hold photos back.
        prefs.edit().putString("camera_upload_type", "always").commit();
        photo("a.jpg", 100);
        photo("b.jpg", 200);
    }

    private void photo(String name, long added) throws Exception {
        File file = new File(dcim, name);
        // Each photo is 10001 zero bytes, and the SIZE column below is taken from the written file
        // so the two agree.
        Files.write(file.toPath(), new byte[10001]);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        // DATE_ADDED is what the job saves as camera_upload_tstamp: 300 for c.jpg in the first
        // test, 200 for b.jpg in the watcher test.
        row.put(MediaStore.MediaColumns.DATE_ADDED, added);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        app.getContentResolver().insert(images, row);
    }

    /**
     * JobParameters is built by reflection with its triggered fields set. With no arguments the
     * URI array is empty; passing (Uri[]) null sets it to null.
     */
    private static JobParameters params(Uri... triggered) {
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "mTriggeredContentUris", triggered);
        ReflectionHelpers.setField(params, "mTriggeredContentAuthorities", new String[] {"media"});
        return params;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), without idling the main looper; the final
     * assert fails on timeout.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void jobUploadsNewPhotosWhenGranted() throws Exception {
        // c.jpg is the newest photo, added at 300.
        photo("c.jpg", 300);
        server.file("Photos").mkdirs();
        // An empty c.jpg already on the server; the test expects it left at length 0, with only a
        // and b added, making three entries.
        server.file("Photos/c.jpg").createNewFile();
        CameraUploaderJob denied = Robolectric.buildService(CameraUploaderJob.class).create().get();
        // Without WRITE_EXTERNAL_STORAGE, onStartJob returns false, queues nothing and finishes
        // the job at once.
        assertFalse(denied.onStartJob(params()));
        assertTrue(denied.queue.isEmpty() && shadowOf(denied).getIsJobFinished());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        CameraUploaderJob job = Robolectric.buildService(CameraUploaderJob.class).create().get();
        job.onStartJob(params());
        await(() -> shadowOf(job).getIsJobFinished());
        assertEquals(3, server.file("Photos").list().length);
        assertEquals(0, server.file("Photos/c.jpg").length());
        // Progress records the newest photo: its DATE_ADDED and its path.
        assertEquals(300, prefs.getLong("camera_upload_tstamp", 0));
        assertEquals(new File(dcim, "c.jpg").getPath(), prefs.getString("camera_upload_data", null));
    }

    @Test
    public void photosNotSentForTheSettingOrAnErrorStayQueued() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        CameraUploaderJob job = Robolectric.buildService(CameraUploaderJob.class).create().get();
        job.running = true; // queue only
        job.onStartJob(params());
        // With "never", uploadMedia sends nothing; the photos stay queued for the two later
        // starts.
        prefs.edit().putString("camera_upload_type", "never").commit();
        job.uploadMedia();
        await(() -> !job.running);

        prefs.edit().putString("camera_upload_type", "always").commit();
        DiscoApplication.setConsumer(new DiscoConsumer()); // no token: the server refuses
        job.onStartJob(params());
        await(() -> !job.running);
        // A refused upload asks the scheduler to run the job again, not just to finish.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());

        // A real token again: the still-queued a.jpg and b.jpg now go up, giving two entries.
        server.signIn();
        job.onStartJob(params());
        await(() -> !job.running);
        assertEquals(2, server.file("Photos").list().length);
    }

    @Test
    public void bootAndNewPictureScheduleJobs() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Jobs are cleared before each step so the counts cover only that step.
        jobs.cancelAll();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot schedules exactly two jobs.
        assertEquals(2, jobs.getAllPendingJobs().size());

        jobs.cancelAll();
        // One triggered image URI, with id 7; the main looper is idled before the jobs are
        // counted.
        Robolectric.buildService(NewMediaListener.class).create().get().onStartJob(params(Uri.withAppendedPath(images, "7")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, jobs.getAllPendingJobs().size());
        // The camera uploader job is scheduled with the new-picture action in its extras.
        assertEquals(Camera.ACTION_NEW_PICTURE, jobs.getPendingJob(JobServiceID.CAMERA_UPLOADER_JOB.getId()).getExtras().getString("action"));

        jobs.cancelAll();
        NewMediaListener overflowed = Robolectric.buildService(NewMediaListener.class).create().get();
        // Android reports null triggered URIs when too many changed. The listener finishes then
        // and leaves one pending job, not two.
        overflowed.onStartJob(params((Uri[]) null));
        assertTrue(shadowOf(overflowed).getIsJobFinished());
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void imageChangeStartsCameraUploader() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Creating the watcher registers it, so the change notified below reaches it and it starts
        // CameraUploader.
        Robolectric.buildService(MediaWatcher.class).create();
        app.getContentResolver().notifyChange(images, null);
        Robolectric.buildService(CameraUploader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // 200 is b.jpg's DATE_ADDED, the newest of the setup photos.
        await(() -> prefs.getLong("camera_upload_tstamp", 0) == 200);
        assertTrue(server.file("Photos/a.jpg").isFile());
    }

    @Test
    public void signOutShowsLogin() {
        // Any non-empty token values, so there is something for sign-out to remove.
        prefs.edit().putString("oauth_token", "t").putString("oauth_token_secret", "s").commit();
        // Position 4 of the preference list is the sign-out entry.
        Robolectric.buildActivity(Preferences.class).setup().get().getListView().performItemClick(null, 4, 0);
        assertFalse(prefs.contains("oauth_token") || prefs.contains("oauth_token_secret") || DiscoApplication.isLogged());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("logout", false));
        // The flags must be exactly these two, nothing more.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        // Launcher given the logout intent must go to Login.
        Robolectric.buildActivity(Launcher.class, next).setup();
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
