/*
 * Debug-logs, under the tag Logging, a join point in short form, an outgoing request's request
 * line and a returned response's status line; aspectOf hands out the one shared instance these
 * advice methods are called on.
 */
package pt.sapo.android.cloudpt.aspects;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.aspectj.lang.JoinPoint;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Logging advice, called by name from the woven classes.
 */
public class Logging {

	private static final String TAG = "Logging";
	private static final Logging INSTANCE = new Logging();

	public static Logging aspectOf() {
		return INSTANCE;
	}

	public void ajc$before$pt_sapo_android_cloudpt_aspects_Logging$1$c0732969(JoinPoint point) {
		Log.d(TAG, point.toShortString());
	}

	public void ajc$before$pt_sapo_android_cloudpt_aspects_Logging$3$6986638a(HttpRequestBase request) {
		Log.d(TAG, "request " + request.getRequestLine());
	}

	public void ajc$afterReturning$pt_sapo_android_cloudpt_aspects_Logging$4$efe7238e(HttpResponse response) {
		Log.d(TAG, "response " + response.getStatusLine());
	}
}
