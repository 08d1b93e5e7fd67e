/*
 * Signs in with OAuth 1.0a in three steps: requestToken gets a request token and opens the
 * authorize page in the browser, onNewIntent takes the verifier from the callback, and accessToken
 * trades it for the access token. consumer and provider stay in fields between the steps, because
 * the exchange needs the same pair that fetched the request token. On success the token pair is
 * stored and handed to DiscoApplication. On failure a toast is shown and the button stays for
 * another try.
 */
package pt.sapo.android.cloudpt.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import pt.sapo.android.cloudpt.Constants;
import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Sign-in: OAuth 1.0a with the browser. The authorize page redirects to cloudpt://oauth, which
 * reaches this singleTask activity through onNewIntent.
 */
public class Login extends Activity {

	private static final String TAG = "Login";
	private static final String CALLBACK = "cloudpt://oauth";

	@InjectPreference("server_url")
	String serverUrl;
	@InjectPreference("oauth_token")
	String token;
	@InjectPreference("oauth_token_secret")
	String tokenSecret;

	private DiscoConsumer consumer;
	private OAuthProvider provider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button signIn = new Button(this);
		signIn.setText(R.string.sign_in);
		signIn.setOnClickListener(v -> requestToken());
		setContentView(signIn);
	}

	@Background
	void requestToken() {
		consumer = new DiscoConsumer();
		// The three OAuth endpoints are built under the configured server_url.
		provider = new CommonsHttpOAuthProvider(serverUrl + "/oauth/request_token",
				serverUrl + "/oauth/access_token", serverUrl + "/oauth/authorize");
		try {
			Uri authorize = Uri.parse(provider.retrieveRequestToken(consumer, CALLBACK));
			runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, authorize)));
		} catch (OAuthException e) {
			failed(e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent without data, such as a plain relaunch, is ignored.
		if (intent.getData() != null) {
			accessToken(intent.getData().getQueryParameter(OAuth.OAUTH_VERIFIER));
		}
	}

	@Background
	void accessToken(String verifier) {
		try {
			provider.retrieveAccessToken(consumer, verifier);
			// Stored under the keys that sign-out in Preferences removes.
			token = consumer.getToken();
			tokenSecret = consumer.getTokenSecret();
			DiscoApplication.setConsumer(consumer);
			runOnUiThread(() -> {
				setResult(RESULT_OK);
				finish();
			});
		} catch (OAuthException e) {
			failed(e);
		}
	}

	private void failed(OAuthException e) {
		Log.e(TAG, "sign in refused", e);
		runOnUiThread(() -> Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_LONG).show());
	}

	@Override
	public void onBackPressed() {
		// Back returns APP_EXIT, as it does at the root of Files.
		setResult(Constants.APP_EXIT);
		finish();
	}
}
