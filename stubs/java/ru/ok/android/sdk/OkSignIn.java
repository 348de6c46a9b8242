// Stand-in for the sign-in SDK (the SDK and its sign-in dialog are not available here). It asks the
// music API server's token endpoints for tokens: the "interactive" sign-in has no dialog and is
// approved at once, unless test code has set the user to decline it.
package ru.ok.android.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One sign-in exchange with the server at baseUrl (ends with '/'). Its calls block, so run them off
 * the main thread; cancel() from another thread aborts the one in flight.
 */
public class OkSignIn {

    /**
     * Tokens handed out by the server. expiresIn is the access token's lifetime in seconds.
     */
    public static class Tokens {
        public final String accessToken;
        public final String refreshToken;
        public final long expiresIn;

        Tokens(String accessToken, String refreshToken, long expiresIn) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
        }
    }

    private static volatile boolean userDeclines;

    private final String baseUrl;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public OkSignIn(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * For test code: when true, the interactive sign-in acts as if the user closed it.
     */
    public static void setUserDeclines(boolean declines) {
        userDeclines = declines;
    }

    /**
     * The interactive sign-in. Returns null when the user declines or the exchange is cancelled.
     */
    public Tokens signIn() throws IOException {
        if (userDeclines) {
            return null;
        }
        return post("oauth/grant", "");
    }

    /**
     * New tokens for a stored refresh token; null when the server refuses it or on cancel.
     */
    public Tokens refresh(String refreshToken) throws IOException {
        return post("oauth/refresh", "refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8"));
    }

    /**
     * Makes the server forget the sign-in that the token (access or refresh) belongs to.
     */
    public void revoke(String token) throws IOException {
        post("oauth/revoke", "token=" + URLEncoder.encode(token, "UTF-8"));
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private Tokens post(String path, String form) throws IOException {
        if (cancelled) {
            return null;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection = c;
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_BAD_REQUEST) {
                return null;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sign-in server answered " + code);
            }
            JsonNode body = new ObjectMapper().readTree(readAll(c.getInputStream()));
            if (!body.hasNonNull("access_token")) {
                return null;
            }
            return new Tokens(body.get("access_token").asText(), body.path("refresh_token").asText(null),
                    body.path("expires_in").asLong(0));
        } catch (IOException e) {
            if (cancelled) {
                return null;
            }
            throw e;
        } finally {
            c.disconnect();
            connection = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
