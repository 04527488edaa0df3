/*
 * Registration screen where the user enters a name, picks an authority level and, for level 1, a
 * six-digit password. Toggling the save button on validates the input, writes it to BluetoothPrefs
 * and broadcasts REFRESHMOREVIEW so the more menu rebuilds its rows. Toggling it off reopens the
 * form. The stored isSynchronize value decides at start whether the form or the registered view is
 * shown. Home or a dismiss-all broadcast closes the screen.
 */
package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elbeto.smartlock.R;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HomeKeyWatcher;

public class CHYRegisterActivity extends Activity implements View.OnClickListener {
    private HomeKeyWatcher homeKeyWatcher;
    private BluetoothPrefs userConfig;
    /**
     * 1-based authority level, read as index userType - 1 in the user_type array.
     */
    private int                  userType;
    private AppCompatEditText userNameInput;
    private AppCompatEditText passwordInput;
    private Button authorityButton;
    private LinearLayout contentView;
    private LinearLayout passwordView;
    private TextView registeredView;
    private LocalBroadcastManager  broadcastManager;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(homePressedListener);
        homeKeyWatcher.startWatch();
        ToggleButton saveEditButton = (ToggleButton) findViewById(R.id.btn_right);
        authorityButton = (Button) findViewById(R.id.authority_text);
        userNameInput = (AppCompatEditText) findViewById(R.id.userName_text);
        passwordInput = (AppCompatEditText) findViewById(R.id.password_text);
        TextView passwordLabel = (TextView) findViewById(R.id.password_label);
        passwordView = (LinearLayout) findViewById(R.id.password_view);
        contentView = (LinearLayout) findViewById(R.id.content_view);
        registeredView = (TextView) findViewById(R.id.registered_view);

        userConfig = BluetoothPrefs.getInstance(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Null shows the editable form, "1" shows the registered view with the toggle on, and "2"
        // also hides the toggle. Any other value leaves the layout's defaults.
        if (userConfig.getIsSynchronize() == null) {
            saveEditButton.setChecked(false);
            contentView.setVisibility(View.VISIBLE);
            registeredView.setVisibility(View.INVISIBLE);
        } else if (userConfig.getIsSynchronize().equals("1")) {
            saveEditButton.setChecked(true);
            contentView.setVisibility(View.INVISIBLE);
            registeredView.setVisibility(View.VISIBLE);
        } else if (userConfig.getIsSynchronize().equals("2")) {
            saveEditButton.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.INVISIBLE);
            registeredView.setVisibility(View.VISIBLE);
        }

        userType = userConfig.getUserType();
        // The password field accepts digits only and masks what is typed.
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordLabel.setText(getString(R.string.register_password));
        refreshAuthorityView();
        IntentFilter finish = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        broadcastManager.registerReceiver(finishReceiver, finish);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 选择权限后要刷新显示
    private void refreshAuthorityView() {
        // Only level 1 has a password, so the field is hidden for the other levels.
        setPasswordVisible(userType == 1);
        String[] authorities = getResources().getStringArray(R.array.user_type);
        // Level 3, for example, shows authorities[2].
        authorityButton.setText(authorities[userType - 1]);
    }

    private void setPasswordVisible(boolean visible) {
        passwordView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // 用户信息保存到本地
    public void saveEditAction(View v) {
        // The toggle has already flipped when this runs, so isChecked() is the state the user just
        // asked for.
        ToggleButton toggleButton = (ToggleButton)v;
        if (toggleButton.isChecked()) {
            if (validateInput()) {
                userConfig.setUserName(userNameInput.getText().toString());
                // The password is stored only for level 1; for other levels any previously stored
                // password is kept.
                if (userType == 1) {
                    userConfig.setUserPassword(passwordInput.getText().toString());
                }
                userConfig.setIsSynchronize("1");
                userConfig.setPaired(true);
                contentView.setVisibility(View.INVISIBLE);
                registeredView.setVisibility(View.VISIBLE);
                userConfig.setUserType(userType);
                // Sent after every pref is written, so the more menu filters its rows with the new
                // user type.
                Intent intent = new Intent(getString(R.string.REFRESHMOREVIEW));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else {
                // Failed validation turns the toggle back off, so it never shows saved for input
                // that was not stored.
                toggleButton.setChecked(false);
            }
        }
        else {
            // Turning the toggle off only reopens the form; stored prefs are left as they are.
            contentView.setVisibility(View.VISIBLE);
            registeredView.setVisibility(View.INVISIBLE);
        }
    }

    // 业务逻辑验证
    private boolean validateInput() {
        // 检查输入
        boolean isValid = false;
        // Empty fields are checked first and the six-digit length second, so each call shows at
        // most one message. For example, level 1 with a name and "12345" gets the length message.
        if (userType == 1) {
            if (userNameInput.getText().length() == 0 || passwordInput.getText().length() == 0) {
                showMessageDialog(getString(R.string.register_enterUserNameAndPassword));
                return isValid;
            }
        } else {
            if (userNameInput.getText().length() == 0) {
                showMessageDialog(getString(R.string.register_enterUserName));
                return isValid;
            }
        }
        if (userType == 1 && passwordInput.getText().length() != 6) {
            showMessageDialog(getString(R.string.register_passwordIsMustBeSix));
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        homeKeyWatcher.stopWatch();
        broadcastManager.unregisterReceiver(finishReceiver);
    }

    // 点击选择权限
    public void selectAuthority(View v) {
        final String[] items = getResources().getStringArray(R.array.user_type);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.admin_authority))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list position is 0-based while the levels start at 1, so row 0
                        // becomes level 1.
                        int selectedType = which + 1;
                        if (selectedType != userType) {
                            userType = selectedType;
                            refreshAuthorityView();
                        }
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    // 页面跳转
    public void backAction(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    private void showMessageDialog(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(message)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Besides ENTERBACKGROUND, both presses send DISMISS_TO_HOME_NOTIFICATION, which
     * CHYMoreActivity also listens for, so that screen closes as well.
     */
    HomeKeyWatcher.HomeKeyListener homePressedListener = new HomeKeyWatcher.HomeKeyListener() {
        @Override
        public void onHomePressed() {
            Intent enterBackground = new Intent(getString(R.string.ENTERBACKGROUND));
            broadcastManager.sendBroadcast(enterBackground);
            Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            broadcastManager.sendBroadcast(intent);
            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent enterBackground = new Intent(getString(R.string.ENTERBACKGROUND));
            broadcastManager.sendBroadcast(enterBackground);
            Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            broadcastManager.sendBroadcast(intent);
            finish();
        }
    };
}
