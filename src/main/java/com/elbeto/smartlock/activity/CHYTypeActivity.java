/*
 * Lets the user pick one of three authority levels, saves it to BluetoothPrefs as 1, 2 or 3, then
 * closes. The button labels come from the user_type array in the same order. Back, home and
 * long-home each schedule the screen to close and the process to exit after 500 ms.
 */
package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.elbeto.smartlock.R;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.MainThreadPoster;

public class CHYTypeActivity extends Activity implements View.OnClickListener {
    private HomeKeyWatcher homeKeyWatcher;
    private BluetoothPrefs userConfig;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type);
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(homePressedListener);
        homeKeyWatcher.startWatch();
        userConfig = BluetoothPrefs.getInstance(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Button mainAdminButton = (Button)findViewById(R.id.mainAdminButton);
        Button adminButton = (Button)findViewById(R.id.adminButton);
        Button manButton = (Button)findViewById(R.id.manButton);

        // Positions 0, 1 and 2 label the buttons that store levels 1, 2 and 3.
        String[] authorities = getResources().getStringArray(R.array.user_type);
        mainAdminButton.setText(authorities[0]);
        adminButton.setText(authorities[1]);
        manButton.setText(authorities[2]);


    }

    public void    tapMainAdmin(View v) {
        userConfig.setUserType(1);
        backAction();
    }
    public void    tapAdmin(View v) {
        userConfig.setUserType(2);
        backAction();
    }
    public void    tapMan(View v) {
        userConfig.setUserType(3);
        backAction();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        homeKeyWatcher.stopWatch();
    }

    // 页面跳转
    private void backAction() {
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Marks the prefs as synced whenever this window regains focus.
            userConfig.setSynced(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitAppDelayed();
        }
        // Back still reaches the default handling, so the screen closes right away and the posted
        // exit follows later.
        return super.onKeyDown(keyCode, event);
    }

    // 延迟后关闭页面并退出应用
    private void exitAppDelayed() {
        MainThreadPoster.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // Ends the whole process, not just this screen, once the 500 ms delay has passed.
                System.exit(0);
            }
        }, 500);
    }

    HomeKeyWatcher.HomeKeyListener homePressedListener = new HomeKeyWatcher.HomeKeyListener() {
        @Override
        public void onHomePressed() {
            exitAppDelayed();
        }

        @Override
        public void onHomeLongPressed() {
            exitAppDelayed();
        }
    };

}
