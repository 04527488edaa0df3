/*
 * Shows the "more" menu and routes each choice, gating the lock-related entries on a live
 * Bluetooth connection. onCreate binds HYBluetoothManager, listens for local broadcasts and fills
 * the list. Rows are filtered by the stored user type and carry their index in the more_list array
 * as their type. The click listener switches on that type: it opens a screen directly, asks for
 * the password first, or opens the clear-data dialog. A REFRESHMOREVIEW broadcast rebuilds the
 * list, and the dismiss broadcasts or the home key close the screen.
 */
package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbeto.smartlock.R;
import com.elbeto.smartlock.model.MenuItem;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.MainThreadPoster;
import com.elbeto.smartlock.until.PacketUtil;

import java.util.ArrayList;
import java.util.List;

public class CHYMoreActivity extends Activity implements View.OnClickListener {
    /**
     * Rows currently shown; the list position passed to the click listener indexes this list, so
     * it must stay in the same order as the adapter's rows.
     */
    private List<MenuItem> menuItems;
    private ListView listView;
    private BluetoothPrefs userConfig;
    private LocalBroadcastManager broadcastManager;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so checkReady and the
     * clear-data dialog both test it before use.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) service;
        }
    };
    /**
     * Registered under both dismiss actions in onCreate, so either broadcast closes this screen.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Rebuilding the list replaces the ListView adapter, so the work is posted to the main-thread
     * handler rather than run inline.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    loadMenuItems();
                }
            });
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent = null;
            // Switches on the row's stored type, which is its index in more_list, not on the list
            // position i; with rows hidden, position 1 can hold type 3.
            switch (menuItems.get(i).getType()) {
                case 0:
                    intent = new Intent(CHYMoreActivity.this, CHYRegisterActivity.class);
                    break;
                case 1:
                    // On success the password dialog takes over and the method returns; on failure
                    // checkReady has already shown its message and intent stays null.
                    if (checkReady()) {
                        showPasswordDialog(0);
                        return;
                    }
                    break;
                case 2:
                    if (checkReady()) {
                        showPasswordDialog(1);
                        return;
                    }
                    break;
                case 3:
                    if (checkReady()) {
                        intent = new Intent(CHYMoreActivity.this, CHYAdminActivity.class);
                    }
                    break;
                case 4:
                    checkReady();
                    break;
                case 5:
                    intent = new Intent(CHYMoreActivity.this, CHYAboutActivity.class);
                    break;
                case 6:
                    showClearDataDialog();
                    return;
            }
            // Intent is still null here when the readiness check failed, so nothing is started.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more);
        listView = (ListView) findViewById(R.id.listView);
        menuItems = new ArrayList<>();
        userConfig = BluetoothPrefs.getInstance(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        listView.setOnItemClickListener(itemClickListener);
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(homePressedListener);
        homeKeyWatcher.startWatch();
        Intent serviceIntent = new Intent(this, HYBluetoothManager.class);
        // Binding completes asynchronously, so bluetoothBinder can still be null when the first
        // clicks arrive.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter finish = new IntentFilter(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
        broadcastManager.registerReceiver(finishReceiver, finish);
        IntentFilter allFinish = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        // The same receiver is registered twice; the single unregisterReceiver call in onDestroy
        // removes both registrations.
        broadcastManager.registerReceiver(finishReceiver, allFinish);
        IntentFilter refresh = new IntentFilter(getString(R.string.REFRESHMOREVIEW));
        broadcastManager.registerReceiver(refreshReceiver, refresh);
        loadMenuItems();
    }

    /**
     * Rebuilds menuItems from more_list each time, skipping rows by user type. Type 2 hides
     * indexes 1, 2, 4 and 6, type 3 also hides 3, and index 4 is dropped for every type. For
     * example, with user type 3, indexes 0 and 5 survive, plus any entry past 6.
     */
    private void loadMenuItems() {
        String[] titles = getResources().getStringArray(R.array.more_list);
        menuItems.clear();
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];
            if (userConfig.getUserType() == 2 && (i == 1 || i == 2 || i == 4 || i == 6)) {
                continue;
            }
            if (userConfig.getUserType() == 3 && (i == 1 || i == 2 || i == 3 || i == 4 || i == 6)) {
                continue;
            }
            if (i == 4) {
                continue;
            }
            // Passing i and not the list size keeps the array index as the row's type, which the
            // click switch depends on.
            MenuItem menuItem = new MenuItem(i, title);
            menuItems.add(menuItem);
        }
        // A fresh adapter is built on each call because MoreListAdapter creates all its row views
        // once, in its constructor.
        listView.setAdapter(new MoreListAdapter(menuItems));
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
        // Undoes every onCreate registration: the home watcher, the service binding and both
        // broadcast receivers.
        homeKeyWatcher.stopWatch();

        unbindService(serviceConnection);
        broadcastManager.unregisterReceiver(finishReceiver);
        broadcastManager.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Marks the prefs as synced each time this window regains focus.
            userConfig.setSynced(true);
        }
    }

    // 页面跳转事件
    public void backAction(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    // 检查应用准备状态
    private boolean checkReady() {
        // Returns true only when the service is bound, a device is set, connect() returns true and
        // userConfig reports connected. Otherwise it shows exactly one message: not connected, or
        // not certified.
        if (bluetoothBinder != null && bluetoothBinder.getDevice() != null && bluetoothBinder.getGatt().connect()) {
            if (userConfig.isConnected()) {
                return true;
            } else {
                showMessageDialog(getString(R.string.more_noCertification));
            }
        } else {
            showMessageDialog(getString(R.string.more_noConnected));
        }
        return false;
    }

    /**
     * On confirm, clears the stored prefs, drops the Bluetooth connection if the service is bound,
     * sets verified and closes the screen. Cancel only dismisses the dialog.
     */
    private void showClearDataDialog() {
        AlertDialog clearDataDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.more_clearData_title))
                .setMessage(getString(R.string.more_clearData_message))
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userConfig.reset();
                        if (bluetoothBinder != null) {
                            bluetoothBinder.disconnect();
                        }
                        // Written after reset(), so this later write is the value left in the
                        // prefs.
                        userConfig.setVerified(true);
                        finish();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // The user must choose one of the buttons; a tap outside the dialog does nothing.
        clearDataDialog.setCanceledOnTouchOutside(false);
        clearDataDialog.show();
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
     * Status 0 leads to CHYChangeNameActivity and any other value to CHYChangePasswordActivity.
     * The screen opens only when the typed text equals the stored user password exactly.
     */
    private void showPasswordDialog(final int status) {
        View view = LayoutInflater.from(CHYMoreActivity.this).inflate(R.layout.alert_check_password, null);
        final AppCompatEditText checkPasswordText = (AppCompatEditText) view.findViewById(R.id.checkPassword_text);
        final AlertDialog alertDialog = new AlertDialog.Builder(CHYMoreActivity.this)
                .setTitle(getString(R.string.check_password_title))
                .setMessage(getString(R.string.check_password_massage))
                .setView(view)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkPasswordText.getEditableText().toString().equals(userConfig.getUserPassword())) {
                            PacketUtil.showToast(CHYMoreActivity.this, getString(R.string.more_checkPassword_success), Toast.LENGTH_LONG);
                            // The target screen starts 500 ms after the success toast, through the
                            // main-thread handler.
                            MainThreadPoster.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = status == 0 ? new Intent(CHYMoreActivity.this, CHYChangeNameActivity.class) : new Intent(CHYMoreActivity.this, CHYChangePasswordActivity.class);
                                    startActivity(intent);
                                }
                            }, 500);
                        } else {
                            PacketUtil.showToast(CHYMoreActivity.this, getString(R.string.more_checkPassword_failed), Toast.LENGTH_LONG);
                        }
                    }
                })
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);

        // A dialog must be shown on the UI thread, so calls from another thread are posted to the
        // main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            alertDialog.show();
        } else {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Both a short and a long home press broadcast ENTERBACKGROUND and close this screen.
     */
    HomeKeyWatcher.HomeKeyListener homePressedListener = new HomeKeyWatcher.HomeKeyListener() {
        @Override
        public void onHomePressed() {
            Intent enterBackground = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMoreActivity.this).sendBroadcast(enterBackground);
            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent enterBackground = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMoreActivity.this).sendBroadcast(enterBackground);
            finish();
        }
    };

    /**
     * Inflates every row up front and returns those same views from getView, ignoring convertView,
     * so the list is never recycled.
     */
    private class MoreListAdapter extends BaseAdapter {
        View[] itemViews;

        private MoreListAdapter(List<MenuItem> menuItems) {
            // Allocated before the loop because createItemView reads itemViews.length to find the
            // last row.
            itemViews = new View[menuItems.size()];
            for (int i = 0; i < menuItems.size(); i++) {
                MenuItem menuItem = menuItems.get(i);
                itemViews[i] = createItemView(menuItem.getTitle(), i);
            }
        }

        @Override
        public int getCount() {
            return itemViews.length;
        }

        @Override
        public Object getItem(int position) {
            return getItemView(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 创建自定义 ItemView
        private View createItemView(String title, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View moreItemView = layoutInflater.inflate(R.layout.more_list_item, null);
            TextView textView = (TextView) moreItemView.findViewById(R.id.textView);
            textView.setText(title);
            View upLine = moreItemView.findViewById(R.id.upLine);
            View downLine = moreItemView.findViewById(R.id.downLine);

            // Separators are hidden at the ends. With three rows, row 0 hides its top line, row 2
            // hides its bottom line and row 1 shows both.
            upLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            downLine.setVisibility(position == itemViews.length - 1 ? View.INVISIBLE : View.VISIBLE);
            return moreItemView;
        }

        public View getItemView(int position) {
            return itemViews[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return itemViews[position];
        }
    }
}
