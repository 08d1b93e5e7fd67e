/*
 * Restarts media watching and camera uploads when the device finishes booting or its connectivity
 * changes, choosing scheduled jobs on Android N and later and directly started components on older
 * releases. On a connectivity change, the stored photo and video upload types decide whether the
 * work starts or, before N, stops. When a connection is present, the stored upload queue is
 * resumed and the stored download queue is handed to the downloader and then emptied.
 */
package pt.sapo.android.cloudpt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.services.CameraUploader;
import pt.sapo.android.cloudpt.services.CameraUploaderJob;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.services.MediaWatcher;
import pt.sapo.android.cloudpt.services.NewMediaListener;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    // Every read and write of these fields goes to the shared preferences through the InjectPreferences aspect.
    @InjectPreference("camera_upload_type")
    String photoUploadType;
    @InjectPreference("video_upload_type")
    String videoUploadType;
    @InjectPreference("toUpload")
    JSONArray persistUpload;
    @InjectPreference("toDownload")
    JSONArray toDownload;

    @Override
    public void onReceive(Context context, Intent intent) {
        // On boot the work starts without checking the upload type preferences, unlike the
        // connectivity branch below.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NewMediaListener.scheduleJob(context);
                CameraUploaderJob.scheduleJobImmediately(context, null);
            } else {
                MediaWatcher.start();
                CameraUploader.start();
            }
        } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // connection state changed
            if(Utils.canTransferMedia(photoUploadType) || Utils.canTransferMedia(videoUploadType)) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    NewMediaListener.scheduleJob(context);
                    CameraUploaderJob.scheduleJobImmediately(context, null);
                } else {
                    MediaWatcher.start();
                    CameraUploader.start();
                }
            } else {
                // From N on nothing is cancelled here, so jobs that were already scheduled stay
                // scheduled.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    MediaWatcher.stop();
                    CameraUploader.stop();
                }
            }

            // we have connection, check for any pending uploads and downloads.
            if(Utils.isConnected()) {
                // Only the queue's size is tested here; its entries are not passed to the
                // uploader.
                if(persistUpload.length() > 0) {
                    Uploader2.startUploading();
                }
                if(toDownload.length() > 0) {
                    Log.d(TAG, "will Download: " + toDownload);
                    ArrayList<JSONObject> downloads = new ArrayList<>();
                    // An entry that is not a JSON object is logged and skipped. With three entries
                    // where the second is malformed, two are downloaded and all three are still
                    // dropped at the reset below.
                    for (int i = 0; i < toDownload.length(); ++i) {
                        try {
                            downloads.add(toDownload.getJSONObject(i));
                        } catch (JSONException e) {
                            Log.d(TAG, "error processing stores downloads", e);
                        }
                    }
                    Downloader.download(downloads);
                    // Resetting the field stores an empty queue, so the next connectivity change
                    // does not submit the same downloads again.
                    toDownload = new JSONArray();
                }
            }
        }
    }
}
