package com.elbeto.smartlock;

import static org.robolectric.Shadows.shadowOf;


import com.elbeto.smartlock.activity.CHYMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher under Robolectric, the host here, with the lock stand-in in range,
 * and prints what the main screen shows as a registered main admin uses it: the lock is found
 * and chosen, the app connects and certifies, and a slide of the handle opens the lock. Run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void start() {
        host.storeUser(1, "Alice", "123456");
        host.lock.comeInRange();
        CHYMainActivity main = host.launch();
        show(main, "launched, lock \"Front door\" in range");

        AppHost.waitFor(() -> AppHost.chooser() != null, 5000);
        show(main, "chooser lists " + AppHost.chooser().getListView().getCount() + " lock(s)");
        shadowOf(AppHost.chooser()).clickOnItem(0);
        AppHost.waitFor(() -> host.prefs.isConnected(), 3000);
        AppHost.settle(100);
        show(main, "lock chosen, certified: " + host.prefs.isConnected());

        host.drag(main, 1000);
        show(main, "handle slid to the end");
        AppHost.waitFor(() -> main.findViewById(R.id.lockView).getTranslationX() == 0, 3000);
        show(main, "lock opened " + host.lock.getUnlockCount() + " time(s), handle back");
    }

    private void show(CHYMainActivity main, String step) {
        System.out.println("[main screen] " + step + " | indicator " + host.image(main, R.id.connectedStateView)
                + ", handle " + host.image(main, R.id.lockView) + ", toast: " + AppHost.toast());
    }
}
