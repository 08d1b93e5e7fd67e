/*
 * Maps a download kind to its storage directory on the injected Android context. parse turns a
 * name into a constant; toPath resolves offline and playlist to subfolders of the external files
 * directory and cache to the external cache directory, while export yields null. The JSON helper
 * chains both on the "downloadType" field.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;

import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.annotation.Inject;

public enum DownloadType {

    cache,
    offline,
    playlist,
    export;

    @Inject static Context context;

    /**
     * Unknown names, and null (valueOf then throws NullPointerException), fall back to export.
     */
    public static DownloadType parse(String downloadType) {
        DownloadType type;
        try {
            type = DownloadType.valueOf(downloadType);
        } catch (Exception e) {
            type = export;
        }
        return type;
    }

    public String toPath() {

        String path = null;

        // getExternalFilesDir can return null when storage is unavailable; the resulting exception
        // is swallowed and null is returned.
        try {

            switch (this) {

                case offline:
                    path = (context != null) ? context.getExternalFilesDir(null).getAbsolutePath() + "/offline" : null;
                    break;
                case playlist:
                    path = (context != null) ? context.getExternalFilesDir(null).getAbsolutePath() + "/playlist" : null;
                    break;
                case cache:
                    path = (context != null) ? context.getExternalCacheDir().getAbsolutePath() : null;
                    break;
                default:
                    break;
            }

        } catch (Exception e) {

        }

        return path;
    }


    /**
     * A null object gives "", but a missing field parses as export and gives null.
     */
    public static String toPath(JSONObject jsonObject) {
        return (jsonObject != null) ? parse(jsonObject.optString("downloadType")).toPath() : "";
    }

}
