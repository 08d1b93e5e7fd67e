// Stand-in for the maker's analytics service (sapokit, not served by any registry): after a
// @Timestamp method, sends its duration as a Timing metric. A plain singleton, as the files call its
// after-advice by name.
package pt.sapo.android.sapokit.analytics;

import android.content.ContextWrapper;

import org.aspectj.lang.JoinPoint;

import pt.sapo.mobile.android.sapokit.aspect.Timestamp;

public class AnalyticsTimestamp {

    private static final AnalyticsTimestamp INSTANCE = new AnalyticsTimestamp();

    public static AnalyticsTimestamp aspectOf() {
        return INSTANCE;
    }

    public void ajc$after$pt_sapo_android_sapokit_analytics_AnalyticsTimestamp$1$f238562a(Object target, JoinPoint.StaticPart point) {
        long elapsed = Timestamp.aspectOf().elapsed(point);
        if (elapsed >= 0 && target instanceof ContextWrapper) {
            Tracker tracker = SapoAnalytics.getInstance((ContextWrapper) target).getDefaultTracker();
            new AnalyticsMetrics.MetricBuilder(tracker, AnalyticsMetrics.Metric.Timing, point.getSignature().toShortString(), true)
                    .addActionDetail(elapsed + " ms").build(true).send();
        }
    }
}
