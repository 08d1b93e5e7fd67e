package pt.sapo.android.cloudpt.oauth;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * The app's OAuth consumer. fixTimeDrift sets how far the server's clock is from the device's, and
 * every later timestamp is shifted by it.
 */
public class DiscoConsumer extends CommonsHttpOAuthConsumer {

	private static final long serialVersionUID = 1L;

	private static final String CONSUMER_KEY = "pt.sapo.android.cloudpt";
	private static final String CONSUMER_SECRET = "cloudpt-android-consumer";

	private volatile long timeDrift;

	public DiscoConsumer() {
		super(CONSUMER_KEY, CONSUMER_SECRET);
	}

	public void fixTimeDrift(long ms) {
		timeDrift = ms;
	}

	@Override
	protected String generateTimestamp() {
		return Long.toString((System.currentTimeMillis() + timeDrift) / 1000L);
	}
}
