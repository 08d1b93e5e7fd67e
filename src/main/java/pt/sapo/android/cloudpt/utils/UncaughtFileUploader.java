package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;

import java.io.File;
import java.io.PrintWriter;

import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Debug builds: keeps each uncaught exception's stack trace in a file, queues it for upload to
 * CRASH_DIR, also in the stored upload queue so that a later start sends it, and then hands the
 * exception to the previous handler.
 */
public class UncaughtFileUploader implements Thread.UncaughtExceptionHandler {

	static final String CRASH_DIR = "/Crashes";

	@InjectPreference("toUpload")
	static JSONArray persistUpload;

	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public UncaughtFileUploader(Context context) {
		this.context = context;
		previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		File file = new File(context.getExternalCacheDir(), "crash-" + System.currentTimeMillis() + ".txt");
		try {
			PrintWriter out = new PrintWriter(file, "UTF-8");
			throwable.printStackTrace(out);
			out.close();
			String uri = Uri.fromFile(file).toString();
			persistUpload = persistUpload.put(new JSONArray().put(uri).put(CRASH_DIR));
			Uploader2.upload(context, new String[]{uri}, CRASH_DIR);
		} catch (Exception e) {
			Log.e("UncaughtFileUploader", "cannot queue the stack trace", e);
		}
		if (previous != null) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
