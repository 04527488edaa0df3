package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.PacketUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part that Robolectric leaves out: it creates the service behind bindService,
 * gives windows their focus, opens the screens the app starts and lets time pass.
 */
public class AppHost {
    public static final String LOCK_ADDRESS = "AA:BB:CC:DD:EE:01";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothPrefs prefs = BluetoothPrefs.getInstance(app);
    public final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    public HYBluetoothManager service;
    public ActivityController<CHYMainActivity> main;

    public AppHost() {
        // The app keeps these in process-wide holders, which outlive one test here.
        PacketUtil.dismissProgress();
        prefs.setConnected(false);
        prefs.setPaired(false);
        prefs.setVerified(false);
        prefs.setSynced(false);
        shadowOf(adapter).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A user who chose a type (and, with a password, registered) before this start. */
    public void storeUser(int type, String name, String password) {
        prefs.setUserType(type);
        prefs.setUserName(name);
        prefs.setUserPassword(password);
        if (name != null) {
            prefs.setIsSynchronize("1");
        }
    }

    /** Starts the launcher as the system does, with the service created behind bindService. */
    public CHYMainActivity launch() {
        service = Robolectric.buildService(HYBluetoothManager.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HYBluetoothManager.class), service.onBind(null));
        main = Robolectric.buildActivity(CHYMainActivity.class).setup();
        main.windowFocusChanged(true);
        settle(100);
        return main.get();
    }

    /** Opens the screen that the given one started last, and gives it focus. */
    public <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screen.windowFocusChanged(true);
        settle(50);
        return screen;
    }

    /** Closes a screen that finished itself and gives the main screen its focus back. */
    public void back(ActivityController<? extends Activity> screen) {
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        main.windowFocusChanged(true);
        settle(100);
    }

    /** Lets real time pass for other threads while the main looper runs what falls due. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, for at most the given real time. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(20);
        }
        return true;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The name of the drawable resource an image view shows. */
    public String image(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** The service's scan timer runs on a thread of its own, which the next test must not meet. */
    public void stop() {
        if (service == null) {
            return;
        }
        try {
            Field field = HYBluetoothManager.class.getDeclaredField("scanTimer");
            field.setAccessible(true);
            Timer timer = (Timer) field.get(service);
            if (timer != null) {
                timer.cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
