/*
 * Turns the system's close-system-dialogs broadcast into Home key callbacks for a single listener.
 * startWatch registers the receiver on the stored context and stopWatch removes it, so the two
 * calls must come in pairs. The listener can be set or replaced at any time, because onReceive
 * reads the field anew on each broadcast.
 */
package com.elbeto.smartlock.until;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports Home presses from the system's close-system-dialogs broadcast: reason "homekey" is a
 * short press, "recentapps" a long one.
 */
public class HomeKeyWatcher {

    public interface HomeKeyListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private Context context;
    private HomeKeyListener listener;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // A broadcast that arrives before any listener is set, or that carries no reason, is
            // ignored; any other reason is ignored as well.
            if (listener == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                listener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                listener.onHomeLongPressed();
            }
        }
    };

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        context.unregisterReceiver(receiver);
    }
}
