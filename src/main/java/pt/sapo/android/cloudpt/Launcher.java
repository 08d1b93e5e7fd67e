/*
 * Acts as an entry activity with no screen of its own: each time it resumes it starts either the
 * file browser or the login screen for a result, depending on whether DiscoApplication holds a
 * consumer. Because returning from that child resumes the launcher again, the next screen is
 * chosen afresh whenever a child closes, until a child returns APP_EXIT or a logout extra makes it
 * finish. Lifecycle methods first build join points and call the logging and timestamp advice
 * directly.
 */
package pt.sapo.android.cloudpt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.android.cloudpt.ui.Files;
import pt.sapo.android.cloudpt.ui.Login;
import pt.sapo.android.sapokit.analytics.AnalyticsTimestamp;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;

public class Launcher extends Activity {

    private static JoinPoint.StaticPart ajc$tjp_0 = null;
    private static JoinPoint.StaticPart ajc$tjp_1 = null;
    private static JoinPoint.StaticPart ajc$tjp_2 = null;
    private static JoinPoint.StaticPart ajc$tjp_3 = null;
    private static JoinPoint.StaticPart ajc$tjp_4 = null;

    /**
     * Recomputed from the logout extra in onNewIntent and onRestart; true means the launcher keeps
     * running instead of finishing.
     */
    boolean backHome = false;

    static {
        ajc$preClinit();
    }

    // Join point descriptors for the woven logging and timestamp aspects
    private static void ajc$preClinit() {
        Factory factory = new Factory("Launcher.java", Launcher.class);
        ajc$tjp_0 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onCreate", "pt.sapo.android.cloudpt.Launcher", "android.os.Bundle",
                "savedInstanceState", "", "void"), 28);
        ajc$tjp_1 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onNewIntent", "pt.sapo.android.cloudpt.Launcher", "android.content.Intent",
                "intent", "", "void"), 32);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onRestart", "pt.sapo.android.cloudpt.Launcher", "", "", "", "void"), 38);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onResume", "pt.sapo.android.cloudpt.Launcher", "", "", "", "void"), 50);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "onActivityResult", "pt.sapo.android.cloudpt.Launcher",
                "int:int:android.content.Intent", "requestCode:resultCode:data", "", "void"), 93);
    }

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this, savedInstanceState);
        // The finally block makes the after-timestamp advice run even when the before advice or
        // super.onCreate throws.
        try {
            pt.sapo.mobile.android.sapokit.aspect.Timestamp.aspectOf()
                    .ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(this, ajc$tjp_0);
            Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
            super.onCreate(savedInstanceState);
        } finally {
            AnalyticsTimestamp.aspectOf()
                    .ajc$after$pt_sapo_android_sapokit_analytics_AnalyticsTimestamp$1$f238562a(this, ajc$tjp_0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, intent);
        Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
        super.onNewIntent(intent);
        // A logout extra of true clears backHome; a missing extra counts as false, so backHome
        // becomes true.
        backHome = !intent.getBooleanExtra("logout", false);
    }

    @Override
    protected void onRestart() {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
        super.onRestart();
        // With logout set, finish() runs and onResume then skips launching because isFinishing()
        // is true; otherwise the flag is reset to false.
        backHome = !getIntent().getBooleanExtra("logout", false);
        if (!backHome)
            finish();
        else
            backHome = false;
    }

    @Override
    protected void onResume() {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
        super.onResume();
        // This check keeps a child from being started after onRestart has already finished the
        // launcher.
        if (!isFinishing()) {
            if (DiscoApplication.isLogged())
                startActivityForResult(new Intent(this, Files.class), Constants.RESULT_CODE_FILES);
            else
                startActivityForResult(new Intent(this, Login.class), Constants.RESULT_CODE_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this,
                new Object[]{Conversions.intObject(requestCode), Conversions.intObject(resultCode), data});
        Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(point);
        // Only APP_EXIT (65536) ends the launcher; any other result, including a cancel, falls
        // through and onResume reopens Files or Login.
        if (resultCode == Constants.APP_EXIT) {
            finish();
        }
    }
}
