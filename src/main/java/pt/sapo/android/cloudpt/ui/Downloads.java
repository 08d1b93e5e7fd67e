/*
 * Feeds the transfers screen with the file names from Downloader.getDownloads, in that order, and
 * cancels through Downloader.cancelAll.
 */
package pt.sapo.android.cloudpt.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.utils.Api;

public class Downloads extends Transfers {

	@Override
	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (JSONObject file : Downloader.getDownloads()) {
			names.add(Api.fileName(file));
		}
		return names;
	}

	@Override
	void cancelAll() {
		Downloader.cancelAll();
	}
}
