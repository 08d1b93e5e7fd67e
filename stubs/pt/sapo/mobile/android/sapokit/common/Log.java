// Stand-in for the maker's sapokit library (not served by any registry): logging to android.util.Log.
package pt.sapo.mobile.android.sapokit.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Log {

    private static boolean debug;

    /** Debug mode follows the application's debuggable flag. */
    public static void configFromContext(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(Object source, String msg) {
        android.util.Log.d(source.getClass().getSimpleName(), msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
