/*
 * Runs off the main thread. For each shared uri it copies the content into a file in the external
 * cache named by Api.displayName, then hands the file: uris of all successful copies to Uploader2
 * in one call for the folder path. Finally it calls the listener on the main looper. Uris that
 * fail to copy are logged and left out, and the rest still go ahead.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Copies shared content uris into temporary files in the external cache, queues them for upload to
 * path and then tells the listener on the main thread.
 */
public class CopyAndUploadContentUrisTask extends Thread {

	public interface OnCopyTmpFilesTaskListener {
		void onTmpFilesCopied();
	}

	private final Context context;
	private final List<Uri> uris;
	private final String path;
	private final OnCopyTmpFilesTaskListener listener;

	public CopyAndUploadContentUrisTask(Context context, List<Uri> uris, String path, OnCopyTmpFilesTaskListener listener) {
		this.context = context;
		this.uris = uris;
		this.path = path;
		this.listener = listener;
	}

	@Override
	public void run() {
		ArrayList<String> fileUris = new ArrayList<>();
		for (Uri uri : uris) {
			// Two uris with the same display name map to the same cache file name.
			File tmp = new File(context.getExternalCacheDir(), Api.displayName(uri));
			try (InputStream in = context.getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(tmp)) {
				Utils.copy(in, out);
				// A uri is added only after its copy has finished without an exception.
				fileUris.add(Uri.fromFile(tmp).toString());
			} catch (Exception e) {
				Log.e("CopyAndUploadContentUrisTask", "cannot copy " + uri, e);
			}
		}
		// Called even when no copy succeeded, in which case an empty array is passed.
		Uploader2.upload(context, fileUris.toArray(new String[0]), path);
		// Posted to the main looper so the listener can touch views.
		new Handler(Looper.getMainLooper()).post(listener::onTmpFilesCopied);
	}
}
