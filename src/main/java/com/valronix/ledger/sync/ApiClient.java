/*
 * Wraps the server's JSON HTTP endpoints as static blocking calls. Each public method builds an
 * optional JSON body and goes through get or post into request. request joins the normalized base
 * with the path, sets timeouts and headers, sends the body and parses the reply. A 2xx reply comes
 * back as a JSONObject, empty when the body is empty. Any other status throws ApiException
 * carrying the status and the server's "error" text, and a socket timeout becomes IOException.
 * setClientVersion sets process-wide state that later requests add as headers.
 */
package com.valronix.ledger.sync;

import com.valronix.ledger.data.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the Valronix server, based only on java.net.HttpURLConnection.
 *
 * All calls block; run them off the main thread.
 */
public final class ApiClient {

    /** Error carrying an HTTP status code and the server error message. */
    public static class ApiException extends Exception {
        public final int status;
        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiClient() {}

    /** Normalize the server address and remove trailing slashes. */
    public static String normalizeBase(String base) {
        // Delegates to Settings.normalizeServer, so a null or blank base resolves to the default
        // server. Trailing slashes are removed before a path beginning with "/" is appended.
        return Settings.normalizeServer(base);
    }

    /**
     * Request an email verification code for registration.
     * Purpose must be "register".
     */
    public static JSONObject sendEmailCode(String base, String email) throws IOException, ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("purpose", "register");
            // Sent without a token. The purpose field is fixed here, so callers pass only the
            // email.
            return post(base, "/api/email/code", body, null);
        } catch (JSONException e) {
            // A JSONException while building the body is rethrown as IOException, so callers
            // handle a single exception type for local and network failures.
            throw new IOException("请求参数错误", e);
        }
    }

    public static JSONObject register(String base, String email, String password,
                                      String nickname, String code)
            throws IOException, ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            body.put("nickname", nickname);
            body.put("code", code);
            // Registration sends no token; email, password, nickname and the verification code all
            // go in the JSON body.
            return post(base, "/api/register", body, null);
        } catch (JSONException e) {
            throw new IOException("请求参数错误", e);
        }
    }

    /** Log in with email and password. */
    public static JSONObject login(String base, String email, String password)
            throws IOException, ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            return post(base, "/api/login", body, null);
        } catch (JSONException e) {
            throw new IOException("请求参数错误", e);
        }
    }

    /** Read the current account. */
    public static JSONObject me(String base, String token) throws IOException, ApiException {
        return get(base, "/api/me", token);
    }

    /** Upload records and return the server response. */
    public static JSONObject sync(String base, String token, JSONArray records)
            throws IOException, ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("records", records);
            // Records are wrapped as {"records": [...]} and posted with the bearer token.
            return post(base, "/api/sync", body, token);
        } catch (JSONException e) {
            throw new IOException("请求参数错误", e);
        }
    }

    /** Log out. */
    public static void logout(String base, String token) throws IOException, ApiException {
        // The parsed reply is discarded. Only a non-2xx status, an unparsable body or a network
        // error reaches the caller, and each arrives as an exception.
        post(base, "/api/logout", new JSONObject(), token);
    }

    /** Health check. No login is required. */
    public static JSONObject health(String base) throws IOException, ApiException {
        return get(base, "/api/health", null);
    }

    /** Read update information. No login is required. */
    public static JSONObject update(String base) throws IOException, ApiException {
        return get(base, "/api/update", null);
    }

    /**
     * Fetch today's daily quote from the server.
     * No login is required. Returns {text, author, date}.
     */
    public static JSONObject todayContent(String base) throws IOException, ApiException {
        return get(base, "/api/content/today", null);
    }

    /** Clear server data for the logged-in account. */
    public static JSONObject clearAll(String base, String token) throws IOException, ApiException {
        // Posts an empty JSON object, so the request still carries a "{}" body with a length of 2.
        return post(base, "/api/clear", new JSONObject(), token);
    }

    /**
     * Login required. Fetch inbox messages.
     */
    public static JSONObject messages(String base, String token) throws IOException, ApiException {
        return get(base, "/api/messages", token);
    }

    /**
     * Mark the given message ids as read.
     */
    public static JSONObject markMessagesRead(String base, String token, JSONArray ids)
            throws IOException, ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("ids", ids);
            return post(base, "/api/messages/read", body, token);
        } catch (JSONException e) {
            throw new IOException("请求参数错误", e);
        }
    }

    /**
     * Report capture counts only, no bill content: auto, pending, confirmed, ignored,
     * duplicate, taken from deltas[0..4] in that order.
     */
    public static JSONObject reportCaptureStats(String base, String token, int[] deltas)
            throws IOException, ApiException {
        try {
            JSONObject body = new JSONObject();
            // Reads deltas[0] to deltas[4], so the array needs at least five elements. A shorter
            // array throws ArrayIndexOutOfBoundsException before any request is made.
            body.put("auto", deltas[0]).put("pending", deltas[1])
                    .put("confirmed", deltas[2]).put("ignored", deltas[3])
                    .put("duplicate", deltas[4]);
            return post(base, "/api/capture-stats", body, token);
        } catch (JSONException e) {
            throw new IOException("请求参数错误", e);
        }
    }

    /** GET request with an optional Authorization Bearer token. */
    private static JSONObject get(String base, String path, String token) throws IOException, ApiException {
        return request("GET", base, path, null, token);
    }

    /** POST JSON request with an optional Authorization Bearer token. */
    private static JSONObject post(String base, String path, JSONObject body, String token)
            throws IOException, ApiException {
        return request("POST", base, path, body, token);
    }

    /** Issue one JSON HTTP request and parse the JSON response body. */
    private static JSONObject request(String method, String base, String path,
                                      JSONObject body, String token)
            throws IOException, ApiException {
        // The path must begin with "/", because the normalized base has no trailing slash.
        String url = normalizeBase(base) + path;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Connecting may take up to 7 s and each read up to 15 s. Going past either raises
            // SocketTimeoutException, which the catch below turns into IOException.
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // A null or empty token sends the request without authorization, which is how the
            // login-free calls go out.
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Send the app version headers once a version has been set.
            if (!clientVersion.isEmpty()) {
                conn.setRequestProperty("X-App-Version", clientVersion);
                conn.setRequestProperty("X-App-Version-Code", String.valueOf(clientVersionCode));
            }

            if (body != null) {
                conn.setDoOutput(true);
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // Content-Length comes from the UTF-8 byte count, not the character count, so
                // non-ASCII text in the body is measured correctly.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(data);
                }
            }

            int code = conn.getResponseCode();
            // Error statuses are read from the error stream, which can be null. readAll then
            // yields "", which parses as an empty object.
            InputStream in = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            String text = readAll(in);
            JSONObject obj;
            try {
                // A body that is not a JSON object, such as an array or an HTML page, raises
                // ApiException with the status, even for a 2xx reply.
                obj = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiException(code, "服务器返回了无法解析的数据");
            }
            if (code >= 200 && code < 300) return obj;
            // For example, a 401 reply whose body has an "error" field throws ApiException(401)
            // with that text. A 500 reply with an empty body throws ApiException(500) with the
            // default message, which includes the code.
            String error = obj.optString("error", "请求失败（" + code + "）");
            throw new ApiException(code, error);
        } catch (SocketTimeoutException e) {
            // Only timeouts are rewrapped. Other IOExceptions, such as an unknown host or a
            // refused connection, propagate unchanged.
            throw new IOException("连接服务器超时", e);
        } finally {
            // Runs on every path, including thrown exceptions, so the connection is always
            // released.
            if (conn != null) conn.disconnect();
        }
    }

    /** Application version reported through request headers. */
    private static volatile String clientVersion = "";
    /**
     * Volatile, so a version set on one thread is seen by requests made on other threads.
     */
    private static volatile int clientVersionCode = 0;

    /** Set the application version sent in request headers. */
    public static void setClientVersion(String versionName, int versionCode) {
        // Null becomes "", which turns the version headers off, and a negative code is clamped to
        // 0.
        clientVersion = versionName == null ? "" : versionName.trim();
        clientVersionCode = Math.max(0, versionCode);
    }

    /** Read the entire input stream as UTF-8. A null input stream returns an empty string. */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // readLine strips line terminators and the lines are joined without them, so the text
            // handed to the JSON parser has no line breaks.
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        }
        return out.toString();
    }
}
