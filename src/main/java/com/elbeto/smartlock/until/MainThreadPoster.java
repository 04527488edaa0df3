package com.elbeto.smartlock.until;

import android.os.Handler;
import android.os.Looper;

/**
 * One handler on the main looper, for work that must run on the main thread.
 */
public class MainThreadPoster extends Handler {

    private static MainThreadPoster INSTANCE;

    private MainThreadPoster() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainThreadPoster getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MainThreadPoster();
        }
        return INSTANCE;
    }

    public static Handler getHandler() {
        return getInstance();
    }
}
