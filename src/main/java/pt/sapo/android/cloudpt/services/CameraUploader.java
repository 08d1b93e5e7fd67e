package pt.sapo.android.cloudpt.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Placeholder until its issue is resolved.
public class CameraUploader extends Service {

	public static void start() {
	}

	public static void stop() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
