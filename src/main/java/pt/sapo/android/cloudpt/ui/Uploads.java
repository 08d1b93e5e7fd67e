/*
 * Supplies the transfers screen with the names of queued uploads and its cancel action. Each queue
 * entry's first element is parsed as a uri and cut down to its file name, and cancelling is handed
 * to Uploader2.
 */
package pt.sapo.android.cloudpt.ui;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import pt.sapo.android.cloudpt.services.Uploader2;
import pt.sapo.android.cloudpt.utils.Api;

public class Uploads extends Transfers {

	@Override
	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (String[] entry : Uploader2.getUploads()) {
			names.add(Api.fileName(Uri.parse(entry[0]).getPath()));
		}
		return names;
	}

	@Override
	void cancelAll() {
		Uploader2.cancelAll();
	}
}
