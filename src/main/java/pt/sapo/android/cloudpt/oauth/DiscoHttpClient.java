/*
 * Wraps another HttpClient and forwards each call to it unchanged, except execute(HttpUriRequest),
 * which OAuth-signs the request and checks the status. Responses other than 200 and 206 are logged
 * with their headers; a 401 triggers one clock-drift correction and a retry through
 * signAndExecute, a 406 is returned as is, and any other status becomes a DiscoResponseException
 * carrying the body. Signing calls the consumer held by DiscoApplication, so it must be set before
 * these requests run.
 */
package pt.sapo.android.cloudpt.oauth;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.aspects.Logging;
import pt.sapo.mobile.android.sapokit.common.Log;

public class DiscoHttpClient implements HttpClient {
	private static final String TAG = DiscoHttpClient.class.getSimpleName();
	/**
	 * The wrapped client that performs all the actual network I/O.
	 */
	private HttpClient client;
	
	public DiscoHttpClient(HttpClient client) {
		super();
		this.client = client;
	}

	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException {

		return client.execute(target, request, context);
	}

	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException {

		return client.execute(target, request, responseHandler, context);
	}

	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {

		return client.execute(target, request, responseHandler);
	}

	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException {

		return client.execute(target, request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException {

		return client.execute(request, context);
	}

	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException {

		return client.execute(request, responseHandler, context);
	}

	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {

		return client.execute(request, responseHandler);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		if (request instanceof HttpRequestBase) {
			Logging.aspectOf().ajc$before$pt_sapo_android_cloudpt_aspects_Logging$3$6986638a((HttpRequestBase) request);
		}
		try {
			// Signing failures surface as IOException, the only checked exception the HttpClient
			// signature allows.
			DiscoApplication.getConsumer().sign(request);
		} catch (OAuthException e) {
			throw new IOException(e);
		}
		
		HttpResponse result = client.execute(request);
		int sc = result.getStatusLine().getStatusCode();
		if (sc != HttpStatus.SC_OK && sc != HttpStatus.SC_PARTIAL_CONTENT) {
			Log.d(TAG,"====================== execute returned with "+sc);
	        Header[] headers = result.getAllHeaders();
	        for (Header h : headers) {
	    		Log.d(TAG,String.format("%s:%s\n", h.getName(), h.getValue()));
	        }
		        
	        //Time drift happened, so let's do the signing process with the correct time, once
	        if (sc == HttpStatus.SC_UNAUTHORIZED) {
				 try {
						// The server timestamp header is in seconds: 1000 becomes 1,000,000 ms,
						// and with a local clock of 999,000 ms the delta of +1,000 ms goes to
						// fixTimeDrift. A missing header makes getFirstHeader return null, the
						// resulting exception is caught below, and the original 401 response goes
						// on to the later checks.
						long ts = Long.parseLong(result.getFirstHeader("oauth_server_ts").getValue())*1000;
						long delta = ts - System.currentTimeMillis();
						DiscoApplication.getConsumer().fixTimeDrift(delta);
						// Drops the signature made with the drifted clock before signing again;
						// the retry happens only once and its status replaces sc.
						request.removeHeaders("Authorization");
						//execute again
						result = signAndExecute(request);
						sc = result.getStatusLine().getStatusCode();
						
						Log.d(TAG,"====================== execute returned with "+sc);
					
				} catch (IOException e) {
					// I/O errors from the retry propagate; anything else, such as a missing or
					// non-numeric header, is only logged.
					throw e;
				} catch (Exception e) {
					Log.d("DiscoHttpClient","Error getting timedrift parameter");
				}		        
	        }
	        // return response even with errors
	        if (sc == HttpStatus.SC_NOT_ACCEPTABLE) {
				Log.d(TAG,"execute() - Error SC_NOT_ACCEPTABLE. Returning null.");
	        }
	        else if (sc != HttpStatus.SC_OK && sc != HttpStatus.SC_PARTIAL_CONTENT) {
				// The whole body is read into a string for the log and the exception, consuming
				// the entity before throwing.
				String response = EntityUtils.toString(result.getEntity());
				Log.d(TAG,"execute() - response="+response);
				throw new DiscoResponseException(sc, "HttpStatus = "+sc, response);
	        }  
		}
		Logging.aspectOf().ajc$afterReturning$pt_sapo_android_cloudpt_aspects_Logging$4$efe7238e(result);
		
		return result;
		
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public HttpResponse signAndExecute(HttpUriRequest request) throws IOException {
		try {
			DiscoApplication.getConsumer().sign(request);
		} catch (OAuthException e) {
			throw new IOException(e);
		}
		HttpResponse result = client.execute(request);		
		return result;
	}
	
	public ClientConnectionManager getConnectionManager() {

		return client.getConnectionManager();
	}

	public HttpParams getParams() {

		return client.getParams();
	}

}
