// Stand-in for the maker's sapokit library (not served by any registry): the weaving of @Inject,
// @InjectPreference and @Background.
package pt.sapo.mobile.android.sapokit.aspect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.FieldSignature;
import org.json.JSONArray;

import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;

@Aspect
public class InjectAspects {

    /** A read of an @Inject Context field gives the application context. */
    @Around("get(@pt.sapo.mobile.android.sapokit.annotation.Inject android.content.Context *)")
    public Object injectContext(ProceedingJoinPoint point) throws Throwable {
        Object context = InjectContext.aspectOf().getContext();
        return context != null ? context : point.proceed();
    }

    /** A read of an @InjectPreference field gives the stored setting, converted to the field's type. */
    @Around("get(@pt.sapo.mobile.android.sapokit.annotation.InjectPreference * *) && @annotation(preference)")
    public Object readPreference(ProceedingJoinPoint point, InjectPreference preference) throws Throwable {
        Class<?> type = ((FieldSignature) point.getSignature()).getFieldType();
        Object value = preferences().getAll().get(preference.value());
        if (type == JSONArray.class) {
            return new JSONArray(value == null ? "[]" : value.toString());
        } else if (type == long.class) {
            return value == null ? 0L : Long.parseLong(value.toString());
        } else if (type == int.class) {
            return value == null ? 0 : Integer.parseInt(value.toString());
        } else if (type == boolean.class) {
            return value != null && Boolean.parseBoolean(value.toString());
        }
        return value == null ? null : value.toString();
    }

    /** A write of an @InjectPreference field stores the value in the settings. */
    @Around("set(@pt.sapo.mobile.android.sapokit.annotation.InjectPreference * *) && @annotation(preference) && args(value)")
    public void writePreference(ProceedingJoinPoint point, InjectPreference preference, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        String key = preference.value();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    /** An @Background method runs on a new thread. */
    @Around("execution(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..))")
    public Object background(ProceedingJoinPoint point) {
        return Threading.aspectOf().ajc$around$pt_sapo_mobile_android_sapokit_aspect_Threading$1$b1f0a3c2(point);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(InjectContext.aspectOf().getContext());
    }
}
