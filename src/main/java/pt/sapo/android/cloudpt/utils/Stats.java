/*
 * Reports analytics page views and click actions through the default tracker of the SapoAnalytics
 * instance for the injected context, gated by the injected "statistics" preference. Each count
 * method builds a metric, adds section, subsection and detail, then builds and sends it.
 * countMenuClick turns a menu resource id into its entry name with a capitalised first letter, so
 * "share" becomes "Share", and reports it as a "Menu" click.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import pt.sapo.android.sapokit.analytics.AnalyticsMetrics;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;

public class Stats {

    @Inject
    public static Context context;

    @InjectPreference("statistics")
    static boolean sendStats;

    private static final String TAG = "Stats";

    protected static AnalyticsMetrics.MetricBuilder getMetricBuilder(AnalyticsMetrics.Metric metric) {
        // The cast requires the injected context to be a ContextWrapper, as an Activity or
        // Application is.
        Tracker t = SapoAnalytics.getInstance((ContextWrapper) context).getDefaultTracker();
        return new AnalyticsMetrics.MetricBuilder(t, metric, metric.name(), true);
    }

    protected static AnalyticsMetrics.MetricBuilder getClickMetricBuilder() {
        return getMetricBuilder(AnalyticsMetrics.Metric.Actions).addAction(AnalyticsMetrics.ActionType.Click);
    }

    public static void countPageView(String section) {
        if (sendStats)
            getMetricBuilder(AnalyticsMetrics.Metric.PageView).addSection(section).build(true).send();
    }

    public static void countClick(String section, String subSection, String detail) {
        // Clicks whose subsection is "statistics" are sent even while sendStats is false.
        if (sendStats || "statistics".equals(subSection))
            getClickMetricBuilder().addSection(section).addSubSection(subSection).addActionDetail(detail).build(true).send();
    }

    public static void countMenuClick(String page, int menuId) {
        // Checked here as well, so the resource lookup is skipped when statistics are off.
        if (!sendStats) return;

        try {
            String menuStr = context.getResources().getResourceEntryName(menuId);
            menuStr = Character.toUpperCase(menuStr.charAt(0)) + menuStr.substring(1);
            countClick(page, "Menu", menuStr);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
}
