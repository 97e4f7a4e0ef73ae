package ru.tornezo.tagconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

import org.junit.Test;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.stubs.StandInTag;

public class ProvisioningTest extends Rig {
    /**
     * The slot comes from the address that nearby() advertises, so bound() and cached() look up
     * the tag these tests assign.
     */
    private static final String SLOT = ProvisioningClient.slotForBle("C0:FF:EE:00:00:01");

    private StandInTag assigned() throws Exception {
        StandInTag tag = nearby();
        open();
        assign(tag, "ABCD-2345");
        return tag;
    }

    @Test
    public void assignsStopWithSiteCode() throws Exception {
        StandInTag tag = assigned();
        assertEquals("Остановка STOP- · Secure AES-128: профиль записан, подписанное подтверждение проверено сайтом", text(R.id.statusText));
        // The site hands out STOP-1001 and tag id 71001, and the tag must have stored both.
        assertEquals("STOP-1001", tag.objectId);
        assertEquals(71001, tag.tagId);
        assertTrue(site.confirmed("STOP-1001"));
        // A successful assignment also leaves a Secure reference cached under the new tag id.
        assertNotNull(SecureTagCache.reference(app, 71001));
        String parameters = text(R.id.parametersText);
        for (String line : new String[]{"ID объекта: STOP-1001", "Назначение: Остановка STOP-", "Протокол: Secure AES-128",
                "Название на сервере: Остановка «Площадь Ленина»", "Координаты: 55.751244, 37.618423"})
            assertTrue(parameters, parameters.contains(line));
    }

    @Test
    public void wrongCodeIsRefusedAndTagUnchanged() throws Exception {
        StandInTag tag = nearby();
        open();
        assign(tag, "ZZZZ-0000");
        assertEquals("Код сайта неверен или уже использован", text(R.id.statusText));
        // After a refused code the tag keeps role 0 and the phone records no binding for the slot.
        assertEquals(0, tag.role);
        assertFalse(ProvisioningClient.bound(app, SLOT));
    }

    @Test
    public void updatesFromSite() throws Exception {
        StandInTag tag = assigned();
        connect(tag);
        click(R.id.siteButton);
        // The neutral button of the site dialog runs an update from the site rather than a new
        // claim.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        await(() -> activity.findViewById(R.id.scanButton).isEnabled());
        assertTrue(text(R.id.statusText), text(R.id.statusText).endsWith("профиль записан, подписанное подтверждение проверено сайтом"));
        // The revision goes from 1 after assignment (see spreadSignalWritesNothing) to 2, which
        // shows that exactly one profile write took place.
        assertEquals(2, tag.revision);
        assertTrue(site.confirmed("STOP-1001"));
    }

    /**
     * Starts calibration on a connected tag, then moves the main looper's clock 33 s in one-second
     * steps so the job receives its timed samples, and finally waits for the background writes.
     */
    private void calibrate(StandInTag tag) throws Exception {
        connect(tag);
        click(R.id.calibrateButton);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        for (int second = 0; second < 33; second++) idle(1000);
        // The job has ended, saved or cancelled, once the button offers calibration again.
        await(() -> activity.findViewById(R.id.scanButton).isEnabled() && text(R.id.calibrateButton).equals(activity.getString(R.string.calibrate)));
    }

    @Test
    public void calibratesAtOneMeter() throws Exception {
        StandInTag tag = assigned();
        // -63 differs from the tag's default of -59, so a saved calibration shows up as a changed
        // value.
        tag.rssi = -63;
        calibrate(tag);
        assertEquals("Калибровка -63 dBm на 1 м сохранена в метке и на сервере. Последующие обновления сохранят её.", text(R.id.statusText));
        assertEquals(text(R.id.statusText), text(R.id.calibrationText));
        assertEquals(-63, tag.rssiAtOneMeter);
        assertTrue(site.confirmed("STOP-1001"));
    }

    @Test
    public void spreadSignalWritesNothing() throws Exception {
        StandInTag tag = assigned();
        // A 10 dB swing spreads the samples enough that the job refuses to save. rssiAtOneMeter
        // stays at the default -59 and the revision stays at 1.
        tag.rssiSwing = 10;
        calibrate(tag);
        assertTrue(text(R.id.calibrationText), text(R.id.calibrationText).startsWith("Сигнал нестабилен"));
        assertEquals(-59, tag.rssiAtOneMeter);
        assertEquals(1, tag.revision);
    }

    /**
     * Confirms the clear dialog, then waits until the unbinding status has passed and scanning is
     * possible again.
     */
    private void clear() throws InterruptedException {
        click(R.id.clearButton);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        await(() -> !text(R.id.statusText).startsWith("Отвязываю") && activity.findViewById(R.id.scanButton).isEnabled());
    }

    @Test
    public void clearsAndUnbinds() throws Exception {
        StandInTag tag = assigned();
        connect(tag);
        clear();
        assertEquals("Метка очищена и отвязана от сервера. DEV, PIN, ключ и калибровка сохранены.", text(R.id.statusText));
        assertEquals(0, tag.role);
        assertNull(tag.objectId);
        assertFalse(site.bound("STOP-1001"));
        assertFalse(ProvisioningClient.bound(app, SLOT));
        // After a clear the cached binding for the slot is an empty JSON object rather than
        // absent.
        assertEquals("{}", ProvisioningClient.cached(app, SLOT).toString());
        assertNull(SecureTagCache.reference(app, 71001));
    }

    @Test
    public void clearReportsCacheFailure() throws Exception {
        StandInTag tag = assigned();
        connect(tag);
        // Overwrites the stored reference under "ref-71001" with text that is not JSON. The tag
        // and site are still cleared, and the parse error ends the parameters text.
        app.getSharedPreferences("secure-radio-references", Context.MODE_PRIVATE).edit().putString("ref-71001", "broken").commit();
        clear();
        assertEquals("Метка очищена и отвязана от сервера. DEV, PIN, ключ и калибровка сохранены.", text(R.id.statusText));
        assertTrue(text(R.id.parametersText), text(R.id.parametersText).endsWith("cannot be converted to JSONObject"));
    }

    @Test
    public void clearWithoutLocalBindingWritesNothing() throws Exception {
        StandInTag tag = assigned();
        // Drops only the phone's local binding, so clear must stop at a dialog asking for binding
        // data.
        ProvisioningClient.forgetReleased(app, SLOT);
        connect(tag);
        click(R.id.clearButton);
        assertEquals("Нужны данные серверной привязки", shadowOf(dialog()).getTitle().toString());
        idle(1000);
        // One second later the tag still has role 1 and the site still holds the binding: nothing
        // was written.
        assertEquals(1, tag.role);
        assertTrue(site.bound("STOP-1001"));
    }

    @Test
    public void clientNeedsSiteSettingAndBinding() {
        JSONObject body = new JSONObject();
        // bindRadio refuses a slot this phone has not bound, and the message says so.
        IOException unbound = assertThrows(IOException.class, () -> ProvisioningClient.bindRadio(app, SLOT, body));
        assertEquals("На этом телефоне нет привязки этой метки", unbound.getMessage());
        // With the "site" preference removed, claim fails on the missing site address.
        app.getSharedPreferences("provisioning", Context.MODE_PRIVATE).edit().remove("site").commit();
        IOException unset = assertThrows(IOException.class, () -> ProvisioningClient.claim(app, SLOT, "ABCD-2345", "auto", body));
        assertEquals("Адрес сайта не настроен", unset.getMessage());
    }
}
