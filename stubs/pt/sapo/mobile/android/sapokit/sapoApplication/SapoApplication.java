// Stand-in for the maker's sapokit library (not served by any registry): the base Application class.
package pt.sapo.mobile.android.sapokit.sapoApplication;

import android.app.Application;

public class SapoApplication extends Application {
}
