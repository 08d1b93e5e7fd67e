// Stand-in for the maker's analytics service (sapokit, not served by any registry): nothing is sent
// anywhere; its Tracker logs what would be sent.
package pt.sapo.android.sapokit.analytics;

import android.content.ContextWrapper;

public class SapoAnalytics {

    private static SapoAnalytics instance;

    private final Tracker tracker;

    private SapoAnalytics(ContextWrapper context) {
        tracker = new Tracker(context.getPackageName());
    }

    public static synchronized SapoAnalytics getInstance(ContextWrapper context) {
        if (instance == null) {
            instance = new SapoAnalytics(context);
        }
        return instance;
    }

    public Tracker getDefaultTracker() {
        return tracker;
    }
}
