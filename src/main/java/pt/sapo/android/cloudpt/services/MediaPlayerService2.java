package pt.sapo.android.cloudpt.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Placeholder until its issue is resolved.
public class MediaPlayerService2 extends Service {

	public enum PlayerStates { STOPPED, STARTED, PAUSED }

	public static volatile PlayerStates state = PlayerStates.STOPPED;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
