// Stand-in for the maker's sapokit library (not served by any registry): notes when a @Timestamp
// method starts. A plain singleton, as the files call its before-advice by name.
package pt.sapo.mobile.android.sapokit.aspect;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;

public class Timestamp {

    private static final Timestamp INSTANCE = new Timestamp();

    private final Map<JoinPoint.StaticPart, Long> starts = new ConcurrentHashMap<>();

    public static Timestamp aspectOf() {
        return INSTANCE;
    }

    public void ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(Object target, JoinPoint.StaticPart point) {
        starts.put(point, SystemClock.elapsedRealtime());
    }

    /** Milliseconds since the join point last started, or -1 when it never did. */
    public long elapsed(JoinPoint.StaticPart point) {
        Long start = starts.remove(point);
        return start == null ? -1 : SystemClock.elapsedRealtime() - start;
    }
}
