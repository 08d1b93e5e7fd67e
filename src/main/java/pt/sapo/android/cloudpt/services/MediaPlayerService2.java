package pt.sapo.android.cloudpt.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.ui.MediaPlayerNotifications;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Plays a folder's audio files one after the other. Downloads, the player and the notification are
 * driven from one worker thread, in the order the commands arrive.
 */
public class MediaPlayerService2 extends Service implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "MediaPlayerService2";

	public enum PlayerStates { STOPPED, STARTED, PAUSED }

	public static volatile PlayerStates state = PlayerStates.STOPPED;

	/** The track being played, null when stopped; shown by MediaPlayerUI2. */
	public static volatile JSONObject current;

	private static ArrayList<JSONObject> playlist = new ArrayList<JSONObject>();
	private static int index;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private MediaPlayer player;
	private MediaPlayerNotifications notifications;

	/** Plays the folder's audio files, starting at index. */
	public static void play(Context context, ArrayList<JSONObject> playlist, int index) {
		MediaPlayerService2.playlist = playlist;
		MediaPlayerService2.index = index;
		ContextCompat.startForegroundService(context, new Intent(context, MediaPlayerService2.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifications = new MediaPlayerNotifications();
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
	}

	/** Without an id: plays the playlist handed to play(). With the id of a control: runs it. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final int id = intent.getIntExtra("id", 0);
		worker.execute(() -> {
			if (id == R.id.previous) {
				open(Math.max(index - 1, 0));
			} else if (id == R.id.next) {
				open(index + 1);
			} else if (id == R.id.close) {
				close();
			} else if (id != R.id.pause || state == PlayerStates.STOPPED) {
				open(index);
			} else {
				if (state == PlayerStates.STARTED) {
					player.pause();
					state = PlayerStates.PAUSED;
				} else {
					player.start();
					state = PlayerStates.STARTED;
				}
				notifications.updateNotification(current);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		worker.execute(() -> open(index + 1));
	}

	/** Fetches the track at i into the playlist folder and plays it; past the last one, stops. */
	private void open(int i) {
		if (i >= playlist.size()) {
			close();
			return;
		}
		index = i;
		try {
			current = new JSONObject(playlist.get(i).toString()).put("downloadType", DownloadType.playlist.name());
			player.reset();
			state = PlayerStates.STOPPED;
			startForeground(Constants.Notifications.PLAYER, notifications.getNotification(current));
			player.setDataSource(Api.downloadFile(current).getPath());
			player.prepare();
			player.start();
			state = PlayerStates.STARTED;
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + current, e);
		}
		notifications.updateNotification(current);
	}

	private void close() {
		player.reset();
		state = PlayerStates.STOPPED;
		current = null;
		stopForeground(true);
		notifications.cancel();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		worker.execute(player::release);
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
