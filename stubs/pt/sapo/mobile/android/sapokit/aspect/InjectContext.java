// Stand-in for the maker's sapokit library (not served by any registry): keeps the application
// context that @Inject Context fields read (see InjectAspects). A plain singleton, as the files call
// its before-advice by name.
package pt.sapo.mobile.android.sapokit.aspect;

import android.app.Application;
import android.content.Context;

public class InjectContext {

    private static final InjectContext INSTANCE = new InjectContext();

    private Context context;

    public static InjectContext aspectOf() {
        return INSTANCE;
    }

    public void ajc$before$pt_sapo_mobile_android_sapokit_aspect_InjectContext$1$ea472134(Application application) {
        context = application;
    }

    public Context getContext() {
        return context;
    }
}
