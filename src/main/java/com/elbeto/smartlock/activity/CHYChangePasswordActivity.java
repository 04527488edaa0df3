/*
 * Lets the user change the lock's six-character password. saveAction validates the two entry
 * fields, shows a progress dialog and sends the new password through the bound HYBluetoothManager
 * binder. The lock's reply comes back as a local broadcast, which dataReceiver forwards to
 * messageHandler. On a success status, the handler stores the password and the returned id key in
 * BluetoothPrefs, then closes the page. onCreate registers the receivers, the home watcher and the
 * service binding, and onDestroy releases them.
 */
package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Toast;

import com.elbeto.smartlock.R;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.MainThreadPoster;
import com.elbeto.smartlock.until.PacketUtil;

public class CHYChangePasswordActivity extends Activity implements View.OnClickListener {
    /**
     * Null until onServiceConnected runs after the asynchronous bindService in onCreate, and null
     * again after a disconnect.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private LocalBroadcastManager localBroadcastManager;
    private HomeKeyWatcher homeKeyMonitor;
    private AppCompatEditText newPasswordText;
    private AppCompatEditText confirmPasswordText;
    /**
     * Source of the stored password that saveAction compares against. It also receives the new
     * password and id key when the lock confirms.
     */
    private BluetoothPrefs passwordManager;

    private ServiceConnection bluetoothConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothBinder = null;
        }
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder)iBinder;
        }
    };
    private BroadcastReceiver finishReceiver= new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * 自定义handle
     */
    private Handler messageHandler = new Handler() {
        // Only what == 1 messages are handled. run() is called directly, so the body executes on
        // this handler's thread rather than on a new one.
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                new Thread(new Runnable() {
                    @Override public void run() {
                        Bundle bundle = (Bundle)msg.obj;
                        byte[] data = bundle.getByteArray("data");
                        byte unpackHeader[] = {0x03};
                        byte unpackSubCommand[] = {0x05};
                        byte unpackCommand[] = {0x09};
                        // Matches on header 0x03 and sub-command 0x05. On a null result, handling
                        // returns before the progress dialog is dismissed.
                        byte[] unPacket = PacketUtil.unpackWithKeys(data,unpackHeader,unpackSubCommand);
                        if(unPacket == null){return;}
                        PacketUtil.printMessage("unPacket修改密码:" + PacketUtil.toHex(unPacket));
                        PacketUtil.dismissProgress();
                        // A first byte of 0x09 means success. Anything else shows the failure
                        // toast, and nothing is stored.
                        if(PacketUtil.arrayEquals(unpackCommand, PacketUtil.subBytes(unPacket, 0, 1))){//修改密码成功
                            // The bytes after the status become the new id key. The password saved
                            // with it is read from the confirm field at the moment the reply
                            // arrives.
                            byte idKey[] =  PacketUtil.subBytes(unPacket,1, 2);
                            passwordManager.setUserPassword(confirmPasswordText.getEditableText().toString());
                            passwordManager.setIdKey(idKey);
                            PacketUtil.showToast(CHYChangePasswordActivity.this, getString(R.string.changePassword_changePassword_success),Toast.LENGTH_LONG);
                            MainThreadPoster.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            },500);
                        }else{
                            PacketUtil.showToast(CHYChangePasswordActivity.this, getString(R.string.changePassword_changePassword_failed),Toast.LENGTH_LONG);
                        }
                    }
                }).run();
            }
        }
    };
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        // Passes the broadcast extras on as msg.obj with what = 1. The handler reads the packet
        // from the "data" key.
        @Override public void onReceive(Context context, Intent intent) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = intent.getExtras();
            messageHandler.sendMessage(message);
        }
    };
    //定义返回进入后台时要做的事情
    HomeKeyWatcher.HomeKeyListener homeKeyListener = new HomeKeyWatcher.HomeKeyListener() {
        // Both callbacks broadcast ENTERBACKGROUND, then DISMISS_TO_HOME_NOTIFICATION, then finish
        // the page.
        @Override
        public void onHomePressed() {
            Intent enterBackGroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(enterBackGroundIntent);
            Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent);
            CHYChangePasswordActivity.this.finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent enterBackGroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(enterBackGroundIntent);
            Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent);
            CHYChangePasswordActivity.this.finish();
        }
    };

    /**
     * Each registration and the binding made here has a matching release in onDestroy.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        // find view
        newPasswordText = (AppCompatEditText)findViewById(R.id.newPassword_text);
        confirmPasswordText = (AppCompatEditText)findViewById(R.id.confirmPassword_text);
        passwordManager = BluetoothPrefs.getInstance(CHYChangePasswordActivity.this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);  //广播
        //绑定蓝牙服务(发送数据)
        bindService(new Intent(CHYChangePasswordActivity.this, HYBluetoothManager.class), bluetoothConnection, BIND_AUTO_CREATE);
        //HOME广播
        homeKeyMonitor = new HomeKeyWatcher(this);
        homeKeyMonitor.setOnHomePressedListener(homeKeyListener);
        homeKeyMonitor.startWatch();
        //接收数据
        IntentFilter dataReceiverFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(dataReceiver, dataReceiverFilter);
        //收到广播时关闭本页面
        IntentFilter finishIntentFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(finishReceiver, finishIntentFilter);
    }


    @Override
    public void onClick(View view) {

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
        homeKeyMonitor.stopWatch();
        localBroadcastManager.unregisterReceiver(dataReceiver);
        localBroadcastManager.unregisterReceiver(finishReceiver);
        unbindService(bluetoothConnection);
    }

//    后退
    public void backAction(View view){
        finish();
    }

//    保存
    public void saveAction(View view){
        String newPassword = newPasswordText.getEditableText().toString();
        String confirmPassword = confirmPasswordText.getEditableText().toString();
        // The spaces-removed copies are used only for the emptiness test. The later checks use the
        // text as typed.
        String newS = newPassword.replace(" ","");
        String conS = confirmPassword.replace(" ","");
        if(newS.length() == 0 || conS.length() == 0){
            PacketUtil.showAlert(CHYChangePasswordActivity.this,getString(R.string.changePassword_newPasswordAndConfirmPassword_empty));
        }else if(!newPassword.equals(confirmPassword)){
            PacketUtil.showAlert(CHYChangePasswordActivity.this,getString(R.string.changePassword_newPassword_not_equal_confirmPassword));
        }else if(confirmPassword.length() != 6){
            PacketUtil.showAlert(CHYChangePasswordActivity.this,getString(R.string.changePassword_newPassword_must_be_6));
        }else if(confirmPassword.equals(passwordManager.getUserPassword())){
            PacketUtil.showAlert(CHYChangePasswordActivity.this,getString(R.string.changePassword_newPassword_equal_oldPassword));
        }else{
            // The dialog stays up until a matching reply is unpacked.
            PacketUtil.showProgress(CHYChangePasswordActivity.this,getString(R.string.app_waiting),false);
            //发送数据
            byte command[] =  {0x02};
            byte subCommand[] =  {0x05};
            // Each character gets a leading "0". For example, "123456" becomes "010203040506",
            // twelve hex characters, which fromHex turns into the payload bytes.
            String hexPassword = "";    //newPassword字符串的密码转化成16进制密码，所以要在字符串密码每个字母前面补0
            for(int i = 0;i<newPassword.length();i++){
                hexPassword = hexPassword + "0" + newPassword.charAt(i);
            }
            byte passwordBytes[] = PacketUtil.fromHex(hexPassword);
            // The payload is sub-command 0x05 followed by the password bytes, wrapped by pack with
            // command 0x02. Nothing is saved locally until the lock replies with success.
            byte data[] = PacketUtil.pack(command, PacketUtil.concat(subCommand, passwordBytes));
            bluetoothBinder.sendData(data);
        }

    }

}
