package com.elbeto.smartlock;

import com.elbeto.smartlock.activity.CHYMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher under Robolectric, the host here, and prints what the main screen
 * shows. Run it with the README's start command.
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
        CHYMainActivity main = host.launch();
        show(main, "launched, service bound: " + (host.service != null));
    }

    private void show(CHYMainActivity main, String step) {
        System.out.println("[main screen] " + step + " | indicator " + host.image(main, R.id.connectedStateView)
                + ", handle " + host.image(main, R.id.lockView) + ", toast: " + AppHost.toast());
    }
}
