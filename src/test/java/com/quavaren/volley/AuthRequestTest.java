/*
 * Checks that AuthRequest adds a User-Agent and an HMAC-SHA1 Authorization header. The signature
 * covers client id, device id, method, raw path and query, host, port and a SHA-1 body hash. The
 * first test sends a real POST to LocalServer and compares what arrived there. The second only
 * calls getHeaders on requests that are never queued, covering default ports, host case and a
 * missing body. expectedAuthorization rebuilds the header here so the expected value comes from
 * outside AuthRequest's code.
 */
package com.quavaren.volley;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.quavaren.standin.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

    /**
     * Positional fields: client id, HMAC secret and device id are used by expectedAuthorization;
     * the last four appear in the User-Agent as "FourTwenty/1.2 quavaren/3.0".
     */
    private static final AuthRequest.AuthInfo INFO = new AuthRequest.AuthInfo("key-1", "s3cret", "device-9",
            "FourTwenty", "1.2", "quavaren", "3.0");

    /** A caller's request: the response body as text. */
    static class TextRequest extends AuthRequest<String> {
        TextRequest(int method, String url, String body, Response.Listener<String> listener) {
            // Errors are ignored, so a failed request leaves the answer null and the wait below
            // does not end on it.
            super(INFO, method, url, body, listener, error -> { });
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Decodes the body as UTF-8 whatever the response charset, and stores no cache entry.
            return Response.success(new String(response.data, UTF_8), null);
        }
    }

    /** The Authorization header the server expects, built here from the documented scheme. */
    private static String expectedAuthorization(String method, String pathAndQuery, String host, int port,
                                                String body) throws Exception {
        // Base64 of the SHA-1 digest of the UTF-8 body; a missing body is hashed as the empty
        // string.
        String bodyHash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body.getBytes(UTF_8)));
        // Seven fields in a fixed order, each ending in a newline, the last one included; any
        // change in order or separators changes the MAC.
        String normalized = "key-1\ndevice-9\n" + method + "\n" + pathAndQuery + "\n" + host + "\n" + port + "\n" + bodyHash + "\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("s3cret".getBytes(UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(normalized.getBytes(UTF_8)));
        // Compared as a whole string, so the exact spacing, including the double space after the
        // first comma, must match.
        return "JAAuth client_id=\"key-1\",  device_id=\"device-9\", bodyhash=\"" + bodyHash + "\", mac=\"" + signature + "\"";
    }

    @Test
    public void signedPostReachesTheServerWithUserAgentAndAuthorization() throws Exception {
        Device.freshProcess();
        try (LocalServer server = new LocalServer()) {
            server.body = "ok".getBytes(UTF_8);
            // The percent-encoded space stays raw in both the URL and server.uri, and the
            // signature covers that encoded form.
            String pathAndQuery = "/v1/reviews?name=Blue%20Dream&page=2";
            AtomicReference<String> answer = new AtomicReference<>();
            RequestQueue queue = QuavaRenVolley.newRequestQueue(RuntimeEnvironment.getApplication());
            queue.add(new TextRequest(Request.Method.POST, server.url(pathAndQuery), "{\"rating\":5}", answer::set));
            // The queue is stopped only after the answer has arrived, so the request is not cut
            // short.
            Device.runUntil(() -> answer.get() != null);
            queue.stop();

            assertEquals("ok", answer.get());
            assertEquals("POST", server.method);
            assertEquals(pathAndQuery, server.uri);
            assertEquals("{\"rating\":5}", new String(server.requestBody, UTF_8));
            // A string body goes out as JSON in UTF-8.
            assertEquals("application/json; charset=utf-8", server.headers.getFirst("Content-Type"));
            assertEquals("FourTwenty/1.2 quavaren/3.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                    + " Build/" + Build.ID + ")", server.headers.getFirst("User-Agent"));
            // Signed over the loopback host and the port LocalServer was given at random.
            assertEquals(expectedAuthorization("POST", pathAndQuery, "127.0.0.1", server.port(), "{\"rating\":5}"),
                    server.headers.getFirst("Authorization"));
        }
    }

    @Test
    public void signsDefaultPortsLowerCasedHostAndNoBodyAsEmpty() throws Exception {
        // Never queued, so a null listener is harmless. The upper-case host is signed lower-cased,
        // and https with no port is signed as 443.
        TextRequest https = new TextRequest(Request.Method.PUT, "https://API.Example.COM/v1/users/7", null, null);
        assertEquals(expectedAuthorization("PUT", "/v1/users/7", "api.example.com", 443, ""),
                https.getHeaders().get("Authorization"));

        // %2F stays encoded in the signed path, plain http without a port signs 80, and a null
        // body hashes like an empty one.
        TextRequest http = new TextRequest(Request.Method.GET, "http://Example.com/v1/strains?q=a%2Fb", null, null);
        assertEquals(expectedAuthorization("GET", "/v1/strains?q=a%2Fb", "example.com", 80, ""),
                http.getHeaders().get("Authorization"));
    }
}
