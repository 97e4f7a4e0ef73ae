/*
 * Checks the site for a newer build, downloads it straight into a PackageInstaller session while
 * hashing it, and commits the session only if the hash matches. The "session" key in the
 * "app-updates" preferences is the shared state. install writes it before committing, and
 * installationPending reads it. The Ending callback removes it when the session finishes, or
 * checkOnOpen removes it when the stored session no longer exists. The release endpoint is on the
 * same site ProvisioningClient is set up with. InstallStatusReceiver handles the commit's status
 * broadcast and opens the system confirmation when the user must approve.
 */
package ru.tornezo.updates;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.radio.SecureTagCodec;

/**
 * Self-update through the site: the latest release's data, the APK download checked against its
 * SHA-256, and a PackageInstaller session. The id of a committed session stays in preferences
 * until that session ends, so the app can refuse tag work while an install is under way; a
 * session that ended while the app was gone is settled on the next open.
 */
public final class AppUpdates {
    private AppUpdates() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * A stored id of 0 or more counts as pending; an absent key reads as -1.
     */
    public static boolean installationPending(Context context) { return prefs(context).getInt("session", -1) >= 0; }

    /** Settles a session that no longer exists and tells the user about a newer release. */
    public static void checkOnOpen(Activity activity) {
        Context context = activity.getApplicationContext();
        int session = prefs(context).getInt("session", -1);
        // getSessionInfo returns null for a session the system no longer has, such as one that
        // ended while the app was not running and so missed its callback; without this, the
        // pending flag would stay set.
        if (session >= 0 && context.getPackageManager().getPackageInstaller().getSessionInfo(session) == null) settle(context);
        Handler main = new Handler(Looper.getMainLooper());
        // The network call runs off the main thread; the toast is posted back to the main looper.
        new Thread(() -> {
            try {
                Release release = latest(context);
                // Only version codes are compared; the version name is just displayed.
                if (release.versionCode > installedVersion(context).getLongVersionCode())
                    main.post(() -> Toast.makeText(context, "Доступна версия " + release.versionName
                            + ". Установите её в разделе «Обновления».", Toast.LENGTH_LONG).show());
            } catch (Exception ignored) {
                // The check on open is advisory: without the site the screen simply says nothing.
            }
        }, "update-check").start();
    }

    static final class Release {
        final long versionCode;
        final String versionName, apk, sha256;

        /**
         * Any missing field throws JSONException, so a partial reply never becomes a Release.
         */
        Release(JSONObject value) throws JSONException {
            versionCode = value.getLong("version_code");
            versionName = value.getString("version_name");
            apk = value.getString("apk_url");
            sha256 = value.getString("sha256");
        }
    }

    static PackageInfo installedVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    static Release latest(Context context) throws IOException, JSONException {
        // The package name goes in the query. Failures from open, including a status other than
        // 200, surface as IOException.
        HttpURLConnection connection = open(ProvisioningClient.siteAddress(context) + "/api/app/release?package=" + context.getPackageName());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole reply is buffered before it is parsed.
            in.transferTo(out);
            return new Release(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads the release into a PackageInstaller session and commits it once the hash matches. */
    static void install(Context context, Release release) throws IOException, GeneralSecurityException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session is tied to this app's own package.
        params.setAppPackageName(context.getPackageName());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection connection = open(release.apk);
            // One entry of unknown length (-1) is written. Each chunk goes into both the digest
            // and the session, so the hash covers exactly the bytes that would be installed.
            try (InputStream in = connection.getInputStream(); OutputStream out = session.openWrite("update.apk", 0, -1)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) { digest.update(buffer, 0, n); out.write(buffer, 0, n); }
                // fsync makes the written data durable in the session before it can be committed.
                session.fsync(out);
            } finally {
                connection.disconnect();
            }
            // hex gives lower case; comparing while ignoring case also accepts an upper-case hash
            // from the site.
            if (!SecureTagCodec.hex(digest.digest()).equalsIgnoreCase(release.sha256)) {
                // abandon discards the downloaded bytes and the session.
                session.abandon();
                throw new GeneralSecurityException("Контрольная сумма загруженного APK не совпадает с сайтом. Установка отменена.");
            }
            // Pending from before the commit, so no tag work starts while the system installs.
            if (!prefs(context).edit().putInt("session", id).commit()) {
                session.abandon();
                throw new IOException("Не удалось сохранить состояние обновления");
            }
            // Registered before commit, so the finish event cannot be missed; it is delivered on
            // the main looper.
            installer.registerSessionCallback(new Ending(context, id), new Handler(Looper.getMainLooper()));
            Intent status = new Intent(context, InstallStatusReceiver.class);
            // The session id is also the request code, giving each session its own PendingIntent;
            // FLAG_MUTABLE lets the system add the status extras the receiver reads.
            session.commit(PendingIntent.getBroadcast(context, id, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    private static HttpURLConnection open(String address) throws IOException {
        // No method is set, so the request is a GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        // The status is read here, so every caller gets a connection already known to answer 200.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Сайт обновлений ответил " + code);
        }
        return connection;
    }

    /**
     * A synchronous commit; afterwards installationPending returns false.
     */
    private static void settle(Context context) { prefs(context).edit().remove("session").commit(); }

    /** Clears the pending install when its session ends, whichever way, and says how it ended. */
    private static final class Ending extends PackageInstaller.SessionCallback {
        private final Context context;
        private final int id;

        Ending(Context context, int id) { this.context = context; this.id = id; }

        @Override public void onCreated(int sessionId) {}
        @Override public void onBadgingChanged(int sessionId) {}
        @Override public void onActiveChanged(int sessionId, boolean active) {}
        @Override public void onProgressChanged(int sessionId, float progress) {}

        @Override
        public void onFinished(int sessionId, boolean success) {
            // The callback hears about every session of the installer, so other sessions are
            // ignored.
            if (sessionId != id) return;
            // Unregistered first so it reacts only once; the toast uses the context that install
            // was given.
            context.getPackageManager().getPackageInstaller().unregisterSessionCallback(this);
            settle(context);
            Toast.makeText(context, success ? "Обновление установлено" : "Обновление не установлено", Toast.LENGTH_LONG).show();
        }
    }

    /** The system asks the user to confirm an install from this app through the session's status. */
    public static final class InstallStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status reads as success and is ignored; only a pending user action needs
            // handling.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS) != PackageInstaller.STATUS_PENDING_USER_ACTION) return;
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // FLAG_ACTIVITY_NEW_TASK is added because a receiver's context is not an activity.
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
