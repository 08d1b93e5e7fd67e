/*
 * Uploads photos and videos from the device's media store into the account's camera folder and
 * skips names already there. onStartCommand picks the kinds wanted from the intent's action and
 * each kind's upload-type preference, and it also needs the storage permission. upload lists the
 * remote folder once, then calls uploadMedia for each kind. uploadMedia walks the rows that
 * CameraUploaderJob.getMediaToSync selects from the saved timestamp and path, and it moves that
 * saved position forward row by row.
 */
package pt.sapo.android.cloudpt.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.RuntimePermissionsHelper;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Uploads new camera photos and videos before Android N, where CameraUploaderJob is not used. A
 * new-picture action limits a run to photos and a new-video action to videos.
 */
public class CameraUploader extends Service {

	private static final String TAG = "CameraUploader";

	@Inject
	static Context mContext;

	@InjectPreference("camera_upload_type")
	String photoUploadType;

	@InjectPreference("video_upload_type")
	String videoUploadType;

	@InjectPreference("camera_upload_tstamp")
	long photoUploadTstamp;

	@InjectPreference("video_upload_tstamp")
	long videoUploadTstamp;

	@InjectPreference("camera_upload_data")
	String photoUploadData;

	@InjectPreference("video_upload_data")
	String videoUploadData;

	public static void start() {
		mContext.startService(new Intent(mContext, CameraUploader.class));
	}

	public static void stop() {
		mContext.stopService(new Intent(mContext, CameraUploader.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Example: a new-video action makes photos false, so only videos go, and only if
		// video_upload_type allows them; a null or any other action leaves both kinds to their
		// preferences.
		boolean photos = !Camera.ACTION_NEW_VIDEO.equals(intent.getAction()) && Utils.canTransferMedia(photoUploadType);
		boolean videos = !Camera.ACTION_NEW_PICTURE.equals(intent.getAction()) && Utils.canTransferMedia(videoUploadType);
		if ((photos || videos) && RuntimePermissionsHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			upload(photos, videos, startId);
		} else {
			// stopSelf(startId) ends the service only if no later start has come in, so a newer
			// run is not cut short.
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Background
	void upload(boolean photos, boolean videos, int startId) {
		// One run at a time; each reads the progress the previous one saved.
		synchronized (CameraUploader.class) {
			try {
				String dir = Api.getPhotoDir();
				// The remote names are gathered once and shared by both kinds; a local file whose
				// name is already there is not sent again.
				Set<String> remoteNames = new HashSet<>();
				for (JSONObject remoteFile : Api.getDirContents(dir)) {
					remoteNames.add(Api.fileName(remoteFile));
				}
				if (photos) {
					uploadMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, dir, remoteNames);
				}
				if (videos) {
					uploadMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, dir, remoteNames);
				}
			} catch (Exception e) {
				Log.d(TAG, "Error uploading", e);
			}
		}
		stopSelf(startId);
	}

	private void uploadMedia(Uri mediaUri, boolean photo, String dir, Set<String> remoteNames) throws IOException {
		Cursor media = photo ? CameraUploaderJob.getMediaToSync(mediaUri, photoUploadTstamp, photoUploadData)
				: CameraUploaderJob.getMediaToSync(mediaUri, videoUploadTstamp, videoUploadData);
		try {
			while (media.moveToNext()) {
				// Column 0 is read as the file path and column 1 as the timestamp.
				String localFile = media.getString(0);
				if (!remoteNames.contains(Api.fileName(localFile))) {
					try {
						Api.uploadCamera(localFile, dir);
					} catch (HttpResponseException hre) {
						// The server refuses the name: counted as done, like CameraUploaderJob.
						if (hre.getStatusCode() != HttpStatus.SC_NOT_ACCEPTABLE) {
							throw hre;
						}
					} catch (FileNotFoundException fnf) {
						Log.d(TAG, "file was deleted, but mediastore was not updated -> " + fnf.getMessage());
					}
				}
				// The position advances for every row reached, whether it was uploaded, skipped by
				// name, refused or missing; any other error ends the loop with the position at the
				// last row handled.
				if (photo) {
					photoUploadTstamp = media.getLong(1);
					photoUploadData = localFile;
				} else {
					videoUploadTstamp = media.getLong(1);
					videoUploadData = localFile;
				}
			}
		} finally {
			media.close();
		}
	}
}
