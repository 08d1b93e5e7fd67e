/*
 * Builds and reuses a single ongoing media-player notification whose collapsed and expanded
 * layouts are one shared RemoteViews. The constructor reads the injected context, creates the
 * notification channel on Android O and later, builds the notification and wires the player
 * buttons to the player service. getNotification then rewrites the title, thumbnail and play/pause
 * icon on that same RemoteViews and returns the same Notification object each time.
 * updateNotification posts it under the PLAYER id, and cancel removes it.
 */
package pt.sapo.android.cloudpt.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.Utils;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.aspect.InjectContext;
import pt.sapo.mobile.android.sapokit.common.Log;

@SuppressLint("NewApi")
public class MediaPlayerNotifications {

	// Injected by the InjectContext aspect
	@Inject Context context;

	NotificationManager notificationManager;
	private NotificationChannel chan;

	private NotificationCompat.Builder builder;
	private Notification notification;

	@SuppressLint("NewApi")
	public MediaPlayerNotifications() {
		if(notificationManager==null)
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        { 
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_remote_big);
			
            // The channel id here must match the one given to the builder below, or the
            // notification is tied to a channel that does not exist.
            chan = new NotificationChannel("meo-cloud2","MEO Cloud",NotificationManager.IMPORTANCE_DEFAULT);
			chan.setVibrationPattern(new long[]{0});
			chan.enableVibration(true);
			this.notificationManager.createNotificationChannel(chan);

			builder = new NotificationCompat.Builder(context, "meo-cloud2");


			// setWhen(0) and setOngoing(true) keep the notification undated and prevent the user
			// from swiping it away.
			notification = builder.setSmallIcon(R.drawable.ic_menu_play_clip)
            .setWhen(0)
            .setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MediaPlayerUI2.class), PendingIntent.FLAG_CANCEL_CURRENT))
            .build();

			// This must run after remoteViews is inflated, because it attaches click intents to
			// views inside it.
			setActions();

			// Assigning the layout after build() replaces the builder's standard layout. Later
			// setTextViewText and setImageViewResource calls mutate this same object, so they
			// change both views.
			notification.contentView = remoteViews;
        
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification.bigContentView = remoteViews;
			}
        } 
        else
        {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_remote_big);
			
			builder = new NotificationCompat.Builder(context);

			notification = builder.setSmallIcon(R.drawable.ic_menu_play_clip)
            .setWhen(0)
            .setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MediaPlayerUI2.class), PendingIntent.FLAG_CANCEL_CURRENT))
            .build();

			setActions();

			notification.contentView = remoteViews;
        
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification.bigContentView = remoteViews;
			}
        }    
	}

	public Notification getNotification(JSONObject file) {
		setTitle(Api.fileName(Api.Fields.path.optString(file)));
		Utils.setRemoteThumbnail(remoteViews, android.R.id.icon, file);

		setPlaying();

		return notification;
	}

	public void updateNotification(JSONObject file) {
		if(notificationManager==null)
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	    // Posting under the same id replaces the previous player notification instead of adding
	    // another one.
	    notificationManager.notify(	Constants.Notifications.PLAYER, getNotification(file));
	}

	public void cancel() {
		if(notificationManager==null)
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.cancel(Constants.Notifications.PLAYER);
	}

	private RemoteViews remoteViews;

	private boolean isPlaying() {
		// The play state comes from a static field on the service rather than from anything stored
		// here.
		return MediaPlayerService2.state == MediaPlayerService2.PlayerStates.STARTED;
	}

	void setActions() {
		// Each button's view id is also used as its PendingIntent request code, so the four
		// intents stay distinct. With FLAG_CANCEL_CURRENT, sharing one code would let each new
		// intent cancel the previous one.
		int[] buttons = {R.id.previous, R.id.pause, R.id.next, R.id.close};
		for (int i : buttons){
			remoteViews.setOnClickPendingIntent(i, pendingIntent(i));
		}
	}

	PendingIntent pendingIntent(int id) {

		// The service receives the clicked view id as "id" and the flag "remote" set to true.
		return PendingIntent.getService(context, id, new Intent(context, MediaPlayerService2.class).putExtra("id", id).putExtra("remote", true), PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void setTitle(String name) {
		remoteViews.setTextViewText(android.R.id.text1, name);
	}
	
	private void setPlaying() {
		Log.d("MediaPlayerNotifications", "isPlaying = "+ isPlaying());
		// While the player is STARTED, the button shows the pause icon. In any other state it
		// shows the play icon.
		remoteViews.setImageViewResource(R.id.pause, isPlaying() ? R.drawable.ic_media_pause :
			R.drawable.ic_media_play);
	}
}
