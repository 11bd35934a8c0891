/*
 * Posts form-encoded requests straight to the stub server's bounds endpoint to check that it
 * answers only a request whose signature matches its own text under the private key. post builds
 * the form from the URL-encoded request, the signature and the public token, and returns the
 * connection unread. Each caller then reads the response code or the body itself. A wrong key and
 * a signature made for different request text are both expected to get 403.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class GeoinstoreSignatureTest {
    private static final String PUBLIC = "gt-stub-geo-public-7c1d";
    private static final String PRIVATE = "gt-stub-geo-private-93e0b6a2";

    private static HttpURLConnection post(String request, String signature) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/geoinstore/api/bounds").openConnection();
        c.setDoOutput(true);
        String form = "request=" + URLEncoder.encode(request, "UTF-8") + "&signature=" + signature + "&public_token=" + PUBLIC;
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    @Test
    public void onlyRequestsSignedWithTheSharedKeyAreAnswered() throws Exception {
        StubServer.ensureStarted();
        String request = "{\"language_code\":\"ca_ES\"}";

        assertEquals(403, post(request, Geoinstore.sign("another-key", request)).getResponseCode());
        assertEquals(403, post("{\"language_code\":\"es_ES\"}", Geoinstore.sign(PRIVATE, request)).getResponseCode());

        HttpURLConnection signed = post(request, Geoinstore.sign(PRIVATE, request));
        assertEquals(200, signed.getResponseCode());
        // The signed request gets 200 and a body that opens with a bounds object.
        assertTrue(new String(StubServer.readAll(signed.getInputStream()), StandardCharsets.UTF_8).startsWith("{\"bounds\":{\"southwest\""));
    }
}
