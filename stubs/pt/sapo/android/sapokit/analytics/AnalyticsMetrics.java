// Stand-in for the maker's analytics service (sapokit, not served by any registry): builds the
// metrics that Tracker logs.
package pt.sapo.android.sapokit.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsMetrics {

    public enum Metric { PageView, Actions, Timing }

    public enum ActionType { Click }

    public static class MetricBuilder {

        private final Tracker tracker;
        private final Map<String, String> fields = new LinkedHashMap<>();

        public MetricBuilder(Tracker tracker, Metric metric, String name, boolean timestamped) {
            this.tracker = tracker;
            fields.put("metric", metric.name());
            fields.put("name", name);
            if (timestamped) {
                fields.put("timestamp", Long.toString(System.currentTimeMillis()));
            }
        }

        public MetricBuilder addAction(ActionType action) {
            fields.put("action", action.name());
            return this;
        }

        public MetricBuilder addSection(String section) {
            fields.put("section", section);
            return this;
        }

        public MetricBuilder addSubSection(String subSection) {
            fields.put("subsection", subSection);
            return this;
        }

        public MetricBuilder addActionDetail(String detail) {
            fields.put("detail", detail);
            return this;
        }

        public Hit build(boolean complete) {
            return new Hit(tracker, new LinkedHashMap<>(fields));
        }
    }

    public static class Hit {

        private final Tracker tracker;
        private final Map<String, String> fields;

        Hit(Tracker tracker, Map<String, String> fields) {
            this.tracker = tracker;
            this.fields = fields;
        }

        public void send() {
            tracker.send(fields);
        }
    }
}
