package ru.tornezo.stubs;

import android.app.Application;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.tornezo.tagconfig.MainActivity;
import ru.tornezo.tagconfig.R;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): the stand-in site and four stand-in
 * tags in radio range (an unassigned Secure tag, telemetry, iBeacon and a legacy tag), then
 * MainActivity as the phone opens it, a scan, and the screen's texts printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (StandInSite site = Surroundings.prepare(app)) {
            new StandInTag(app, "C0:FF:EE:00:00:01", site.publicKey).startAdvertising();
            StandInTag telemetry = new StandInTag(app, "C0:FF:EE:00:00:02", site.publicKey);
            telemetry.role = 2; telemetry.tagId = 5001; telemetry.mode = 0;
            telemetry.startAdvertising();
            StandInTag beacon = new StandInTag(app, "C0:FF:EE:00:00:03", site.publicKey);
            beacon.role = 2; beacon.tagId = 5002; beacon.mode = 1;
            beacon.startAdvertising();
            StandInTag old = new StandInTag(app, "C0:FF:EE:00:00:04", site.publicKey);
            old.legacy = true; old.tagId = 42; old.route = 7;
            old.startAdvertising();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.scanButton).performClick();
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            System.out.println("Статус: " + text(activity, R.id.statusText));
            LinearLayout tags = activity.findViewById(R.id.tagList);
            for (int i = 0; i < tags.getChildCount(); i++) System.out.println("Метка:\n" + ((TextView) tags.getChildAt(i)).getText());
            System.out.println("Параметры:\n" + text(activity, R.id.parametersText));
        }
    }

    private static String text(MainActivity activity, int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }
}
