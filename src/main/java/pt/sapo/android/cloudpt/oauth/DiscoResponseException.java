package pt.sapo.android.cloudpt.oauth;

import org.apache.http.client.HttpResponseException;

/**
 * An error status from the API, with the body of the response.
 */
public class DiscoResponseException extends HttpResponseException {

	private static final long serialVersionUID = 1L;

	private final String body;

	public DiscoResponseException(int status, String message, String body) {
		super(status, message);
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
