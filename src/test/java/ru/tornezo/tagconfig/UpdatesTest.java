/*
 * Tests the app's self-update screen and how it interacts with tag work. openUpdates() clicks the
 * updates button, builds ConfiguratorUpdateActivity from the started intent and waits until the
 * check is done. screen(), status() and install() reach views by child position 0, 1 and 2, so
 * reordering that layout breaks them. AppUpdates.installationPending is the state both activities
 * read to block tag work during an install and to settle an ended session on the next open.
 */
package ru.tornezo.tagconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.tornezo.stubs.StandInTag;
import ru.tornezo.updates.AppUpdates;

public class UpdatesTest extends Rig {
    private ConfiguratorUpdateActivity updates;

    private ConfiguratorUpdateActivity openUpdates() throws InterruptedException {
        // The main screen only starts the update activity, and Robolectric builds it from that
        // intent.
        click(R.id.updatesButton);
        Intent started = shadowOf(activity).getNextStartedActivity();
        updates = Robolectric.buildActivity(ConfiguratorUpdateActivity.class, started).setup().get();
        // Waits until the status has moved past the initial check text.
        await(() -> !status().startsWith("Проверяю"));
        return updates;
    }

    /** The screen's views, built in code: installed version, status, install button. */
    private LinearLayout screen() { return (LinearLayout) ((ViewGroup) updates.findViewById(android.R.id.content)).getChildAt(0); }

    private String status() { return ((TextView) screen().getChildAt(1)).getText().toString(); }

    private Button install() { return (Button) screen().getChildAt(2); }

    @Test
    public void installsNewerReleaseAndRefusesTagWorkMeanwhile() throws Exception {
        StandInTag tag = nearby();
        open();
        scan();
        openUpdates();
        // The site offers 1.1 (code 2) against an installed 1.0 (code 1).
        assertTrue(status(), status().startsWith("Доступна версия 1.1 (2)"));
        assertEquals("Установлена версия 1.0 (1)", ((TextView) screen().getChildAt(0)).getText().toString());
        // Pressing install downloads the package and starts an install session in the background.
        install().performClick();
        long deadline = System.currentTimeMillis() + 20_000;
        // The main looper stays still here, so the session's end is not yet delivered.
        while (!AppUpdates.installationPending(app) && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertTrue(AppUpdates.installationPending(app));
        // While an installation is pending, tapping a tag refuses to connect.
        listed(tag).performClick();
        assertEquals("Сначала завершите или отмените обновление приложения", text(R.id.statusText));
        assertFalse(tag.connected());
        // Running the looper now delivers the session's end, which clears the pending flag and
        // shows the toast.
        await(() -> !AppUpdates.installationPending(app));
        assertEquals("Обновление установлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesDownloadWhoseHashDiffers() throws Exception {
        // Replacing the served package bytes makes the download's checksum differ from the one the
        // site announces.
        site.apk = "подменённый файл".getBytes("UTF-8");
        open();
        openUpdates();
        install().performClick();
        await(() -> status().startsWith("Обновление не установлено"));
        assertTrue(status(), status().contains("Контрольная сумма"));
        // A failed checksum leaves no pending installation.
        assertFalse(AppUpdates.installationPending(app));
    }

    @Test
    public void saysUpToDateWithoutNewerRelease() throws Exception {
        // Setting the installed version code to 2, the same as the offered release, leaves nothing
        // newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        open();
        openUpdates();
        assertEquals("Установлена последняя версия", status());
    }

    @Test
    public void blockedWhileConnected() throws Exception {
        StandInTag tag = nearby();
        open();
        connect(tag);
        // Built without the main screen's intent, while a tag is connected. The check reports the
        // block reason, and install refuses.
        updates = Robolectric.buildActivity(ConfiguratorUpdateActivity.class).setup().get();
        await(() -> !status().startsWith("Проверяю"));
        assertTrue(status(), status().endsWith(MainActivity.updateBlockReason()));
        install().performClick();
        assertEquals(MainActivity.updateBlockReason(), status());
        assertFalse(AppUpdates.installationPending(app));
    }

    @Test
    public void updatesButtonOnlyToastsWhileBusy() throws Exception {
        StandInTag tag = nearby();
        open();
        scan();
        // Tapping the row starts tag work. The updates button then only shows a toast, and no
        // activity is started.
        listed(tag).performClick();
        click(R.id.updatesButton);
        assertEquals("Дождитесь завершения настройки или калибровки", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkOnOpenTellsOfNewerReleaseAndSettlesEndedSession() throws Exception {
        // A stored session id in the "app-updates" preferences alone makes installationPending
        // true.
        app.getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit().putInt("session", 41).commit();
        assertTrue(AppUpdates.installationPending(app));
        // Opening the main screen settles the stored session at once and then checks for a newer
        // release in the background.
        open();
        assertFalse(AppUpdates.installationPending(app));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Доступна версия 1.1. Установите её в разделе «Обновления».", ShadowToast.getTextOfLatestToast());
    }
}
