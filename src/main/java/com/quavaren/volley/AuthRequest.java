/*
 * Prepares JSON HTTP requests for Volley that carry a signed Authorization header and a
 * descriptive User-Agent. When Volley asks for headers, the body (or an empty string when there is
 * none) is hashed with SHA-1, and that hash is combined with the client, device, method, path,
 * host and port into a newline-separated string. The string is keyed with the client secret
 * through HMAC-SHA1, and the header carries the client key, device id, body hash and mac.
 * Subclasses supply only the response parsing; delivery goes straight to the listener given at
 * construction.
 */
package com.quavaren.volley;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class AuthRequest<T> extends Request<T> {
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * Identity and credential values shared by every request: clientKey and deviceId go into both
     * the header and the signed string, clientSecret only keys the HMAC, and the four name/version
     * fields feed only the User-Agent.
     */
    public static class AuthInfo {
        public final String clientKey;
        public final String clientSecret;
        public final String deviceId;
        public final String appName;
        public final String appVersion;
        public final String libraryName;
        public final String libraryVersion;

        public AuthInfo(String clientKey, String clientSecret, String deviceId,
                        String appName, String appVersion,
                        String libraryName, String libraryVersion) {
            this.clientKey = clientKey;
            this.clientSecret = clientSecret;
            this.deviceId = deviceId;
            this.appName = appName;
            this.appVersion = appVersion;
            this.libraryName = libraryName;
            this.libraryVersion = libraryVersion;
        }
    }

    private final AuthInfo _authInfo;
    private final Response.Listener<T> _listener;
    /**
     * Raw JSON text; null means no body is sent, yet it is still signed as if it were an empty
     * string.
     */
    private final String _requestBody;

    /**
     * Captured when the queue adopts this request, so subclasses can reach the queue through
     * getRequestQueue.
     */
    private RequestQueue _requestQueue;

    public AuthRequest(AuthInfo authInfo, int method, String url, String requestBody, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _authInfo = authInfo;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // A null body stays null, which Volley treats as having no body; an encoding failure is
        // logged and also leaves null.
        byte[] body = null;

        try {
            if (_requestBody != null) {
                body = _requestBody.getBytes(PROTOCOL_CHARSET);
            }
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                          _requestBody, PROTOCOL_CHARSET);
        }

        return body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Sized for the two headers put below.
        final Map<String, String> headers = new HashMap<String, String>(2);
        headers.put("User-Agent", makeUserAgent());

        // An absent body and an empty body hash to the same value, so the server sees identical
        // signatures for both.
        final String bodyHash = Base64.encodeToString(sha1Hash(_requestBody != null ? _requestBody : ""), Base64.NO_WRAP);
        final String normalizedRequest = makeNormalizedRequest(bodyHash);
        // The signature covers the body only through its hash, so any change to the body text
        // changes bodyHash and, with it, the mac.
        final String mac = Base64.encodeToString(sha1HmacHash(normalizedRequest, _authInfo.clientSecret), Base64.NO_WRAP);

        // Locale.US keeps the header text independent of the device locale.
        headers.put("Authorization",
                  String.format(Locale.US,
                                "JAAuth client_id=\"%s\",  device_id=\"%s\", bodyhash=\"%s\", mac=\"%s\"",
                                _authInfo.clientKey, _authInfo.deviceId, bodyHash, mac));
        return headers;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    protected RequestQueue getRequestQueue() {
        return _requestQueue;
    }

    /**
     * Example result: "MyApp/1.2 quavaren/3.0 (Android 4.4; Nexus 5 Build/KRT16M)".
     */
    private String makeUserAgent() {
        return String.format(Locale.US,
                             "%s/%s %s/%s (Android %s; %s Build/%s)",
                             _authInfo.appName,
                             _authInfo.appVersion,
                             _authInfo.libraryName,
                             _authInfo.libraryVersion,
                             Build.VERSION.RELEASE,
                             Build.MODEL,
                             Build.ID
                            );
    }

    /**
     * Builds the signed text as seven lines, each ending in a newline: client key, device id,
     * method name, path with query, lowercased host, port and body hash; the server has to rebuild
     * the same text to verify the mac.
     */
    private String makeNormalizedRequest(String bodyHash) {
        final Uri requestUri = Uri.parse(getUrl());
        final String method;

        switch (getMethod()) {
            case Method.GET:
                method = "GET";
                break;
            case Method.POST:
                method = "POST";
                break;
            case Method.PUT:
                method = "PUT";
                break;
            case Method.DELETE:
                method = "DELETE";
                break;
            case Method.HEAD:
                method = "HEAD";
                break;
            case Method.OPTIONS:
                method = "OPTIONS";
                break;
            case Method.TRACE:
                method = "TRACE";
                break;
            case Method.PATCH:
                method = "PATCH";
                break;
            // Any method code not listed above is signed as GET.
            default:
                method = "GET";
                break;
        }

        final String query = requestUri.getEncodedQuery();
        // Encoded forms keep the signed text matching the bytes sent on the wire; a path
        // "/v1/items" with query "x=1" yields "/v1/items?x=1", and no query yields just
        // "/v1/items".
        final String uri = requestUri.getEncodedPath() + (query != null ? "?" + query : "");
        // Lowercasing with a fixed locale makes "Api.Host" and "api.host" sign the same regardless
        // of device language.
        final String host = requestUri.getHost().toLowerCase(Locale.US);
        int port = requestUri.getPort();

        // -1 means the URL names no port, so the scheme default is signed instead: https gives
        // 443, any other scheme gives 80.
        if (port == -1) {
            if ("https".equalsIgnoreCase(requestUri.getScheme())) {
                port = 443;
            } else {
                port = 80;
            }
        }

        return _authInfo.clientKey + "\n" +
                _authInfo.deviceId + "\n" +
                method + "\n" +
                uri + "\n" +
                host + "\n" +
                port + "\n" +
                bodyHash + "\n";
    }

    /**
     * Returns the raw 20-byte SHA-1 digest of the string's bytes in the platform default charset;
     * the caller Base64-encodes it.
     */
    private static byte[] sha1Hash(String string) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            VolleyLog.wtf("No Such Algorithm while trying to create digest using %s", "SHA-1");
            return null;
        }

        digest.reset();
        return digest.digest(string.getBytes());
    }

    private static byte[] sha1HmacHash(String string, String secret) {
        // Both the key and the message are turned into bytes with the platform default charset, so
        // the server must use the same byte form of the secret.
        final SecretKeySpec key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
        Mac mac;

        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
        } catch (NoSuchAlgorithmException e) {
            VolleyLog.wtf("No Such Algorithm while trying to create mac using %s", "HmacSHA1");
            return null;
        } catch (InvalidKeyException e) {
            VolleyLog.wtf("Invalid Key Specification while initializing mac");
            return null;
        }

        return mac.doFinal(string.getBytes());
    }
}
