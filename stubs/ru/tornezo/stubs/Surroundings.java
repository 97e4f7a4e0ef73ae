/*
 * One static call grants the Bluetooth and location permissions, turns on shadowed Bluetooth and
 * location, then commits the new site's address under "site" synchronously and returns that site.
 */
package ru.tornezo.stubs;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The phone's part under Robolectric: permissions granted, Bluetooth (with extended advertising)
 * and location on, and the app's site setting pointed at a stand-in site on this machine.
 */
public final class Surroundings {
    private Surroundings() {}

    public static StandInSite prepare(Application app) throws Exception {
        ShadowApplication shadow = Shadow.extract(app);
        shadow.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothAdapter bluetooth = Shadow.extract(adapter);
        bluetooth.setEnabled(true);
        bluetooth.setIsLeExtendedAdvertisingSupported(true);
        ShadowLocationManager location = Shadow.extract(app.getSystemService(LocationManager.class));
        location.setLocationEnabled(true);
        StandInSite site = new StandInSite();
        app.getSharedPreferences("provisioning", Context.MODE_PRIVATE).edit().putString("site", site.address()).commit();
        return site;
    }
}
