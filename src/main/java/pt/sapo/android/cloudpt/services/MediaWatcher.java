/*
 * Starts an upload whenever the external image or video media store changes, for as long as this
 * service is running. onCreate registers one content observer per store. Each change starts
 * CameraUploader with the new-picture or new-video action that matches the store. onDestroy
 * unregisters both observers, and the static start and stop calls drive this lifecycle through the
 * injected context.
 */
package pt.sapo.android.cloudpt.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.common.Log;

public class MediaWatcher extends Service {

	private static final Uri IMAGES_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	private static final Uri VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Kept so that onDestroy can unregister the same observer instances that onCreate registered.
	 */
	private ContentObserver imagesObserver;
	private ContentObserver videosObserver;

	/**
	 * Must be injected before start or stop is called, since both build their Intent from it.
	 */
	@Inject
	static Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only ever started, never bound, so binding gets no interface.
		return null;
	}

	public static void start() {
		mContext.startService(new Intent(mContext, MediaWatcher.class));
	}

	public static void stop() {
		mContext.stopService(new Intent(mContext, MediaWatcher.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The true argument also reports changes to the URIs of individual items under the store
		// URI, not just to the store URI itself.
		getContentResolver().registerContentObserver(IMAGES_CONTENT_URI, true,
				imagesObserver = new ContentObserver(null) {

					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						Log.d(this, "changes to " + IMAGES_CONTENT_URI);

						startService(new Intent(MediaWatcher.this, CameraUploader.class)
								.setAction(android.hardware.Camera.ACTION_NEW_PICTURE));
					}
				});

		getContentResolver().registerContentObserver(VIDEO_CONTENT_URI, true,
				videosObserver = new ContentObserver(null) {

					@Override
					public void onChange(boolean selfChange) {
						super.onChange(selfChange);
						Log.d(this, "changes to " + VIDEO_CONTENT_URI);

						startService(new Intent(MediaWatcher.this, CameraUploader.class)
								.setAction(android.hardware.Camera.ACTION_NEW_VIDEO));
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		getContentResolver().unregisterContentObserver(imagesObserver);
		getContentResolver().unregisterContentObserver(videosObserver);
	}
}
