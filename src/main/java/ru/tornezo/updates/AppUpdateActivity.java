/*
 * Shows the installed version, asks the site in the background whether a newer release exists, and
 * installs it on a tap. All network and install work runs on one worker thread. Results return to
 * the main thread through a Handler before any view is touched. The subclass's block reason is
 * read when an update is found and again on every tap, and only the tap-time reading decides
 * whether installing starts.
 */
package ru.tornezo.updates;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's updates screen: the installed version, the site's latest release and its install.
 * Subclasses say why installing must wait; while they give a reason nothing is installed.
 */
public abstract class AppUpdateActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the check and the install in submission order; shutdown in onDestroy refuses
     * new tasks but lets submitted ones run, which is why show checks isDestroyed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView statusText;
    private Button installButton;
    private AppUpdates.Release release;

    /** Null when installing may start now, else the reason shown to the user. */
    protected abstract String installationBlockReason();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView versionText = new TextView(this);
        statusText = new TextView(this);
        installButton = new Button(this);
        installButton.setText("Установить обновление");
        // Stays disabled until show finds a newer release.
        installButton.setEnabled(false);
        installButton.setOnClickListener(view -> install());
        root.addView(versionText);
        root.addView(statusText);
        root.addView(installButton);
        setContentView(root);
        try {
            PackageInfo installed = AppUpdates.installedVersion(this);
            versionText.setText("Установлена версия " + installed.versionName + " (" + installed.getLongVersionCode() + ")");
        } catch (Exception e) {
            versionText.setText("Установленная версия не прочитана");
        }
        statusText.setText("Проверяю обновления на сайте…");
        worker.execute(() -> {
            try {
                AppUpdates.Release latest = AppUpdates.latest(this);
                long installed = AppUpdates.installedVersion(this).getLongVersionCode();
                main.post(() -> show(latest, installed));
            } catch (Exception e) {
                main.post(() -> statusText.setText("Не удалось проверить обновления: " + e.getMessage()));
            }
        });
    }

    private void show(AppUpdates.Release latest, long installed) {
        // The check can finish after the screen has closed; a destroyed activity's views are left
        // alone.
        if (isDestroyed()) return;
        // An equal or lower version code on the site means there is nothing to install.
        if (latest.versionCode <= installed) {
            statusText.setText("Установлена последняя версия");
            return;
        }
        release = latest;
        String reason = installationBlockReason();
        statusText.setText("Доступна версия " + latest.versionName + " (" + latest.versionCode + ")"
                + (reason == null ? "" : "\n" + reason));
        // Enabled even while a reason is shown, because install asks the subclass again at tap
        // time.
        installButton.setEnabled(true);
    }

    private void install() {
        // Asked again on the tap: the main screen may have connected since the screen opened.
        String reason = installationBlockReason();
        if (reason != null) {
            statusText.setText(reason);
            return;
        }
        // A tap while a committed session is still pending does nothing.
        if (release == null || AppUpdates.installationPending(this)) return;
        // Copied to a local, so the worker installs the release chosen at tap time.
        AppUpdates.Release target = release;
        installButton.setEnabled(false);
        statusText.setText("Загружаю версию " + target.versionName + "…");
        worker.execute(() -> {
            try {
                // The application context is passed because the session callback and the status
                // receiver can outlive this activity.
                AppUpdates.install(getApplicationContext(), target);
                main.post(() -> statusText.setText("Загрузка проверена. Подтвердите установку в окне Android."));
            } catch (Exception e) {
                main.post(() -> {
                    statusText.setText("Обновление не установлено: " + e.getMessage());
                    // Re-enabled only on failure, so the user can retry; after a commit the button
                    // stays off.
                    installButton.setEnabled(true);
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
