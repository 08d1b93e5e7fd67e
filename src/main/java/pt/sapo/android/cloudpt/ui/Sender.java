/*
 * Picks a destination folder and uploads what another app shared into it. open lists only the
 * destination's subfolders and keeps folders in step with the adapter rows. The upload button
 * sends shared streams to CopyAndUploadContentUrisTask; for text alone, it asks for a file name
 * and writes the text to a file first. upload, uploadText and updateTitle each build a join point
 * and pass a closure to the Threading aspect's around advice. The closure then calls the matching
 * static aroundBody method, which holds the method's body.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.Api;
import pt.sapo.android.cloudpt.utils.CopyAndUploadContentUrisTask;
import pt.sapo.mobile.android.sapokit.aspect.Threading;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.UIUtils;

/**
 * Share target: lists the folders of the destination (tap to enter) and uploads the shared files, or
 * the shared text under a name asked for, into it.
 */
public class Sender extends Activity {

	private static final String TAG = "Sender";

	/**
	 * Join point descriptors, one per advised method, set by ajc$preClinit from the static
	 * initializer so that they exist before any makeJP call.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;

	/**
	 * path is the destination folder, starting at the root; folders holds its subfolders in the
	 * adapter's row order.
	 */
	String path = "/";
	JSONObject[] folders = {};
	ArrayAdapter<String> adapter;

	static {
		ajc$preClinit();
	}

	// Join point descriptors for the woven threading aspect
	private static void ajc$preClinit() {
		Factory factory = new Factory("Sender.java", Sender.class);
		ajc$tjp_0 = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "upload", "pt.sapo.android.cloudpt.ui.Sender", "android.view.View",
				"view", "", "void"), 109);
		ajc$tjp_1 = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "uploadText", "pt.sapo.android.cloudpt.ui.Sender", "java.lang.String",
				"fileName", "java.io.IOException", "void"), 132);
		ajc$tjp_2 = factory.makeSJP("method-execution",
				factory.makeMethodSig("0", "updateTitle", "pt.sapo.android.cloudpt.ui.Sender", "", "", "", "void"), 151);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(adapter);
		// A tap makes the tapped subfolder the destination.
		list.setOnItemClickListener((parent, view, position, id) -> open(Api.Fields.path.optString(folders[position])));
		Button upload = new Button(this);
		upload.setId(android.R.id.button1);
		upload.setText(R.string.upload);
		upload.setOnClickListener(this::upload);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(upload);
		setContentView(root);
		open(path);
	}

	/** Makes dir the destination and lists its folders off the main thread. */
	void open(final String dir) {
		path = dir;
		// The title changes at once; the list follows when the listing thread ends.
		updateTitle();
		new Thread(() -> {
			ArrayList<JSONObject> found = new ArrayList<>();
			try {
				for (JSONObject file : Api.getDirContents(dir)) {
					if (file.optBoolean(Api.Fields.is_dir.name())) {
						found.add(file);
					}
				}
			} catch (Exception e) {
				// On failure found stays empty, so the list is cleared rather than left showing
				// the previous folder.
				Log.e(TAG, "cannot list " + dir, e);
			}
			runOnUiThread(() -> {
				folders = found.toArray(new JSONObject[0]);
				adapter.clear();
				for (JSONObject folder : folders) {
					adapter.add(Api.fileName(folder));
				}
			});
		}).start();
	}

	/** Runs on a background thread. */
	public void upload(View view) {
		// this, the view and point are bundled into AjcClosure31; the advice decides where run is
		// called, and run calls upload_aroundBody30.
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, view);
		Threading.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Threading$1$b1f0a3c2(
				new AjcClosure31(new Object[]{this, view, point}).linkClosureAndJoinPoint(69648));
	}

	static final void upload_aroundBody30(Sender sender, View view, JoinPoint point) {
		Intent intent = sender.getIntent();
		// Text with no attached stream goes through a name dialog, which is posted to the main
		// thread because it builds views.
		if (intent.hasExtra(Intent.EXTRA_TEXT) && !intent.hasExtra(Intent.EXTRA_STREAM)) {
			sender.runOnUiThread(new FileNameDialog(sender));
			return;
		}
		ArrayList<Uri> uris;
		// SEND_MULTIPLE carries a list of streams; a single SEND carries one, wrapped here in a
		// one-item list so that both reach the task the same way.
		if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		} else {
			uris = new ArrayList<>();
			uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
		}
		// The upload goes to the current destination, and the screen closes once the task reports
		// its temporary copies made.
		new CopyAndUploadContentUrisTask(sender, uris, sender.path, new FinishWhenCopied(sender)).start();
	}

	/** Runs on a background thread: stores the shared text as fileName and queues it for upload. */
	void uploadText(String fileName) throws IOException {
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, fileName);
		Threading.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Threading$1$b1f0a3c2(
				new AjcClosure37(new Object[]{this, fileName, point}).linkClosureAndJoinPoint(69648));
	}

	static final void uploadText_aroundBody36(Sender sender, String fileName, JoinPoint point) {
		// The text is written as UTF-8 to a file with the user's name in the external cache
		// folder, and that file's URI is queued for upload.
		File file = new File(sender.getExternalCacheDir(), fileName);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(sender.getIntent().getStringExtra(Intent.EXTRA_TEXT).getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
			// A failed write returns without finishing, so the screen stays open.
			return;
		}
		Uploader2.upload(sender, new String[]{Uri.fromFile(file).toString()}, sender.path);
		// finish is posted to the main thread because this body runs off it.
		sender.runOnUiThread(sender::finish);
	}

	/** Runs on the main thread. */
	void updateTitle() {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
		Threading.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Threading$2$7d4e9a15(
				new AjcClosure41(new Object[]{this, point}).linkClosureAndJoinPoint(69648));
	}

	static final void updateTitle_aroundBody40(Sender sender, JoinPoint point) {
		sender.setTitle(sender.path);
	}

	/**
	 * Asks for the text file's name. A name that Api.validFileName accepts starts uploadText; any
	 * other name shows invalid_file_name with the name typed, and nothing is uploaded.
	 */
	static class FileNameDialog implements Runnable {
		final Sender sender;

		FileNameDialog(final Sender sender) {
			this.sender = sender;
		}

		@Override
		public void run() {
			// Reuses the create-folder dialog layout, whose edit field takes the name.
			final View root = LayoutInflater.from(sender).inflate(R.layout.create_folder_dialog, null);
			final EditText input = root.findViewById(android.R.id.edit);
			new AlertDialog.Builder(sender).setTitle(R.string.file_name).setView(root).setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final String fileName = input.getText().toString();
					if (Api.validFileName(fileName)) {
						try {
							sender.uploadText(fileName);
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					else {
						Toast.makeText(sender, sender.getString(R.string.invalid_file_name, fileName), Toast.LENGTH_LONG).show();
					}
				}
			}).setNegativeButton(R.string.cancel, UIUtils.getDialogDismisser()).create().show();
		}
	}

	/**
	 * Finishes Sender when the copy task reports its temporary copies made.
	 */
	static class FinishWhenCopied implements CopyAndUploadContentUrisTask.OnCopyTmpFilesTaskListener {
		final Sender sender;

		FinishWhenCopied(final Sender sender) {
			this.sender = sender;
		}

		@Override
		public void onTmpFilesCopied() {
			Log.d("Sender", "Finish!");
			sender.finish();
		}
	}

	/**
	 * Closure for upload: state holds the Sender, the view and the join point, and run passes them
	 * to upload_aroundBody30.
	 */
	public static class AjcClosure31 extends AroundClosure {
		public AjcClosure31(final Object[] state) {
			super(state);
		}

		@Override
		public Object run(final Object[] array) {
			final Object[] state = this.state;
			Sender.upload_aroundBody30((Sender)state[0], (View)state[1], (JoinPoint)state[2]);
			return null;
		}
	}

	/**
	 * Closure for uploadText: state holds the Sender, the file name and the join point, which run
	 * passes to uploadText_aroundBody36.
	 */
	public static class AjcClosure37 extends AroundClosure {
		public AjcClosure37(final Object[] state) {
			super(state);
		}

		@Override
		public Object run(final Object[] array) {
			final Object[] state = this.state;
			Sender.uploadText_aroundBody36((Sender)state[0], (String)state[1], (JoinPoint)state[2]);
			return null;
		}
	}

	/**
	 * Closure for updateTitle; run ends in updateTitle_aroundBody40, which sets the title to path.
	 */
	public static class AjcClosure41 extends AroundClosure {
		public AjcClosure41(final Object[] state) {
			super(state);
		}

		@Override
		public Object run(final Object[] array) {
			final Object[] state = this.state;
			Sender.updateTitle_aroundBody40((Sender)array[0], (JoinPoint)state[1]);
			return null;
		}
	}
}
