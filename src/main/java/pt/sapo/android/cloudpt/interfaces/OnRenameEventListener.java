package pt.sapo.android.cloudpt.interfaces;

import org.json.JSONObject;

/**
 * Single-method interface, so a lambda can implement it.
 */
public interface OnRenameEventListener {

	/**
	 * Called when a file is renamed
	 * @param object JSONObject
	 * @param fileName String
	 */
	void onRename(JSONObject object, String fileName);
}
