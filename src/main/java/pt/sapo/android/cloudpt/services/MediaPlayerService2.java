package pt.sapo.android.cloudpt.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONObject;

// Placeholder until its issue is resolved.
public class MediaPlayerService2 extends Service {

	public enum PlayerStates { STOPPED, STARTED, PAUSED }

	public static volatile PlayerStates state = PlayerStates.STOPPED;

	/** Plays the folder's audio files, starting at index. */
	public static void play(Context context, ArrayList<JSONObject> playlist, int index) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
