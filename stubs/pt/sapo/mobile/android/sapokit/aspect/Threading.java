// Stand-in for the maker's sapokit library (not served by any registry): the around advice that runs
// a join point on a new thread (@Background) or on the main thread. A plain singleton, so woven code
// can hand it a ProceedingJoinPoint by name.
package pt.sapo.mobile.android.sapokit.aspect;

import android.os.Handler;
import android.os.Looper;

import org.aspectj.lang.ProceedingJoinPoint;

import pt.sapo.mobile.android.sapokit.common.Log;

public class Threading {

    private static final Threading INSTANCE = new Threading();

    public static Threading aspectOf() {
        return INSTANCE;
    }

    /** Runs the join point on a new thread. */
    public Object ajc$around$pt_sapo_mobile_android_sapokit_aspect_Threading$1$b1f0a3c2(ProceedingJoinPoint point) {
        new Thread(proceeding(point), point.getSignature().toShortString()).start();
        return null;
    }

    /** Runs the join point on the main thread: at once when already there, else posted to it. */
    public Object ajc$around$pt_sapo_mobile_android_sapokit_aspect_Threading$2$7d4e9a15(ProceedingJoinPoint point) {
        Runnable runnable = proceeding(point);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
        return null;
    }

    private static Runnable proceeding(final ProceedingJoinPoint point) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    point.proceed();
                } catch (Throwable t) {
                    Log.e("Threading", "error in " + point.getSignature().toShortString(), t);
                }
            }
        };
    }
}
