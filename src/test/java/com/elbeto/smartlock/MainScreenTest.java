/*
 * Checks what the launcher does by itself at start: the images it shows while nothing is linked,
 * the location permission request, and the settings and enable-Bluetooth screens it opens when
 * those are off. It also checks that the service is started and bound, and that a first run opens
 * the type screen. Each test gets a fresh AppHost and stops it afterwards.
 */
package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.activity.CHYTypeActivity;
import com.elbeto.smartlock.until.HYBluetoothManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launchShowsTheLockAsksForWhatItNeedsAndBindsTheService() {
        // Bluetooth and both location providers are off, so the app has to ask for each.
        shadowOf(host.adapter).setEnabled(false);
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.storeUser(1, null, null);

        CHYMainActivity main = host.launch();

        assertEquals("red1", host.image(main, R.id.connectedStateView));
        assertEquals("nolock", host.image(main, R.id.lockView));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        List<String> started = new ArrayList<>();
        // Drains every activity intent the launcher started, since their order is not asserted.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.add(intent.getAction());
        }
        assertTrue(started.contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertTrue(started.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        assertEquals(HYBluetoothManager.class.getName(),
                shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        // Exactly one binding exists, made by the only open screen.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void firstRunOpensTheTypeScreenWhichStoresTheChosenType() {
        // No stored user, so launch is expected to start the type screen.
        CHYMainActivity main = host.launch();
        ActivityController<CHYTypeActivity> type = host.open(main, CHYTypeActivity.class);

        type.get().findViewById(R.id.adminButton).performClick();

        // The admin button is expected to store type 2 and finish its screen.
        assertEquals(2, host.prefs.getUserType());
        assertTrue(type.get().isFinishing());
    }
}
