/*
 * Sets up process-wide state when the application starts and exposes it through static accessors.
 * onCreate stores the instance and context first, then creates notification channels, registers a
 * connectivity receiver, loads preference defaults, records the installed version and starts media
 * watching. It ends by rebuilding the OAuth consumer from the stored token and secret, so the
 * static consumer field is what other classes read through getConsumer and isLogged to tell
 * whether a session exists.
 */
package pt.sapo.android.cloudpt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import pt.sapo.android.cloudpt.enums.Notification;
import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import pt.sapo.android.cloudpt.receivers.BootReceiver;
import pt.sapo.android.cloudpt.services.MediaWatcher;
import pt.sapo.android.cloudpt.services.NewMediaListener;
import pt.sapo.android.cloudpt.utils.UncaughtFileUploader;
import pt.sapo.mobile.android.sapokit.aspect.InjectContext;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.sapoApplication.SapoApplication;

public class DiscoApplication extends SapoApplication {

    /**
     * Null until credentials are restored in onCreate or set through setConsumer; isLogged is true
     * exactly when it is non-null.
     */
    private static DiscoConsumer consumer;
    private static DiscoApplication appInstance;
    public static Context globalContext;

    private void registerConnectivityBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new BootReceiver(), filter);
    }

    public void onCreate() {
        InjectContext.aspectOf().ajc$before$pt_sapo_mobile_android_sapokit_aspect_InjectContext$1$ea472134(this);
        super.onCreate();
        // Must come before getContext, which calls a method on appInstance and would throw a
        // NullPointerException while it is still null.
        appInstance = this;
        globalContext = getContext();

        createNotificationChannels();
        registerConnectivityBroadcastReceiver();
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        Log.configFromContext(getApplicationContext());

        // If the package cannot be found the stack trace is printed and the ApplicationVersion
        // fields keep whatever values they already had.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            ApplicationVersion.VERSION_NAME = packageInfo.versionName;
            ApplicationVersion.VERSION_CODE = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(Log.isDebug()) {
            System.setProperty("debug","true");
            new UncaughtFileUploader(this);
        }

        // Android 7.0 (N) and later schedule a job for new media; older versions start the watcher
        // directly instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NewMediaListener.scheduleJob(this);
        } else {
            MediaWatcher.start();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String oauth_token = prefs.getString("oauth_token", null);
        String oauth_token_secret = prefs.getString("oauth_token_secret", null);

        // A session is restored only when both the token and its secret are stored; with either
        // one missing the consumer is not created here and isLogged stays false.
        if(oauth_token != null && oauth_token_secret != null) {
            consumer = new DiscoConsumer();
            consumer.setTokenWithSecret(oauth_token, oauth_token_secret);
        }
    }

    private void createNotificationChannels() {
            // Channels exist only from Android 8.0 (O); one channel is created per Notification
            // constant, built from its id, name, importance and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (Notification notification : Notification.values()) {
                NotificationChannel channel = new NotificationChannel(notification.getId(), notification.getName(), notification.getImportance());
                channel.setDescription(notification.getDescription());

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Returns the main application context
     * @return Context
     */
    public static Context getContext() {
        return appInstance.getApplicationContext();
    }

    public static DiscoConsumer getConsumer() {
        return consumer;
    }

    public static boolean isLogged() {
        return consumer != null;
    }

    public static void setConsumer(DiscoConsumer consumer) {
        DiscoApplication.consumer = consumer;
    }
}
