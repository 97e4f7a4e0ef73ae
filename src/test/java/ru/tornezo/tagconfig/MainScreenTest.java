/*
 * Robolectric tests of the main screen, built on Rig: each test opens MainActivity, drives it by
 * clicking views and running the main looper, then reads views, dialogs, the clipboard and the
 * shadow Bluetooth scanner. Application data such as shared preferences outlives a second open(),
 * so a test can reopen the screen over the same state.
 */
package ru.tornezo.tagconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import ru.tornezo.stubs.StandInTag;

public class MainScreenTest extends Rig {
    @Test
    public void opensIdle() {
        open();
        assertTrue(activity.findViewById(R.id.scanButton).isEnabled());
        assertTrue(activity.findViewById(R.id.updatesButton).isEnabled());
        for (int id : new int[]{R.id.disconnectButton, R.id.calibrateButton, R.id.siteButton, R.id.clearButton})
            assertFalse(activity.findViewById(id).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.scanProgress).getVisibility());
        assertEquals(activity.getString(R.string.status_ready), text(R.id.statusText));
        assertEquals("Выберите метку и подключитесь, чтобы прочитать параметры.", text(R.id.parametersText));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.tagList)).getChildCount());
    }

    @Test
    public void phoneModeNoticeCopiesOldValuesOnce() {
        // A stored "id" in the "phone-tag" preferences is what makes the notice appear, and the
        // stored "route" must appear in the copied text.
        app.getSharedPreferences("phone-tag", Context.MODE_PRIVATE).edit().putLong("id", 777).putInt("route", 12).commit();
        open();
        AlertDialog notice = dialog();
        assertTrue(notice.isShowing());
        assertTrue(shadowOf(notice).getMessage().toString().contains("Tag ID: 777"));
        // The positive button copies the old values, and idle(0) runs the work that the click
        // posted without moving the clock.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("Tag ID: 777") && copied.contains("Прежний маршрут: 12"));
        // The second open() must not create a dialog: the latest dialog is still the first notice,
        // so the notice shows once per app data.
        open();
        assertSame(notice, dialog());
    }

    @Test
    public void noOldIdNoNotice() {
        open();
        // With no stored id, no dialog is created at all, so dialog() finds none.
        assertNull(dialog());
    }

    @Test
    public void scansPlainTagsAndShowsDistance() throws Exception {
        StandInTag telemetry = tag("C0:FF:EE:00:00:02");
        telemetry.role = 2; telemetry.tagId = 5001; telemetry.mode = 0;
        StandInTag beacon = tag("C0:FF:EE:00:00:03");
        beacon.role = 2; beacon.tagId = 5002; beacon.mode = 1; beacon.rssi = -79;
        StandInTag old = tag("C0:FF:EE:00:00:04");
        old.legacy = true; old.tagId = 42; old.route = 7;
        for (StandInTag tag : new StandInTag[]{telemetry, beacon, old}) tag.startAdvertising();
        open();
        click(R.id.scanButton);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The count of four scan filters is fixed here, so adding or removing a filter in the
        // scanner setup breaks this line.
        assertEquals(4, scanner.getActiveScans().get(0).scanFilters().size());
        idle(2000);
        assertNotNull(listed(telemetry));
        assertNotNull(listed(old));
        // Tapping the beacon shows its parameters, including the last distance estimate taken from
        // its signal.
        listed(beacon).performClick();
        // iBeacon measured power -59 at 1 m, heard at -79: ten metres.
        assertTrue(text(R.id.parametersText), text(R.id.parametersText).contains("RSSI: -79 dBm"));
        assertTrue(text(R.id.parametersText), text(R.id.parametersText).contains("последняя оценка ≈ 10"));
        // A second open() starts a new scan, and clicking again half a second later must stop it
        // and restore the button label.
        open();
        click(R.id.scanButton);
        idle(500);
        click(R.id.scanButton);
        assertTrue(scanner.getActiveScans().isEmpty());
        assertEquals(activity.getString(R.string.scan), text(R.id.scanButton));
    }

    @Test
    public void scanAsksForWhatIsMissing() {
        // A missing BLUETOOTH_SCAN grant makes the first click request permissions. Once the grant
        // is given with the adapter off, the next click asks for Bluetooth to be enabled.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        open();
        click(R.id.scanButton);
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        ShadowBluetoothAdapter bluetooth = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter());
        bluetooth.setEnabled(false);
        click(R.id.scanButton);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noAdapterSaysSo() {
        // Without Bluetooth support the click only reports it in the status line.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        click(R.id.scanButton);
        assertEquals("Bluetooth LE недоступен", text(R.id.statusText));
    }
}
