package pt.sapo.android.cloudpt;

import android.preference.PreferenceManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import storage.StorageServer;

/**
 * Test helper: the storage stand-in on a free port with a fresh folder, the server_url setting
 * pointing at it and, with signIn(), a consumer holding an access token it issued.
 */
public class TestServer extends ExternalResource {

    public File root;
    public String url;
    private StorageServer server;

    @Override
    protected void before() throws Throwable {
        root = Files.createTempDirectory("storage").toFile();
        server = new StorageServer(0, root);
        server.start();
        url = "http://localhost:" + server.getPort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", url).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Signs in as the browser would and sets the consumer, as Login does. */
    public TestServer signIn() throws Exception {
        DiscoConsumer consumer = new DiscoConsumer();
        CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(url + "/oauth/request_token",
                url + "/oauth/access_token", url + "/oauth/authorize");
        String callback = follow(provider.retrieveRequestToken(consumer, "cloudpt://oauth"));
        provider.retrieveAccessToken(consumer, OAuth.decodeForm(callback.substring(callback.indexOf('?') + 1)).getFirst(OAuth.OAUTH_VERIFIER));
        DiscoApplication.setConsumer(consumer);
        return this;
    }

    /** The Location an authorize page redirects to. */
    public static String follow(String authorizeUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    public File file(String path) {
        return new File(root, path);
    }
}
