// Stand-in for the maker's sapokit library (not served by any registry). Every read and write of the
// field goes to the default SharedPreferences under the given key (woven by InjectAspects).
package pt.sapo.mobile.android.sapokit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectPreference {
    String value();
}
