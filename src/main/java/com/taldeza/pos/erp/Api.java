/*
 * Sends one JSON request to a fixed HTTPS host and returns the parsed reply only when the status
 * is 200 and "ok" is true. Only /api/v1/ paths and the two v2 license paths are allowed.
 * Redirects, oversized bodies, non-JSON bodies and failed replies all become exceptions. For a
 * Failure, the message is limited to generic text, a short list of known server messages, or a
 * strictly formatted license code. Callers read Failure.status to tell an unreachable server apart
 * from a refusal.
 */
package com.taldeza.pos.erp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded HTTPS transport. */
final class Api {
    /**
     * `rejected` is true only for a 409 carrying "rejected" on secure-checkout or android-records
     * paths. `companies` is set only for the login company-selection reply.
     */
    static final class Failure extends Exception {
        final int status;
        final boolean rejected;
        final JSONArray companies;
        Failure(int status, boolean rejected, String message) {
            this(status, rejected, message, null);
        }
        Failure(int status, boolean rejected, String message, JSONArray companies) {
            super(message);
            this.status = status;
            this.rejected = rejected;
            this.companies = companies;
        }
    }

    static final String BASE = "https://pos-service.example";

    static JSONObject call(String path, String bearer, JSONObject body) throws Exception {
        // The grouping is (not v1 and not one of the two license paths) or CR or LF anywhere in
        // the path. So "/api/v2/other" is refused.
        if (!path.startsWith("/api/v1/") && !path.equals("/api/v2/license/activate")
                && !path.equals("/api/v2/license/validate")
                || path.contains("\r") || path.contains("\n")) {
            throw new IOException("Invalid endpoint.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
        try {
            // Redirects are not followed. Any 3xx is turned into a Failure below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            // With a body the request is a fixed-length POST. Without one, HttpURLConnection keeps
            // its default GET.
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new Failure(code, false, "Unexpected server redirect.");
            }
            // The error stream can be null. In that case `raw` stays empty and the JSON parse
            // below fails, giving "Server response unavailable".
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        // The limit is checked before writing. With 8 MiB already buffered, even
                        // one more byte throws.
                        if (raw.size() + read > 8 * 1024 * 1024) throw new IOException("Response too large.");
                        raw.write(buffer, 0, read);
                    }
                }
            }
            JSONObject out;
            try {
                out = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException nonJson) {
                throw new Failure(code, false, "Server response unavailable (HTTP " + code + ").");
            }
            // The message overrides apply in order and later ones win. A 401 always ends as "Sign
            // in again.", and a 403 outside the license paths always ends as the generic denial.
            if (code != 200 || !out.optBoolean("ok", false)) {
                String message = "Request not completed (HTTP " + code + ").";
                boolean rejected = code == 409 && out.optBoolean("rejected", false)
                        && (path.equals("/api/v1/secure-checkout") || path.startsWith("/api/v1/android-records/"));
                // Android-record rejections show the server's text only up to 200 characters;
                // longer text is replaced with a fixed prompt.
                if (rejected && path.startsWith("/api/v1/android-records/")) {
                    message = out.optString("error", message);
                    if (message.length() > 200) message = "Record rejected; review values.";
                }
                if (rejected) {
                    String server = out.optString("error", "");
                    if (server.startsWith("Inventory Readiness")
                            || server.startsWith("Cash, inventory")
                            || server.startsWith("Insufficient stock")
                            || server.startsWith("Price changed")
                            || server.startsWith("Product missing")
                            || server.startsWith("Variant/parent")
                            || server.startsWith("Invalid cost")
                            || server.startsWith("Invoice amount")
                            || server.startsWith("Stock changed")) {
                        message = server;
                    }
                }
                if (path.startsWith("/api/v2/license/") && code == 403) {
                    String denialCode = out.optString("code");
                    // A license denial code is shown only when it is 1 to 50 upper-case letters or
                    // underscores. Otherwise the generic message stays.
                    if (denialCode.matches("[A-Z_]{1,50}")) {
                        message = "License: " + denialCode;
                    }
                }
                if (code == 401) message = "Sign in again.";
                if (code == 403 && !path.startsWith("/api/v2/license/")) message = "Access denied. Check your account and permissions.";
                // This is the only Failure carrying companies. signIn excludes its 409 status from
                // clearing stored records.
                if (path.equals("/api/v1/auth/login")
                        && code == 409
                        && "company_selection_required".equals(out.optString("code"))
                        && out.optJSONArray("companies") != null) {
                    throw new Failure(code, false, "Select your company and account.",
                            out.getJSONArray("companies"));
                }
                throw new Failure(code, rejected, message);
            }
            return out;
        } finally {
            // Runs on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }
}
