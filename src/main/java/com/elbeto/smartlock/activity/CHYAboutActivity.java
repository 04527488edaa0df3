/*
 * Shows the about screen: on creation it only inflates the activity_about layout and adds no other
 * behaviour.
 */
package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.os.Bundle;

import com.elbeto.smartlock.R;

/**
 * 关于
 */
public class CHYAboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
