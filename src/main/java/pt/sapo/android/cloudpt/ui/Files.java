/*
 * Browses the cloud folders. path names the folder shown, and files holds its entries in the
 * adapter's row order, so a tapped position indexes files. load fetches the listing on a new
 * thread and replaces both together on the main thread. Opening a folder, going back and renaming
 * all refresh the screen through load.
 */
package pt.sapo.android.cloudpt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.interfaces.OnRenameEventListener;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.services.MediaPlayerService2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Stats;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * The current folder's entries: tap a folder to enter it, a file to keep it offline, an audio file to
 * play the folder's audio; long-press to rename. Back goes up, and at the root returns APP_EXIT.
 */
public class Files extends FragmentActivity implements OnRenameEventListener {

	private static final String TAG = "Files";

	String path = "/";
	JSONObject[] files = {};
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> open(files[position]));
		list.setOnItemLongClickListener((parent, view, position, id) -> {
			RenameDialogFragment.newInstance(files[position], this).show(getSupportFragmentManager(), "rename");
			return true;
		});
		setContentView(list);
		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Stats.countPageView("Files");
	}

	/** Lists the current folder off the main thread, then shows it. */
	void load() {
		// dir is captured so that the listing and the title match the folder asked for, even if
		// path changes before the thread runs.
		final String dir = path;
		new Thread(() -> {
			try {
				JSONObject[] contents = Api.getDirContents(dir);
				runOnUiThread(() -> {
					files = contents;
					adapter.clear();
					for (JSONObject file : contents) {
						adapter.add(Api.fileName(file));
					}
					setTitle(dir);
				});
			} catch (Exception e) {
				Log.e(TAG, "cannot list " + dir, e);
			}
		}).start();
	}

	void open(JSONObject file) {
		if (file.optBoolean(Api.Fields.is_dir.name())) {
			path = Api.Fields.path.optString(file);
			load();
		} else if (isAudio(file)) {
			// The playlist holds only the folder's audio entries, so the start index counts audio
			// files alone: with [a.mp3, b.txt, c.mp3], tapping c.mp3 starts at index 1.
			ArrayList<JSONObject> playlist = new ArrayList<>();
			for (JSONObject f : files) {
				if (isAudio(f)) {
					playlist.add(f);
				}
			}
			MediaPlayerService2.play(this, playlist, playlist.indexOf(file));
		} else {
			Downloader.download(new ArrayList<>(Collections.singletonList(file)), DownloadType.offline);
		}
	}

	private static boolean isAudio(JSONObject file) {
		return Api.Fields.mime_type.optString(file).startsWith("audio/");
	}

	@Override
	public void onBackPressed() {
		if ("/".equals(path)) {
			setResult(Constants.APP_EXIT);
			finish();
		} else {
			// Cuts the last segment: /a/b becomes /a, and /a becomes / because the cut index is
			// kept at 1 or more.
			path = path.substring(0, Math.max(1, path.lastIndexOf('/')));
			load();
		}
	}

	@Override
	public void onRename(JSONObject file, String fileName) {
		new Thread(() -> {
			try {
				Api.rename(file, fileName);
			} catch (Exception e) {
				Log.e(TAG, "cannot rename " + Api.fileName(file) + " to " + fileName, e);
			}
			// Reloads whether or not the rename succeeded, so the list shows the server's names.
			runOnUiThread(this::load);
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.files, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Stats.countMenuClick("Files", item.getItemId());
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Preferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
