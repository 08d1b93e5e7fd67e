/*
 * Talks to the storage service over HTTP through one shared DiscoHttpClient, building each address
 * from the server_url setting plus an endpoint and an encoded path. It lists folders, uploads,
 * downloads with resume, renames and fetches thumbnails. The static context and serverUrl are
 * injected and must be set before any call. The volatile uploading and downloading flags are
 * shared with other code while transfers run. Metadata is read from JSONObjects through the Fields
 * names.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.oauth.DiscoResponseException;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * The storage service's API, signed through DiscoHttpClient. The address is the server_url setting.
 */
public class Api {

	private static final String TAG = "Api";

	/** Metadata names of a file or folder. */
	public enum Fields {
		path, is_dir, bytes, mime_type, thumb_exists, contents;

		/**
		 * A null object gives "" rather than throwing, so fileName(null) and callers building
		 * paths get an empty string.
		 */
		public String optString(JSONObject object) {
			return object == null ? "" : object.optString(name());
		}
	}

	@Inject
	static Context context;

	@InjectPreference("server_url")
	static String serverUrl;

	/** Set while a transfer runs; cancelAll clears them. */
	public static volatile boolean uploading;
	public static volatile boolean downloading;

	private static DiscoHttpClient client;

	/**
	 * Built lazily on first use; synchronized so concurrent first calls still share one client.
	 * The pool allows 16 connections per host and 32 in all, so several transfers can run at once.
	 */
	private static synchronized DiscoHttpClient client() {
		if (client == null) {
			PoolingClientConnectionManager connections = new PoolingClientConnectionManager();
			connections.setDefaultMaxPerRoute(16);
			connections.setMaxTotal(32);
			client = new DiscoHttpClient(new DefaultHttpClient(connections));
		}
		return client;
	}

	/**
	 * Empty segments are dropped and each remaining one is encoded on its own, keeping the
	 * slashes. For example, url("/files", "/Docs//my notes.txt") gives serverUrl +
	 * "/files/Docs/my%20notes.txt", and a path of "/" gives just serverUrl + endpoint.
	 */
	private static String url(String endpoint, String path) {
		StringBuilder url = new StringBuilder(serverUrl).append(endpoint);
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				url.append('/').append(Uri.encode(segment));
			}
		}
		return url.toString();
	}

	/**
	 * The body is parsed without a status check here; getDirContents relies on the client raising
	 * DiscoResponseException for an error status.
	 */
	private static JSONObject json(HttpUriRequest request) throws IOException, JSONException {
		return new JSONObject(EntityUtils.toString(client().execute(request).getEntity()));
	}

	/**
	 * Takes the text after the last slash. "/Docs/a.txt" gives "a.txt", a path with no slash is
	 * returned whole (index -1 + 1 = 0), a trailing slash gives "", and null gives "".
	 */
	public static String fileName(String path) {
		return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	public static String fileName(JSONObject file) {
		return fileName(Fields.path.optString(file));
	}

	/**
	 * Rejects null, blank, "." and "..", and any name containing one of \ / : * ? " < > |. For
	 * example, "a:b" is false and "note.txt" is true.
	 */
	public static boolean validFileName(String name) {
		return name != null && name.trim().length() > 0 && !".".equals(name) && !"..".equals(name)
				&& !name.matches(".*[\\\\/:*?\"<>|].*");
	}

	public static String getPhotoDir() {
		return "/Photos";
	}

	/** The folder's entries; a folder that does not exist yet has none. */
	public static JSONObject[] getDirContents(String dir) throws IOException, JSONException {
		JSONArray contents;
		try {
			contents = json(new HttpGet(url("/metadata", dir))).optJSONArray(Fields.contents.name());
		} catch (DiscoResponseException e) {
			// Only 404 is turned into an empty listing; any other error status is rethrown.
			if (e.getStatusCode() != HttpStatus.SC_NOT_FOUND) {
				throw e;
			}
			contents = null;
		}
		// A missing "contents" key also yields a zero-length array, so callers never receive null.
		JSONObject[] files = new JSONObject[contents == null ? 0 : contents.length()];
		for (int i = 0; i < files.length; i++) {
			files[i] = contents.getJSONObject(i);
		}
		return files;
	}

	/** Stores the entity at toPath; the API answers 406 for a name it refuses. */
	private static int put(HttpEntity entity, String toPath) throws IOException {
		HttpPut put = new HttpPut(url("/files", toPath));
		put.setEntity(entity);
		HttpResponse response = client().execute(put);
		// The body is consumed so the pooled connection is released for reuse. The status is
		// returned to the caller without throwing, so each caller decides what 406 means.
		EntityUtils.consume(response.getEntity());
		return response.getStatusLine().getStatusCode();
	}

	public static void uploadCamera(String localFile, String dir) throws IOException {
		File file = new File(localFile);
		if (!file.isFile()) {
			throw new FileNotFoundException(localFile);
		}
		// Unlike upload, a refused name is raised as an HttpResponseException here.
		if (put(new FileEntity(file), dir + "/" + file.getName()) == HttpStatus.SC_NOT_ACCEPTABLE) {
			throw new HttpResponseException(HttpStatus.SC_NOT_ACCEPTABLE, "Not acceptable: " + file.getName());
		}
	}

	/** Sends a file: or content: uri into the folder toPath. */
	public static void upload(Uri uri, String toPath) throws IOException {
		uploading = true;
		String name;
		HttpEntity entity;
		// A content uri has no file to stream from, so its bytes are copied into memory and sent
		// as one array. A file uri is streamed from disk instead.
		if ("content".equals(uri.getScheme())) {
			name = displayName(uri);
			InputStream in = context.getContentResolver().openInputStream(uri);
			// The resolver can return null instead of throwing, so null is turned into
			// FileNotFoundException here.
			if (in == null) {
				throw new FileNotFoundException(uri.toString());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				Utils.copy(in, bytes);
			} finally {
				in.close();
			}
			entity = new ByteArrayEntity(bytes.toByteArray());
		} else {
			File file = new File(uri.getPath());
			if (!file.isFile()) {
				throw new FileNotFoundException(uri.toString());
			}
			name = file.getName();
			entity = new FileEntity(file);
		}
		// A refused name is only logged, and the call still returns normally.
		if (put(entity, toPath + "/" + name) == HttpStatus.SC_NOT_ACCEPTABLE) {
			Log.d(TAG, "upload refused for name " + name);
		}
		uploading = false;
	}

	static String displayName(Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
					return cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return uri.getLastPathSegment();
	}

	/**
	 * The file's local copy: its localPath when given, else in the folder of its downloadType (the
	 * public Downloads folder for export). A partial copy from a failed try is resumed.
	 */
	public static File localFile(JSONObject file) {
		String localPath = file.optString("localPath");
		// Order of choice: an explicit localPath, then the DownloadType folder, then the public
		// Downloads folder, each joined with the file's name.
		if (!TextUtils.isEmpty(localPath)) {
			return new File(localPath);
		}
		String dir = DownloadType.toPath(file);
		if (dir == null) {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		}
		return new File(dir, fileName(file));
	}

	public static File downloadFile(JSONObject file) throws IOException {
		downloading = true;
		File target = localFile(file);
		// Missing parent folders are created first, so the .part file can be opened.
		target.getParentFile().mkdirs();
		File part = new File(target.getPath() + ".part");
		HttpGet get = new HttpGet(url("/files", Fields.path.optString(file)));
		// A leftover .part of, for example, 1000 bytes makes the request ask for "bytes=1000-".
		if (part.length() > 0) {
			get.setHeader("Range", "bytes=" + part.length() + "-");
		}
		HttpResponse response = client().execute(get);
		// Bytes are appended only when the server answers 206. A full 200 answer rewrites the
		// .part file from the start, so a Range header the server ignores cannot duplicate data.
		boolean append = response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT;
		InputStream in = response.getEntity().getContent();
		OutputStream out = new FileOutputStream(part, append);
		try {
			Utils.copy(in, out);
		} finally {
			out.close();
			in.close();
		}
		// The target name appears only once the copy has finished; until then the data lives in
		// the .part file.
		if (!part.renameTo(target)) {
			throw new IOException("could not write " + target);
		}
		downloading = false;
		return target;
	}

	/** Renames the file in its folder; answers its new metadata. */
	public static JSONObject rename(JSONObject file, String newName) throws IOException, JSONException {
		String from = Fields.path.optString(file);
		// The new name is kept in the same folder. "/Docs/a.txt" renamed to "b.txt" gives
		// "/Docs/b.txt", and "/b.txt" gives "/c.txt" for "c.txt".
		String to = from.substring(0, from.lastIndexOf('/') + 1) + newName;
		HttpResponse response = client().execute(new HttpPost(serverUrl + "/fileops/move?from_path="
				+ Uri.encode(from) + "&to_path=" + Uri.encode(to)));
		// The body is read before the status check, so the entity is consumed whether or not the
		// name is refused.
		String body = EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_ACCEPTABLE) {
			throw new HttpResponseException(HttpStatus.SC_NOT_ACCEPTABLE, "Not acceptable: " + newName);
		}
		return new JSONObject(body);
	}

	public static Bitmap getThumbnail(JSONObject file) throws IOException {
		HttpResponse response = client().execute(new HttpGet(url("/thumbnails", Fields.path.optString(file))));
		InputStream in = response.getEntity().getContent();
		try {
			// decodeStream returns null for data it cannot decode; setRemoteThumbnail falls back
			// to an icon in that case.
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
