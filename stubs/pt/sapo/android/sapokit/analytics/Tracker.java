// Stand-in for the maker's analytics service (sapokit, not served by any registry): logs each metric
// that would be sent.
package pt.sapo.android.sapokit.analytics;

import java.util.Map;

import pt.sapo.mobile.android.sapokit.common.Log;

public class Tracker {

    private final String application;

    Tracker(String application) {
        this.application = application;
    }

    public void send(Map<String, String> metric) {
        Log.d("SapoAnalytics", "send " + application + " " + metric);
    }
}
