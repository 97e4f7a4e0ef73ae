/*
 * Tests, through Rig, how the main screen handles Secure tags: listing an unassigned tag from its
 * discovery frame, verifying signed frames, connecting, reading and disconnecting, and refusing a
 * tag with missing services or a mismatched factory number. The StandInTag flags set between
 * looper steps (breakMac, percent, replay, secureService, advertisedName) change what the stub
 * advertises or serves, and the list row text shows whether the screen accepted it.
 */
package ru.tornezo.tagconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.tornezo.stubs.StandInTag;

public class SecureTagTest extends Rig {
    @Test
    public void listsUnassignedTagFromDiscoveryFrame() throws Exception {
        StandInTag tag = nearby();
        open();
        scan();
        assertTrue(listed(tag).getText().toString().contains("Назначение не задано · введите короткий код сайта"));
    }

    @Test
    public void verifiesSignedFramesAndIgnoresForgedAndReplayed() throws Exception {
        StandInTag tag = nearby();
        open();
        assign(tag, "ABCD-2345");
        // One more second lets a signed frame arrive after the assignment.
        idle(1000);
        String label = listed(tag).getText().toString();
        assertTrue(label, label.contains("Остановка STOP- · Secure AES-128 · подпись проверена\n3950 мВ · 87% · ПО 3.1.0 · -4 dBm"));
        // With a broken MAC the 50 % frame must be ignored, so the row keeps showing 87 %.
        tag.breakMac = true;
        tag.percent = 50;
        idle(1000);
        assertTrue(listed(tag).getText().toString().contains("87%"));
        // Once the MAC is valid again, the 50 % frame is accepted.
        tag.breakMac = false;
        idle(1000);
        assertTrue(listed(tag).getText().toString().contains("50%"));
        // The profile's first frame, 87 %, comes again: older than what was accepted.
        tag.replay = true;
        idle(1000);
        assertTrue(listed(tag).getText().toString().contains("50%"));
    }

    @Test
    public void connectsReadsAndDisconnects() throws Exception {
        StandInTag tag = nearby();
        open();
        connect(tag);
        String parameters = text(R.id.parametersText);
        for (String line : new String[]{"Заводской номер: " + tag.factoryId, "ID объекта: Не назначен", "Назначение: Без назначения",
                "Протокол: Только обнаружение BLE", "Версия прошивки: 3.1.0", "Мощность: -4 dBm", "Интервал трансляции: 250 мс",
                "Формат трансляции: Служебное обнаружение", "Калиброванный RSSI 1 м: -59 dBm", "Заряд: 87% · 3950 мВ"})
            assertTrue(parameters, parameters.contains(line));
        assertTrue(activity.findViewById(R.id.siteButton).isEnabled());
        assertTrue(tag.connected());
        click(R.id.disconnectButton);
        assertFalse(tag.connected());
        // After a disconnect the screen keeps observing, so the scan button offers to stop.
        assertEquals("Остановить наблюдение", text(R.id.scanButton));
    }

    @Test
    public void tagWithoutSecureServiceNeedsNewFirmware() throws Exception {
        StandInTag tag = tag("C0:FF:EE:00:00:01");
        // Without the Secure service the connection is refused with a firmware requirement and
        // then closed.
        tag.secureService = false;
        tag.startAdvertising();
        open();
        scan();
        listed(tag).performClick();
        idle(1000);
        assertTrue(text(R.id.statusText).startsWith("BLE-сервисы неполные. Нужна прошивка ESP 3.0.0 или новее."));
        assertFalse(tag.connected());
    }

    @Test
    public void tagWithAnotherDevNumberIsDropped() throws Exception {
        StandInTag tag = tag("C0:FF:EE:00:00:01");
        // The advertised name carries a factory number different from the one the device reports
        // on connection.
        tag.advertisedName = "DEV-0000000000AA";
        tag.startAdvertising();
        open();
        scan();
        ((android.widget.LinearLayout) activity.findViewById(R.id.tagList)).getChildAt(0).performClick();
        idle(1000);
        assertEquals("Заводской номер в трансляции и устройстве не совпадает", text(R.id.statusText));
        assertFalse(tag.connected());
    }
}
