/*
 * Runs Api against the TestServer rule after signing in. It checks that an upload is listed with
 * its size, that an hour of clock drift is tolerated, and that an error status throws with the
 * server's body. A final test drives DiscoHttpClient directly over a proxied HttpClient to count
 * retries on repeated 401 answers.
 */
package pt.sapo.android.cloudpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.sapo.android.cloudpt.oauth.DiscoConsumer;
import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.oauth.DiscoResponseException;
import pt.sapo.android.cloudpt.utils.Api;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Writes the text as UTF-8 into a fresh temp folder under the given name.
     */
    private static File localFile(String name, String text) throws Exception {
        File file = new File(Files.createTempDirectory("local").toFile(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void uploadedFileIsListed() throws Exception {
        server.signIn();
        Api.upload(Uri.fromFile(localFile("notes.txt", "hello")), "/Docs");
        JSONObject[] listing = Api.getDirContents("/Docs");
        assertEquals(1, listing.length);
        assertEquals("/Docs/notes.txt", Api.Fields.path.optString(listing[0]));
        // "hello" is five UTF-8 bytes.
        assertEquals(5, listing[0].getLong("bytes"));
    }

    @Test
    public void deviceClockAnHourOffStillSucceeds() throws Exception {
        server.signIn();
        // -3600 * 1000 ms is one hour, so requests are signed with a clock one hour off.
        DiscoApplication.getConsumer().fixTimeDrift(-3600 * 1000L);
        Api.upload(Uri.fromFile(localFile("a.txt", "a")), "/");
        assertTrue(server.file("a.txt").isFile());
    }

    @Test
    public void errorStatusThrowsWithTheBody() throws Exception {
        server.signIn();
        try {
            // localPath sends the download into a temp file, and the 404 must surface as
            // DiscoResponseException.
            Api.downloadFile(new JSONObject().put("path", "/missing.txt").put("localPath", localFile("x", "").getPath()));
            fail();
        } catch (DiscoResponseException e) {
            assertEquals(404, e.getStatusCode());
            assertEquals("not found: /missing.txt", e.getBody());
        }
    }

    @Test
    public void stillUnauthorizedAfterTheClockFixThrows() throws Exception {
        DiscoApplication.setConsumer(new DiscoConsumer());
        BasicHttpResponse refused = new BasicHttpResponse(HttpVersion.HTTP_1_1, 401, "");
        // Every answer is a 401 carrying a server timestamp, which gives the client a reason to
        // correct its clock and resend.
        refused.addHeader("oauth_server_ts", "1");
        refused.setEntity(new StringEntity("revoked"));
        int[] sent = {0};
        HttpClient client = (HttpClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpClient.class},
                (proxy, method, args) -> ++sent[0] > 5 ? null : refused);
        try {
            new DiscoHttpClient(client).execute(new HttpGet(server.url));
            fail();
        } catch (DiscoResponseException e) {
            assertEquals("revoked", e.getBody());
            // Two sends mean the original request plus exactly one retry after the clock fix;
            // after that the body "revoked" is thrown.
            assertEquals(2, sent[0]);
        }
    }
}
