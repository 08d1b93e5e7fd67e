/*
 * Uploads new camera photos and videos from the media store to a remote photo directory as a
 * scheduled job. onStartJob queries the media store for items added since the last upload, queues
 * each path not already queued, counts them per kind and shows a progress notification. If
 * anything is queued and no upload is running, uploadMedia drains the queue on a background
 * thread. Each handled item advances the preference-backed timestamp and path fields, so later
 * queries skip it, and lowers the counters that drive the notification. onDestroy stops a running
 * uploader through a marker item, and the static methods schedule or cancel the job.
 */
package pt.sapo.android.cloudpt.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.NonRepeatableRequestException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.enums.JobServiceID;
import pt.sapo.android.cloudpt.enums.Notification;
import pt.sapo.android.cloudpt.ui.Preferences;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.RuntimePermissionsHelper;
import pt.sapo.android.cloudpt.utils.Tuples;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.db.EmptyCursor;

/**
 * JobService that uploads new camera photos and videos from the media store.
 * It can be triggered by events (new photo, new video) and uploads the pending media in a batch.
 */
@TargetApi(Build.VERSION_CODES.N)
public class CameraUploaderJob extends JobService {

  private static final String TAG = CameraUploader.class.getSimpleName();

  /**
   * Key for the triggering action in the job extras, written by scheduleJobImmediately and read by
   * onStartJob.
   */
  private static String actionBundleKey = "action";

  /**
   * Id of the single progress notification, used both to show and to cancel it.
   */
  private static final int MEDIA_UPLOADS = 4;

  /**
   * Static so the static getMediaToSync can reach the content resolver; it must be injected before
   * that method is called.
   */
  @Inject
  static Context mContext;

  @InjectPreference("camera_upload_type")
  String photoUploadType;

  @InjectPreference("video_upload_type")
  String videoUploadType;

  /**
   * DATE_ADDED of the last handled photo, used as the query start when no pending value is held;
   * the matching path field below is excluded from that query.
   */
  @InjectPreference("camera_upload_tstamp")
  long photoUploadTstamp;

  @InjectPreference("video_upload_tstamp")
  long videoUploadTstamp;

  @InjectPreference("camera_upload_data")
  String photoUploadData;

  @InjectPreference("video_upload_data")
  String videoUploadData;

  /**
   * Newest item already queued, per kind. Repeated onStartJob calls resume after queued items
   * rather than after uploaded ones; zero or empty values fall back to the preferences.
   */
  volatile String lastPendingPhotoData;
  volatile long lastPendingPhotoTimestamp;
  volatile String lastPendingVideoData;
  volatile long lastPendingVideoTimestamp;

  /**
   * FIFO shared by onStartJob and the background uploader, created in onCreate; UploadData
   * equality is by path, so contains() detects a file already queued.
   */
  BlockingQueue<UploadData> queue;

  /**
   * True while the upload loop runs; it stops onStartJob from starting a second loop and tells
   * uploadMedia whether to call jobFinished.
   */
  volatile boolean running;

  /**
   * Items queued but not yet handled, changed under the queue lock; they form the notification
   * text, and both at zero means the work is done.
   */
  volatile int totalPhotosUploading;
  volatile int totalVideosUploading;

  NotificationManager notificationManager;

  /**
   * Parameters of the latest start, which uploadMedia passes to jobFinished.
   */
  private JobParameters instanceParams;

  /**
   * Returns true while the background upload goes on. Example: extras with ACTION_NEW_PICTURE set
   * tryVideos to false, so only photos are scanned.
   */
  public boolean onStartJob(JobParameters params) {
    instanceParams = params;
    Log.d(TAG, "onStartJob");
    if(RuntimePermissionsHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      Log.d(TAG, "Permissions OK");
      boolean tryPhotos = true;
      boolean tryVideos = true;
      if(params.getExtras() != null) {
        if(Camera.ACTION_NEW_PICTURE.equals(params.getExtras().getString(actionBundleKey))) {
          tryVideos=false;
        }
        if(Camera.ACTION_NEW_VIDEO.equals(params.getExtras().getString(actionBundleKey))) {
          tryPhotos=false;
        }
        Log.d(TAG, "onStartJob action="+params.getExtras().getString(actionBundleKey));
      }
      // A kind is also skipped when its upload-type preference does not allow transfer at this
      // moment.
      tryPhotos = tryPhotos && Utils.canTransferMedia(photoUploadType);
      tryVideos = tryVideos && Utils.canTransferMedia(videoUploadType);
      Log.d(TAG, "onStartJob photo="+tryPhotos+", video="+tryVideos);
      if(tryPhotos) {
        if (lastPendingPhotoTimestamp <= 0) {
          lastPendingPhotoTimestamp = photoUploadTstamp;
        }
        if (TextUtils.isEmpty(lastPendingPhotoData)) {
          lastPendingPhotoData = photoUploadData;
        }
        Cursor photos = getMediaToSync(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastPendingPhotoTimestamp, lastPendingPhotoData);
        // Column 0 is DATA and column 1 is DATE_ADDED, per the query projection; rows come oldest
        // first, so the pending markers end on the newest row.
        while (photos.moveToNext()) {
          lastPendingPhotoTimestamp = photos.getLong(1);
          lastPendingPhotoData = photos.getString(0);
          UploadData ud = new UploadData(lastPendingPhotoData, lastPendingPhotoTimestamp, true);
          synchronized (queue) {
            // A file still queued from an earlier start is neither added nor counted again.
            if (!queue.contains(ud)) {
              totalPhotosUploading++;
              queue.add(ud);
            }
          }
        }
        photos.close();
      }
      if (tryVideos) {
        if (lastPendingVideoTimestamp <= 0) {
          lastPendingVideoTimestamp = videoUploadTstamp;
        }
        if (TextUtils.isEmpty(lastPendingVideoData)) {
          lastPendingVideoData = videoUploadData;
        }
        Cursor videos = getMediaToSync(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, this.lastPendingVideoTimestamp, this.lastPendingVideoData);
        while (videos.moveToNext()) {
          lastPendingVideoTimestamp = videos.getLong(1);
          lastPendingVideoData = videos.getString(0);
          UploadData ud = new UploadData(lastPendingVideoData, lastPendingVideoTimestamp, false);
          synchronized (queue) {
            if (!queue.contains(ud)) {
              totalVideosUploading++;
              queue.add(ud);
            }
          }
        }
        videos.close();
      }

      // When a loop is already running, the new items simply join its queue.
      if((tryPhotos || tryVideos) && thereIsStuffToUploadAndNotify()) {
        if(!running) {
          running = true;
          uploadMedia();
        }
      }
      else {
        // Nothing queued: the notification has been cancelled and the job ends without a
        // reschedule.
        jobFinished(params, false);
        return false;
      }

    }
    else {
      Log.d(TAG, "No Permissions to access storage.");
      jobFinished(params, false);
      return false;
    }

    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    // Returning false asks the scheduler not to reschedule a job it stops.
    return false;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    queue = new LinkedBlockingQueue<>();
    if (notificationManager == null) {
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
  }


  /**
   * Selects rows whose path contains DCIM or "/100" or whose bucket starts with Camera, larger
   * than 10000 bytes, added at or after tstamp and not at path data. Using >= keeps files that
   * share a second with the last upload: after a.jpg at 1000, b.jpg at 1000 is still returned
   * while a.jpg is excluded.
   */
  public static Cursor getMediaToSync(Uri mediaUri, long tstamp, String data) {
    Cursor mediaCursor = mContext.getContentResolver().query(mediaUri,
        new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE},
        "( " + MediaStore.MediaColumns.DATA + " LIKE ? OR " + MediaStore.MediaColumns.DATA + " LIKE ? OR " + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " LIKE ? ) AND " + MediaStore.MediaColumns.DATE_ADDED  + " >= ? AND " + MediaStore.MediaColumns.SIZE + " > ? AND " + MediaStore.MediaColumns.DATA + " <> ?", /* ignore small files and check they are from camera directory */
        new String[]{"%DCIM%", "%/100%", "Camera%", tstamp + "", "10000", TextUtils.isEmpty(data) ? "" : data},
        MediaStore.MediaColumns.DATE_ADDED + " ASC, " + MediaStore.MediaColumns.DATA + " ASC"
    );
    // A null from the resolver becomes an EmptyCursor, so callers iterate without a null check.
    if (mediaCursor == null) {
      return new EmptyCursor();
    }
    return mediaCursor;
  }


  /**
   * Reads the remote directory once into a set of file names; queued files already present
   * remotely are not sent again but still advance the markers.
   */
  @Background
  void uploadMedia() {
    running = true;
    boolean reschedule = false;
    UploadData uploading = null;
    try {
      String dir = Api.getPhotoDir();
      JSONObject[] remoteFiles = Api.getDirContents(dir);
      Set<String> remotePaths = new HashSet<>();
      for (JSONObject remoteFile : remoteFiles) {
        String remoteFileName = Api.fileName(Api.Fields.path.optString(remoteFile));
        remotePaths.add(remoteFileName);
        Log.d(TAG, "uploadMedia remote paths="+remoteFileName);
      }

      Log.d(TAG, "uploadMedia: going to enter while");
      // take() blocks until an item arrives; the loop ends by returning when no work remains, when
      // canUpload refuses an item, or on an exception.
      while ((uploading = queue.take()) != null) { // blocks until an item is available
        // The stop marker from onDestroy has a null kind, so canUpload rejects it.
        if(!canUpload(uploading)){
          // A real item, not the stop marker, goes back in the queue, still counted, for a later run.
          if (uploading._3 != null) {
            queue.add(uploading);
          }
          return;
        }
        Log.d(TAG, "uploadMedia: entered while");
        boolean photoUpload = uploading._3;
        String localFile = uploading._1;
        String remoteFileName = Api.fileName(localFile);
        Log.d(TAG, "uploadMedia uploading =" + uploading);
        long lastModified = uploading._2;
        // Allows three attempts. Only a NonRepeatableRequestException cause retries, after a
        // two-second wait; a 406 response or a missing local file counts as done. Example: two
        // retryable failures take retry from 3 to 1, and the third attempt can still succeed.
        int retry = 3;
        while (retry > 0 && !remotePaths.contains(remoteFileName)) {
          try {
            Api.uploadCamera(localFile, dir);
            break;
          } catch (HttpResponseException hre) {
            if (hre.getStatusCode() == HttpStatus.SC_NOT_ACCEPTABLE) {
              // ignore this error
              Log.d(TAG, "ignoring 406 error in photo upload");
              break;
            } else {
              throw hre;
            }
          } catch (ClientProtocolException cpe) {
            if (cpe.getCause() instanceof NonRepeatableRequestException) {
              Thread.sleep(2000);
              retry--;
              Log.d(TAG, "uploadMedia will retry fn=" + remoteFileName + ", retry =" + retry);
            }
            // A third retryable failure leaves retry at 0 and rethrows, so the outer catch
            // requeues the item and asks for a reschedule.
            if (retry <= 0 || !(cpe.getCause() instanceof NonRepeatableRequestException)) {
              throw cpe;
            }
          } catch (FileNotFoundException fnf) {
            Log.d(TAG, "uploadMedia file was deleted, but mediastore was not updated -> " + fnf.getMessage());
            break;
          }
        }

        // The markers move only after an item is handled, so the next query starts just past it.
        if (photoUpload) {
          photoUploadTstamp = lastModified;
          photoUploadData = localFile;
          synchronized (queue) {
            totalPhotosUploading--;
          }
        } else {
          videoUploadTstamp = lastModified;
          videoUploadData = localFile;
          synchronized (queue) {
            totalVideosUploading--;
          }
        }
        // Refreshes the notification with the remaining counts; when both reach zero the
        // notification is cancelled and the loop ends.
        if (!thereIsStuffToUploadAndNotify()) {
          return;
        }
      }
    } catch (Exception e) {
      Log.d(TAG, "Error uploading", e);
      // The item being sent goes back in the queue, still counted, and the job runs again later.
      if (uploading != null) {
        queue.add(uploading);
      }
      reschedule = true;
    } finally {
      if (notificationManager == null) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      }
      Log.d(TAG, "cancelled notification");
      notificationManager.cancel(MEDIA_UPLOADS);
      Log.d(TAG, "uploadMedia quitting uploader thread");
      // onDestroy clears running first, in which case jobFinished is skipped.
      if(running) {
        jobFinished(instanceParams, reschedule);
      }
      running = false;
    }
  }

  /**
   * Repeats onStartJob's per-kind preference check at upload time, because the allowed transfer
   * mode may change while items wait.
   */
  boolean canUpload(UploadData uploading) {
    if(uploading._3 == null) {
      Log.d(TAG, "canUpload: uploadData null");
      return false;
    }
    else if(uploading._3) {
      return Utils.canTransferMedia(photoUploadType);
    }
    else {
      return Utils.canTransferMedia(videoUploadType);
    }
  }

  /**
   * Example: 2 photos and 1 video give "2 " + photos text + and text + "1 " + videos text. With
   * both counts at zero it cancels the notification and returns false.
   */
  boolean thereIsStuffToUploadAndNotify() {
    if (notificationManager == null) {
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    String msg = null;
    if (totalPhotosUploading > 0) {
      msg = totalPhotosUploading + " " + getString(R.string.photos);
    }
    if (totalVideosUploading > 0) {
      if (msg != null) {
        msg += getString(R.string.and);
      }
      else {
        msg = "";
      }
      msg += totalVideosUploading + " " + getString(R.string.videos);
    }
    if (msg == null) {
      notificationManager.cancel(MEDIA_UPLOADS);
      return false;
    }
    else {
      notificationManager.notify(MEDIA_UPLOADS, new NotificationCompat.Builder(this, Notification.UPLOAD.getId())
          .setContentTitle(getString(R.string.uploading))
          .setContentText(msg)
          .setSmallIcon(R.drawable.ic_menu_upload)
          .setWhen(System.currentTimeMillis())
          .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Preferences.class), PendingIntent.FLAG_CANCEL_CURRENT))
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .build()
      );
      return true;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing first makes the marker the next item taken, so the loop stops instead of sending
    // the rest.
    if (running) {
      queue.clear();
      queue.add(new UploadData("", null, null));   // poison pill for stopping thread
    }
    running = false;
  }


  /**
   * Schedule the uploader JobService to run immediately, in order to check for new pictures, check user rules, then upload.
   *
   * @param context context used to reach the job scheduler
   * @param action  action that triggered the scheduling, passed to the job in its extras
   */
  @SuppressWarnings("WrongConstant")
  public static void scheduleJobImmediately(Context context, String action) {
    // The action lets onStartJob limit the scan to photos or videos.
    PersistableBundle pb = new PersistableBundle();
    pb.putString(actionBundleKey, action);


    JobScheduler js = context.getSystemService(JobScheduler.class);
    JobInfo.Builder builder = new JobInfo.Builder(JobServiceID.CAMERA_UPLOADER_JOB.getId(), new ComponentName(context, CameraUploaderJob.class));
    // A latency and deadline of 1 ms make the job run almost at once.
    builder.setMinimumLatency(1)
      .setOverrideDeadline(1)
      .setExtras(pb);
    // While a job with this id is pending no new one is scheduled, so the pending job keeps its
    // first action.
    if(js.getPendingJob(JobServiceID.CAMERA_UPLOADER_JOB.getId()) == null) {
      js.schedule(builder.build());
    }
  }

  @SuppressWarnings("WrongConstant")
  public static void cancel(Context context) {
    JobScheduler js = context.getSystemService(JobScheduler.class);
    // Cancels by the shared job id, whether the job is pending or running.
    js.cancel(JobServiceID.CAMERA_UPLOADER_JOB.getId());
  }

  /**
   * Holds path, DATE_ADDED and kind: true for photo, false for video, null for the stop marker.
   * Hash and equality use the path alone, so a file sits in the queue once whatever its timestamp.
   */
  private class UploadData extends Tuples.Tuple3<String, Long, Boolean> {

    public UploadData(String data, Long dateAdded, Boolean photo) {
      super(data, dateAdded, photo);
    }

    @Override public int hashCode() {
      return _1.hashCode();
    }

    @Override public boolean equals(Object o) {
      return ((UploadData) o)._1.equals(_1);
    }

    @Override
    public String toString() {
      return "" + _1 + ", " + _2 + ", " + _3;
    }

  }

}
