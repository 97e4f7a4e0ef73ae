/*
 * Sends JSON POSTs to the provisioning site and keeps per-slot state in private preferences. A
 * claim is the only call sent without credentials. It stores the granted binding under
 * "binding-<slot>" and the returned object under "entry-<slot>". Every later call (radio profile,
 * calibration, confirmation, the two release steps) reads that binding and sends it as a bearer
 * token, so each one fails locally with an IOException until a claim for the slot has succeeded.
 * forgetReleased ends the cycle by dropping both keys; cached reads back the last stored entry.
 */
package ru.tornezo.provision;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the site that holds stops, vehicles and tag bindings. What this phone knows of one
 * tag is kept under its slot: the binding credential from a successful claim and the last site
 * entry. The site's address is the "site" setting in the "provisioning" preferences.
 */
public final class ProvisioningClient {
    private ProvisioningClient() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("provisioning", Context.MODE_PRIVATE);
    }

    /** The site's base address; the updater asks the same site. */
    public static String siteAddress(Context context) throws IOException {
        // An unset address becomes an IOException, so callers handle it like any other network
        // failure, and no connection is tried.
        String site = prefs(context).getString("site", "");
        if (site.isEmpty()) throw new IOException("Адрес сайта не настроен");
        // One trailing slash is dropped because every path given to post starts with "/"; a base
        // ending in "/" would otherwise join into a doubled slash.
        return site.endsWith("/") ? site.substring(0, site.length() - 1) : site;
    }

    /**
     * Upper-casing with the root locale puts one Bluetooth address written in either case into a
     * single slot, whatever the phone's language.
     */
    public static String slotForBle(String address) { return "ble-" + address.toUpperCase(Locale.ROOT); }

    /**
     * Only the presence of the binding key decides; its value is not examined.
     */
    public static boolean bound(Context context, String slot) { return prefs(context).contains("binding-" + slot); }

    public static JSONObject cached(Context context, String slot) {
        // A slot never stored yields the default "{}", and unparsable stored text also yields an
        // empty object, so callers always get a non-null JSONObject.
        try { return new JSONObject(prefs(context).getString("entry-" + slot, "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    /** Claims the object behind a one-time site code for this tag and keeps the binding it grants. */
    public static JSONObject claim(Context context, String slot, String code, String kind, JSONObject body) throws IOException, JSONException {
        // The body is copied through its text before code and kind are put, so the caller's object
        // stays unchanged; the null binding means no Authorization header, since the slot has none
        // yet.
        JSONObject reply = post(context, "/api/tags/claim", null, new JSONObject(body.toString()).put("code", code).put("kind", kind));
        // getString and getJSONObject both run before anything is written, so a reply missing
        // "binding" or "object" throws JSONException and leaves the slot untouched; commit is
        // synchronous, so a failed write surfaces as an exception instead of a silently lost
        // binding.
        if (!prefs(context).edit().putString("binding-" + slot, reply.getString("binding"))
                .putString("entry-" + slot, reply.getJSONObject("object").toString()).commit())
            throw new IOException("Не удалось сохранить привязку метки");
        return reply;
    }

    /** The site's current profile for a tag this phone is bound to. */
    public static JSONObject bindRadio(Context context, String slot, JSONObject body) throws IOException, JSONException {
        JSONObject reply = post(context, "/api/tags/radio", binding(context, slot), body);
        // Unlike claim, the entry is written with apply, asynchronously and with no result, and
        // the binding is left as it is.
        prefs(context).edit().putString("entry-" + slot, reply.getJSONObject("object").toString()).apply();
        return reply;
    }

    /** Asks for a profile that repeats the measured values with a new RSSI at 1 m. */
    public static JSONObject calibrate(Context context, String slot, JSONObject body, JSONObject measured, int rssi) throws IOException, JSONException {
        // Nothing is stored here; the caller's body is copied before "measured" and "rssi_at_1m"
        // are added.
        return post(context, "/api/tags/calibrate", binding(context, slot),
                new JSONObject(body.toString()).put("measured", measured).put("rssi_at_1m", rssi));
    }

    /** Reports the tag's signed proof that the issued profile is applied. */
    public static void confirmRadio(Context context, String slot, String proof) throws IOException, JSONException {
        // The reply is still parsed, so a non-JSON success body throws, but its content is
        // ignored.
        post(context, "/api/tags/confirm", binding(context, slot), new JSONObject().put("proof", proof));
    }

    public static JSONObject beginRelease(Context context, String slot) throws IOException, JSONException {
        // Nothing local changes here: the slot keeps its binding, so finishRelease can still
        // authenticate with it.
        return post(context, "/api/tags/release", binding(context, slot), new JSONObject());
    }

    /** The token is the cleared tag's proof over the release challenge. */
    public static void finishRelease(Context context, String slot, String token) throws IOException, JSONException {
        // The site call alone does not forget anything on the phone; forgetReleased must follow
        // for the local keys to go.
        post(context, "/api/tags/release/finish", binding(context, slot), new JSONObject().put("proof", token));
    }

    public static void forgetReleased(Context context, String slot) {
        // Both keys go in one synchronous commit; a failed write throws IllegalStateException, not
        // the IOException the network calls use.
        if (!prefs(context).edit().remove("binding-" + slot).remove("entry-" + slot).commit())
            throw new IllegalStateException("Не удалось удалить локальную привязку метки");
    }

    private static String binding(Context context, String slot) throws IOException {
        String binding = prefs(context).getString("binding-" + slot, null);
        // Checked before any connection is opened, so an unbound slot never reaches the site.
        if (binding == null) throw new IOException("На этом телефоне нет привязки этой метки");
        return binding;
    }

    /** A refusal comes back as an error status with {"error": message}, and throws that message. */
    private static JSONObject post(Context context, String path, String binding, JSONObject body) throws IOException, JSONException {
        // The address is read from preferences on every call, so a changed site setting applies to
        // the next request.
        HttpURLConnection connection = (HttpURLConnection) new URL(siteAddress(context) + path).openConnection();
        try {
            // Connecting may take up to 15 s and each read up to 30 s; a stall ends in a
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Only claim passes a null binding; every other call authenticates with the slot's
            // stored binding.
            if (binding != null) connection.setRequestProperty("Authorization", "Bearer " + binding);
            // The output stream is closed before getResponseCode, which completes the request and
            // waits for the status.
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            // For statuses 400 and above the body is on the error stream, which can be null; read
            // turns that into "".
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 400) {
                // Example: status 409 with body {"error":"X"} throws IOException("X"); status 500
                // with an empty body or no "error" field throws the generic message that names
                // 500. A non-JSON error body throws JSONException instead.
                String message = text.isEmpty() ? "" : new JSONObject(text).optString("error");
                throw new IOException(message.isEmpty() ? "Сайт отказал: HTTP " + status : message);
            }
            // An empty or non-object success body also throws JSONException, so every caller gets
            // either a parsed object or an exception.
            return new JSONObject(text);
        } finally {
            // Runs on success and on every throw, after the body has been read in full.
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        // getErrorStream returns null when there is no body.
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop copies in 8 KiB chunks until read returns -1, and the reply is decoded as
            // UTF-8 only once it is complete, so a multibyte character split across two chunks
            // still decodes correctly.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
