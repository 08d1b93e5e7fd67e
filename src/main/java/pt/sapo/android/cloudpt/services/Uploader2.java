/*
 * An Android service that uploads queued files one at a time through Api.upload, holding the work
 * in a static queue of {file URI, destination path} pairs. Callers enqueue through the static
 * upload method, which then starts the service. onCreate reloads the pairs saved in the injected
 * "toUpload" preference and runs the upload loop. The loop drains the queue, rewrites the saved
 * list after each upload and stops the service when the queue is empty. If an exception occurs
 * while Api.uploading is set, the failed pair and the rest of the queue are saved for the next
 * start.
 */
package pt.sapo.android.cloudpt.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.enums.Notification;
import pt.sapo.android.cloudpt.ui.Uploads;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Uploader2 extends Service {
	
	@Inject
	static Context context;
	
	/**
	 * Each element is {file URI string, destination path}; it is static so the static enqueue
	 * methods and the running service share it.
	 */
	static ConcurrentLinkedQueue<String[]> toUpload = new ConcurrentLinkedQueue<String[]>();
	
	/**
	 * Holds two-element arrays mirroring the queue; onCreate reads it to recover pending uploads,
	 * and persistUpload and cancelAll replace it.
	 */
	@InjectPreference("toUpload")
	static JSONArray persistUpload;
	
	/**
	 * Pair currently being uploaded, which getUploads lists first; it becomes null once the queue
	 * drains, because the loop condition assigns each poll result here.
	 */
	private static String[] currentUploadRequest;

	NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused: the service is stopped and no binder is returned.
		context.stopService(new Intent(context, Uploader2.class));
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		context.stopService(new Intent(context, Uploader2.class));
	}

	@Override
    public boolean onUnbind(Intent intent){
		// On Android O and later a service started with startForegroundService must call
		// startForeground, which happens below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, Uploader2.class));
		} else {
			context.startService(new Intent(context, Uploader2.class));
		}

		android.app.Notification notification =
			new NotificationCompat.Builder(this, Notification.UPLOAD.getId())
            	.setContentTitle(getString(R.string.uploading))
            	.setContentText("" + (toUpload.size() + 1) + " " + getString(R.string.files))
            	.setSmallIcon(R.drawable.ic_menu_upload)
            	.setWhen(System.currentTimeMillis())
            	.setOngoing(true)
            	.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Uploads.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0))
            	.setPriority(Notification.UPLOAD.getImportance())
            	.build();
		
		startForeground(Constants.Notifications.UPLOADS, notification);
		
        // Returning true makes the system call onRebind, which stops the service, on a later bind.
        return true;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		if (notificationManager == null) {
			notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		}
		
		android.app.Notification notification =
			new NotificationCompat.Builder(this, Notification.UPLOAD.getId())
            	.setContentTitle(getString(R.string.uploading))
            	.setContentText("" + (toUpload.size()) + " " + getString(R.string.files))
            	.setSmallIcon(R.drawable.ic_menu_upload)
            	.setWhen(System.currentTimeMillis())
            	.setOngoing(true)
            	.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Uploads.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0))
            	.setPriority(Notification.UPLOAD.getImportance())
            	.build();
		
		startForeground(Constants.Notifications.UPLOADS, notification);
		
		Log.d("Uploader2", "will upload: " + persistUpload);
		Log.d("Uploader2", "recovering pending uploads " + persistUpload);
		// A malformed saved entry is logged and skipped, and entries whose file is already queued
		// are dropped; for example, [["a","/x"],["a","/y"]] queues only {a, /x}.
		int i = 0;
		while (i < persistUpload.length()) {
		    try {
		    	JSONArray p = persistUpload.getJSONArray(i);
				if (!alreadyQueued(p.getString(0))) {
					toUpload.add(new String[] {p.getString(0), p.getString(1)});
				}
		    } catch (JSONException e) {
				Log.e("Uploader2", "Error recovering stored uploads", e);
		    }
			i++;
		}
		upload();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			startForeground(Constants.Notifications.UPLOADS,
				new NotificationCompat.Builder(this, Notification.UPLOAD.getId())
	            	.setContentTitle(getString(R.string.uploading))
	            	.setContentText("" + (toUpload.size()) + " " + getString(R.string.files))
	            	.setSmallIcon(R.drawable.ic_menu_upload)
	            	.setWhen(System.currentTimeMillis())
	            	.setOngoing(true)
	            	.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Uploads.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0))
	            	.setPriority(Notification.UPLOAD.getImportance())
	            	.build()
			);
		}
	    // The system will not recreate the service after killing it; pending work comes back only
	    // through the saved preference the next time onCreate runs.
	    return Service.START_NOT_STICKY;
	}

	@Background
	void upload(){
		
		// Waits two seconds before draining the queue; an interruption just ends the wait early.
		try { Thread.sleep(2000); } catch (InterruptedException e) { }
		
		try {
			if (notificationManager == null) {
				notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			}
			
			while( (currentUploadRequest = toUpload.poll()) != null) {
	
				if (currentUploadRequest.length < 2) {
					continue;
				}
				Log.d("Uploader2", "sending " + currentUploadRequest[0]);
				Uri uploadFile = Uri.parse(currentUploadRequest[0]);
				
				// An unsendable URI is skipped without an upload, so the next rewrite of the saved
				// list no longer contains it.
				if (!Utils.canSendUri(uploadFile, true)) {
					Log.d("Uploader2", "sending false " + currentUploadRequest[0]);
					continue;
				}
				Log.d("Uploader2", "sending true " + currentUploadRequest[0]);
				Api.upload(uploadFile, currentUploadRequest[1]);
				// The saved list is rebuilt from the remaining queue only, because the pair just
				// uploaded has already been polled out.
				persistUpload(null);
				
				// A URI containing the external cache directory path anywhere in its text is
				// treated as a temporary copy and deleted after its upload.
				if (currentUploadRequest[0].indexOf(getExternalCacheDir().getAbsolutePath()) >=0) {
					// temp file, should remove
					Log.d("Uploader", "removing tmp file " + currentUploadRequest[0]);
					new File(uploadFile.getPath()).delete();
				}
			}
			
			context.stopService(new Intent(context, Uploader2.class));
		
		} catch (Exception e) {
			Log.d("Uploader", "error uploading " + (currentUploadRequest.length > 0 ? currentUploadRequest[0] : "unknown") , e);
			context.stopService(new Intent(context, Uploader2.class));
			// Skipped when cancelAll has cleared Api.uploading. Otherwise the failed pair is saved
			// ahead of the remaining queue, and the queue is cleared so the next onCreate recovers
			// them in order.
			if (Api.uploading) {
				notificationManager.notify(Constants.Notifications.UPLOADS,
					new NotificationCompat.Builder(this, Notification.UPLOAD.getId())
					 	.setContentTitle(getString(R.string.uploading))
					 	.setContentText(getString(R.string.resume_later))
					 	.setSmallIcon(R.drawable.ic_menu_upload)
					 	.setWhen(System.currentTimeMillis()).build());
				persistUpload(currentUploadRequest);
				toUpload.clear();
			}
		}
		
		stopSelf();
	}

	/**
	 * Builds a new array: first the current pair, if it has two fields, then every queued pair
	 * with two fields, in queue order. For example, current {a, /x} with queue [{b, /y}] gives
	 * [["a","/x"],["b","/y"]].
	 */
	private void persistUpload(String[] current) {
		JSONArray tmp = new JSONArray();
		if (current != null && current.length >= 2) {
			tmp.put(new JSONArray().put(current[0]).put(current[1]));
		}
		for (String[] next : toUpload) {
			Log.d("Uploader", "toUpload appending= " + Arrays.toString(next));
			if (next.length < 2) {
				continue;
			}
			tmp.put(new JSONArray().put(next[0]).put(next[1]));
		}
		Log.d("Uploader", "toUpload = " + tmp);
		persistUpload = tmp;
	}

	public static void upload(Context context, String[] fileNames, String toPath) {
		// Null or empty input is ignored and does not start the service.
		if (fileNames == null || toPath == null || fileNames.length == 0) {
			return;
		}
		Log.d("Uploader", "onStart: " + Arrays.toString(fileNames));
		for (String f : fileNames) {
			// Duplicates are matched by file URI only, so the same file sent to a second path is
			// dropped; the pair currently uploading is not checked.
			if (alreadyQueued(f)) {
				continue;
			}
			toUpload.add(new String[] {f, toPath});
		}
		Log.d("Uploader", "upload: " + Arrays.toString(fileNames));
		startUploading();
	}
	
	/**
	 * Starting an already running service only reaches onStartCommand, which refreshes the
	 * foreground notification.
	 */
	public static void startUploading() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, Uploader2.class));
		} else {
			context.startService(new Intent(context, Uploader2.class));
		}
	}

	/**
	 * Linear scan of the queue that compares only the first field of each pair.
	 */
	private static boolean alreadyQueued(String fileName) {
		for (String[] file : toUpload) {
			if (fileName.equals(file[0])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new list, but it holds the same array objects as the queue and the current
	 * request.
	 */
	public static List<String[]> getUploads() {
		
		ArrayList<String[]> uploads = new ArrayList<String[]>();
		if (currentUploadRequest != null) {
			uploads.add(currentUploadRequest);
		}
		if (toUpload != null && toUpload.size() > 0) {
			uploads.addAll(toUpload);
		}
		
		return uploads;
	}
	
	/**
	 * Empties both the queue and the saved list; clearing Api.uploading also stops the failure
	 * path in upload from saving anything.
	 */
	public static void cancelAll() {
		toUpload.clear();
		persistUpload = new JSONArray();
		Api.uploading = false;
	}

	

}
