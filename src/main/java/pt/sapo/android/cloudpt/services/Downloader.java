/*
 * Runs queued file downloads in a foreground Android service. The static download methods tag each
 * new JSON file descriptor, add it to a shared concurrent queue unless its path is already queued,
 * and start the service. onCreate posts the ongoing notification and calls download(), which polls
 * the queue one file at a time, refreshes the file count, checks the file with Utils.canDownload,
 * and then either downloads it or posts an error notification. If an exception occurs while
 * Api.downloading is set, the current file and the rest of the queue are handed to persistDownload
 * and the queue is cleared; cancelAll empties both.
 */
package pt.sapo.android.cloudpt.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.Downloads;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Operators;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Downloader extends Service {

    /**
     * Static so that the static enqueue, cancel and listing methods can start and stop the service
     * without an instance; download() also uses it for strings and for the main looper.
     */
    @Inject
    static Context context;
    /**
     * Fetched lazily in both onCreate and download(), so either one can run first.
     */
    NotificationManager notificationManager;
    /**
     * Static so getDownloads can report it. The loop's final poll returns null, so after a normal
     * finish it is null and getDownloads lists only queued files; after an exception it still
     * holds the file that failed.
     */
    private static JSONObject currentFile;
    /**
     * Set only on API 26 and later, where notifications built with the "meo-cloud" channel id need
     * this channel to exist.
     */
    NotificationChannel chan;

    /**
     * Shared by the static enqueuers and the polling loop; a concurrent queue lets files be added
     * while download() is draining it.
     */
    static ConcurrentLinkedQueue<JSONObject> toDownload = new ConcurrentLinkedQueue<JSONObject>();

    /**
     * Returns no interface and stops the service, so binding gives a client nothing to call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        context.stopService(new Intent(context, Downloader.class));
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        context.stopService(new Intent(context, Downloader.class));
    }

    /**
     * Restarts the service and puts it back in the foreground after the last client unbinds.
     * Returning true asks for onRebind on the next bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        // On API 26 and later, a service started with startForegroundService must call
        // startForeground soon afterwards, which is done just below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, Downloader.class));
        } else {
            context.startService(new Intent(context, Downloader.class));
        }
        // restart downloads
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The count is the queue size plus one, for the file being worked on; this is the same
            // notification that onCreate, onStartCommand and the loop build.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "meo-cloud");
            Notification note = builder.setContentTitle(getString(R.string.downloading))
                    .setOngoing(true)
                    .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                    .setSmallIcon(R.drawable.ic_menu_save)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                    .build();
            startForeground(Constants.Notifications.DOWNLOADS, note);
        } else {
            startForeground(Constants.Notifications.DOWNLOADS,
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.downloading))
                            .setOngoing(true)
                            .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                            .setSmallIcon(R.drawable.ic_menu_save)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                            .build());

        }

        return true;
    }


    @InjectPreference("toDownload")
    static JSONArray persistDownload;

    @Override
    public void onCreate() {
        super.onCreate();
        if( this.notificationManager == null ) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // The channel must be created before the "meo-cloud" builder below posts anything, or the
        // notification has no valid channel on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "MEO Cloud";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            chan = new NotificationChannel("meo-cloud", name, importance);

            notificationManager.createNotificationChannel(chan);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "meo-cloud");
            Notification note = builder.setContentTitle(getString(R.string.downloading))
                    .setOngoing(true)
                    .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                    .setSmallIcon(R.drawable.ic_menu_save)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                    .build();
            // Entering the foreground before download() is called meets the startForegroundService
            // deadline even though download() first sleeps.
            startForeground(Constants.Notifications.DOWNLOADS, note);

        } else {
            startForeground(Constants.Notifications.DOWNLOADS,
                    new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.downloading))
                            .setOngoing(true)
                            .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                            .setSmallIcon(R.drawable.ic_menu_save)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                            .build());
        }
        // Draining starts only here, once per service creation. Later start commands do not call
        // download(); files they enqueue are picked up by the loop if it is still polling.
        download();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "meo-cloud");
                Notification note = builder.setContentTitle(getString(R.string.downloading))
                        .setOngoing(true)
                        .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                        .setSmallIcon(R.drawable.ic_menu_save)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                        .build();
                startForeground(Constants.Notifications.DOWNLOADS, note);

            } else {
                startForeground(Constants.Notifications.DOWNLOADS,
                        new NotificationCompat.Builder(this)
                                .setContentTitle(getString(R.string.downloading))
                                .setOngoing(true)
                                .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                                .setSmallIcon(R.drawable.ic_menu_save)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                                .build());
            }

        }

        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Drains the whole queue, then stops the service and removes the progress notification. On the
     * exception path it either hands the remaining work to persistDownload or just cancels the
     * notification.
     */
    @Background
    void download() {

        if( this.notificationManager == null ) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        try {
            // Waits one second before the first poll; an interrupt only shortens the wait.
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }

        try {
            // The notification is rebuilt for each file, so its count goes down as the loop runs.
            // For example, after polling one of three queued files it shows 2 + 1 = 3 files.
            while ((currentFile = toDownload.poll()) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "meo-cloud");
                    Notification note = builder.setContentTitle(getString(R.string.downloading))
                            .setOngoing(true)
                            .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                            .setSmallIcon(R.drawable.ic_menu_save)
                            .setWhen(System.currentTimeMillis())
                            .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                            .build();
                    startForeground(Constants.Notifications.DOWNLOADS, note);

                } else {
                    startForeground(Constants.Notifications.DOWNLOADS,
                            new NotificationCompat.Builder(this)
                                    .setContentTitle(getString(R.string.downloading))
                                    .setOngoing(true)
                                    .setContentText((toDownload.size() + 1) + " " + getString(R.string.files))
                                    .setSmallIcon(R.drawable.ic_menu_save)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Downloads.class), Intent.FLAG_ACTIVITY_NEW_TASK))
                                    .build());
                }

                // pair[0] holds an error message, or null when the file may be downloaded; pair[1]
                // holds an optional ready-made Notification for that error.
                Object[] pair = Utils.canDownload(currentFile);
                String errorMsg = (String) pair[0];
                if (errorMsg == null) {
                    Api.downloadFile(currentFile);
                    final String info = context.getString(R.string.added_offline, Api.fileName(currentFile));
                    // optString returns an empty string when localPath is absent, so the toast
                    // appears only for files with no local path. It is posted to the main looper
                    // because a Toast must be shown there.
                    if (TextUtils.isEmpty(currentFile.optString("localPath"))) {
                        // show the message on the main thread
                        new Handler(context.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(Downloader.this, info, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    Notification n = (Notification) pair[1];
                    // With no prepared notification, a plain alert is built from the error text,
                    // and its content intent is an empty Intent.
                    if (n == null) {
                        n = new NotificationCompat.Builder(this, "meo-cloud")
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(errorMsg)
                                .setSmallIcon(R.drawable.ic_dialog_alert)
                                .setWhen(System.currentTimeMillis())
                                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK))
                                .build();
                    }
                    // The id comes from the message's hash, so a repeat of the same error replaces
                    // its earlier notification, while different errors each get their own.
                    notificationManager.notify(errorMsg.hashCode(), n);
                }
            }
            context.stopService(new Intent(context, Downloader.class));
            notificationManager.cancel(Constants.Notifications.DOWNLOADS);
        } catch (Exception e) {
            context.stopService(new Intent(context, Downloader.class));

            // cancelAll clears Api.downloading, so a failure after a cancel only removes the
            // notification and saves nothing.
            if (Api.downloading) {
                Log.e("Downloader", "Error downloading", e);
                notificationManager.notify(Constants.Notifications.DOWNLOADS,
                        new NotificationCompat.Builder(this, "meo-cloud")
                                .setContentTitle(getString(R.string.downloading))
                                .setContentText(getString(R.string.resume_later))
                                .setSmallIcon(R.drawable.ic_menu_save)
                                .setWhen(System.currentTimeMillis())
                                .build());
                // Keeps the order, with the failed file first. For example, failing on b while c
                // and d are still queued gives [b, c, d].
                JSONArray remaining = new JSONArray();
                remaining.put(currentFile);
                for (JSONObject jsonObject : toDownload) {
                    Log.d("Downloader", "toDownload appending= " + jsonObject);
                    remaining.put(jsonObject);
                }

                Log.d("Downloader", "toDownload = " + remaining);
                persistDownload = remaining;
                // The queue is emptied once its contents are in persistDownload, so nothing is
                // held twice.
                toDownload.clear();
            } else {
                notificationManager.cancel(Constants.Notifications.DOWNLOADS);
            }

        }

        // Runs on every path, after either the success branch or the catch block.
        stopSelf();
    }

    /**
     * Same as the two-argument version with DownloadType.cache.
     */
    @Deprecated
    public static void download(ArrayList<JSONObject> files) {
        download(files, DownloadType.cache);
    }

    public static void download(ArrayList<JSONObject> files, DownloadType downloadType) {

        // An empty list, as judged by Operators.isEmpty, queues nothing and does not start the
        // service.
        if (!Operators.isEmpty(files)) {

            for (JSONObject file : files) {
                try {
                    // Duplicates are found by path among queued files only. The file currently
                    // downloading has already been polled, so the same path can be queued again.
                    if (!alreadyQueued(file)) {
                        file.put("downloading", true);
                        file.put("downloadType", downloadType.name());
                        toDownload.add(file);
                    }
                } catch (JSONException e) {
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, Downloader.class));
            } else {
                context.startService(new Intent(context, Downloader.class));
            }
        } else {
            Log.d("Downloader", "========================================= no download files !");
        }
    }

    /**
     * Matches on optString("path"), which returns an empty string when the key is absent, so any
     * two files without a path count as duplicates.
     */
    static private boolean alreadyQueued(final JSONObject file) {
        return Utils.any(toDownload, new Utils.Predicate<JSONObject>() {

            @Override
            public Boolean apply(JSONObject input) {
                return input.optString("path").equals(file.optString("path"));
            }
        });
    }

    /**
     * The file already polled is not stopped. The loop ends after it because the queue is now
     * empty, and clearing Api.downloading keeps a failure from saving the list again.
     */
    public static void cancelAll() {
        toDownload.clear();
        persistDownload = new JSONArray();
        Api.downloading = false;
    }

    /**
     * Returns a new list: the file in progress first, if any, then the queued files in polling
     * order. Changes to the list do not change the queue.
     */
    public static List<JSONObject> getDownloads() {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        if (currentFile != null) {
            result.add(currentFile);
        }
        if (toDownload != null && toDownload.size() > 0) {
            result.addAll(toDownload);
        }
        return result;
    }

}
