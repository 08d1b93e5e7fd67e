/*
 * Watches for new media on Android N and later through a content-triggered job rather than a
 * running observer. scheduleJob arms the job on the internal and external image and video store
 * URIs. When the job fires, onStartJob sorts each changed URI into a picture or video action and
 * asks CameraUploaderJob to run at once. The job then re-arms itself, because a content-triggered
 * job fires only once per scheduling. cancel removes the job by the same ID.
 */
package pt.sapo.android.cloudpt.services;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobInfo.TriggerContentUri;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import pt.sapo.android.cloudpt.enums.JobServiceID;
import pt.sapo.mobile.android.sapokit.common.Log;

@TargetApi(Build.VERSION_CODES.N)
public class NewMediaListener extends JobService {

    private static String TAG = NewMediaListener.class.getSimpleName();

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean onStartJob(JobParameters params) {
        if (params.getTriggeredContentAuthorities() != null && params.getTriggeredContentUris() != null) {
            List<Uri> uris = new ArrayList<Uri>();
            // A single run can deliver several changed URIs, so each one can schedule its own
            // upload request.
            for (final Uri uri : params.getTriggeredContentUris()) {
                Log.d(TAG, "triggered URI : " + uri.getPath());

                if (uri != null) {
                    // The Handler binds to the looper of the thread running onStartJob, so the
                    // sorting and scheduling run later on that thread, after this method has
                    // returned.
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isImage(uri)) {
                                CameraUploaderJob.scheduleJobImmediately(NewMediaListener.this, Camera.ACTION_NEW_PICTURE);

                            } else if (isVideo(uri)) {
                                CameraUploaderJob.scheduleJobImmediately(NewMediaListener.this, Camera.ACTION_NEW_VIDEO);
                            }
                        }
                    });
                }
            }

            // Chama jobFinished no final do método onStartJob ou após uma operação assíncrona em execução nesse job já ter terminado
            // Passa o segundo parametro a `true` se o job tiver de ser reagendado para ser executado com base da lógica de "backoff"
            // que foi definida quando o job foi agendado.
            jobFinished(params, false);

            // Re-arming is needed because this run has consumed the trigger. Scheduling under the
            // same ID replaces any pending copy instead of adding a second job.
            scheduleJob(this);

            return true;
        }

        // No URI list, e.g. when too many changed at once: the run still ends and re-arms itself.
        jobFinished(params, false);
        scheduleJob(this);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry a run that it stopped. Later changes are
        // caught only once scheduleJob has armed the job again.
        return false;
    }

    public static void scheduleJob(Context context) {

        JobScheduler js = context.getSystemService(JobScheduler.class);

        // The fixed ID ties scheduleJob, cancel and re-arming to one job, so repeated calls
        // replace that job rather than stack new ones.
        JobInfo.Builder builder = new JobInfo.Builder(JobServiceID.NEW_MEDIA_LISTENER.getId(),
                                            new ComponentName(context, NewMediaListener.class));
        // FLAG_NOTIFY_FOR_DESCENDANTS makes an insert of a single item, whose URI extends the
        // store URI, fire the job as well.
        TriggerContentUri image = new TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        TriggerContentUri internalImage = new TriggerContentUri(MediaStore.Images.Media.INTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        TriggerContentUri video = new TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        TriggerContentUri internalVideo = new TriggerContentUri(MediaStore.Video.Media.INTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);

        builder.addTriggerContentUri(image);
        builder.addTriggerContentUri(internalImage);
        builder.addTriggerContentUri(video);
        builder.addTriggerContentUri(internalVideo);
        // Caps the wait after the first detected change at 500 ms, so a burst of inserts can be
        // gathered into one run.
        builder.setTriggerContentMaxDelay(500);

        js.schedule(builder.build());
    }

    public static void cancel(Context context) {
        JobScheduler js = context.getSystemService(JobScheduler.class);
        js.cancel(JobServiceID.NEW_MEDIA_LISTENER.getId());
    }


    private static boolean isImage(Uri uri) {
        return uri.getPath().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath()) ||
                uri.getPath().startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.getPath());
    }

    /**
     * Uses the same prefix test for the video stores. A URI that matches neither test schedules
     * nothing.
     */
    private static boolean isVideo(Uri uri) {
        return uri.getPath().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath()) ||
                uri.getPath().startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.getPath());
    }


}
