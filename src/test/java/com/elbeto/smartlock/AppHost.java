package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.stubs.StandInLock;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.PacketUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    public final StandInLock lock = new StandInLock(app, LOCK_ADDRESS, "Front door");
    public HYBluetoothManager service;
    public ActivityController<CHYMainActivity> main;
    private ServiceController<HYBluetoothManager> serviceController;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Set, the screens that open next gain their focus before their binding connects. */
    public boolean focusBeforeBinding;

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
        serviceController = Robolectric.buildService(HYBluetoothManager.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HYBluetoothManager.class), service.onBind(null));
        main = Robolectric.buildActivity(CHYMainActivity.class).setup();
        screens.add(main);
        settle(50);
        focus(main);
        settle(100);
        return main.get();
    }

    /** Ends the app's process as the system does, then starts it again. */
    public CHYMainActivity restart() {
        if (lock.isConnected()) {
            lock.dropLink();
            settle(50);
        }
        stop();
        PacketUtil.dismissProgress();
        prefs.setConnected(false);
        prefs.setPaired(false);
        lock.comeInRange();
        return launch();
    }

    /** Opens the screen that the given one started last, and gives it focus. */
    public <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        focus(screen);
        settle(50);
        return screen;
    }

    /** Closes a screen that finished itself and gives the main screen its focus back. */
    public void back(ActivityController<? extends Activity> screen) {
        assertTrue(screen.get().isFinishing());
        close(screen);
        main.windowFocusChanged(true);
        settle(100);
    }

    /**
     * Gives a new screen its focus. Robolectric connects a binding at once; for a focus that comes
     * first, the connection is taken back before the focus and made again after it.
     */
    private void focus(ActivityController<? extends Activity> screen) {
        ServiceConnection connection = focusBeforeBinding ? serviceGone(screen.get()) : null;
        screen.windowFocusChanged(true);
        settle(50);
        if (connection != null) {
            connection.onServiceConnected(new ComponentName(app, HYBluetoothManager.class), service.onBind(null));
        }
    }

    /** Tells a screen that its binding to the service is lost, as the system does. */
    public ServiceConnection serviceGone(Activity screen) {
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == screen.getClass()) {
                connection.onServiceDisconnected(new ComponentName(app, HYBluetoothManager.class));
                return connection;
            }
        }
        throw new AssertionError("not bound: " + screen);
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

    /** The device chooser, while it shows. */
    public static AlertDialog chooser() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
    }

    /** A finger on the main screen's handle, moved by the given distance and lifted. */
    public void drag(Activity main, float distance) {
        View handle = main.findViewById(R.id.lockView);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + distance, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + distance, y, 0));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The name of the drawable resource an image view shows. */
    public String image(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        return app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** Ends a screen as the system does, whether or not it finished itself. */
    public void close(ActivityController<? extends Activity> screen) {
        if (screens.remove(screen)) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * Ends the app as its process would end: screens and service go, and so does the service's
     * scan timer, which runs on a thread of its own that the next test must not meet.
     */
    public void stop() {
        if (service == null) {
            return;
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            close(screen);
        }
        serviceController.destroy();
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
        lock.goOutOfRange();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
