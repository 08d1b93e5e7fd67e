/*
 * Static helpers around the injected context: a short-circuiting any over a Predicate, connection
 * checks for the upload type setting, checks on whether a uri can be sent or a file downloaded, a
 * notification thumbnail loader and a stream copier. canDownload and setRemoteThumbnail use Api
 * for local paths, names and thumbnails. The context must be injected before any method that reads
 * it is called.
 */
package pt.sapo.android.cloudpt.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Utils {

	private static final String TAG = "Utils";

	@Inject
	static Context context;

	public interface Predicate<T> {
		/**
		 * Returns a boxed Boolean, so null is allowed; any treats null as false.
		 */
		Boolean apply(T input);
	}

	public static <T> boolean any(Iterable<T> items, Predicate<T> predicate) {
		for (T item : items) {
			// Stops at the first item that gives TRUE; an empty iterable gives false.
			if (Boolean.TRUE.equals(predicate.apply(item))) {
				return true;
			}
		}
		return false;
	}

	private static NetworkInfo activeNetwork() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isConnected() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	/**
	 * Whether media may be sent now under an upload type setting: "always" on any connection,
	 * "wifi" on Wi-Fi only, never otherwise.
	 */
	public static boolean canTransferMedia(String uploadType) {
		if ("always".equals(uploadType)) {
			return isConnected();
		}
		// Any other value, including null, gives false. For example, "wifi" on a mobile network is
		// false, while "always" needs only some connection.
		return "wifi".equals(uploadType) && isConnected() && activeNetwork().getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Whether the uri is a file: or content: uri that can be sent; with checkReadable, it must also
	 * open for reading.
	 */
	public static boolean canSendUri(Uri uri, boolean checkReadable) {
		if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			// With checkReadable false, a file uri passes without touching the disk.
			return !checkReadable || (file.isFile() && file.canRead());
		}
		if (!"content".equals(uri.getScheme())) {
			return false;
		}
		if (!checkReadable) {
			return true;
		}
		try {
			// Opening and then closing a stream proves readability. A null stream or any exception
			// counts as unreadable.
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			in.close();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "cannot read " + uri, e);
			return false;
		}
	}

	/**
	 * Checks that the file can be downloaded now: {error message or null, notification or null}.
	 */
	public static Object[] canDownload(JSONObject file) {
		if (!isConnected()) {
			String msg = context.getString(R.string.no_connection);
			// When offline, the message comes with a notification whose tap opens the wireless
			// settings.
			return new Object[]{msg, new NotificationCompat.Builder(context, "meo-cloud")
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(msg)
					.setSmallIcon(R.drawable.ic_dialog_alert)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(PendingIntent.getActivity(context, 0,
							new Intent(Settings.ACTION_WIRELESS_SETTINGS), PendingIntent.FLAG_CANCEL_CURRENT))
					.build()};
		}
		File dir = Api.localFile(file).getParentFile();
		// Walks up to the nearest folder that exists, because the target's own folder may not have
		// been created yet.
		while (dir != null && !dir.exists()) {
			dir = dir.getParentFile();
		}
		// A missing bytes field reads as 0, so the space check then passes.
		if (dir != null && dir.getUsableSpace() < file.optLong(Api.Fields.bytes.name())) {
			return new Object[]{context.getString(R.string.no_space, Api.fileName(file)), null};
		}
		// Both elements are null when the download may go ahead.
		return new Object[]{null, null};
	}

	/** The file's thumbnail when it has one, else a placeholder icon. */
	public static void setRemoteThumbnail(RemoteViews views, int viewId, JSONObject file) {
		// A thumbnail is fetched only when the metadata says one exists. A fetch error or an
		// undecodable image falls through to the placeholder.
		if (file != null && file.optBoolean(Api.Fields.thumb_exists.name())) {
			try {
				Bitmap thumbnail = Api.getThumbnail(file);
				if (thumbnail != null) {
					views.setImageViewBitmap(viewId, thumbnail);
					return;
				}
			} catch (IOException e) {
				Log.d(TAG, "no thumbnail for " + file, e);
			}
		}
		views.setImageViewResource(viewId, R.drawable.ic_menu_play_clip);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8 KB chunks until end of stream; neither stream is closed here.
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
	}
}
