/*
 * Lets the user rename the connected Bluetooth lock: saveAction validates the typed name, asks for
 * confirmation, then sends a rename packet through the bound HYBluetoothManager binder. The lock's
 * reply comes back as a local broadcast, which dataReceiver wraps into a Message for
 * messageHandler. The handler unpacks the reply, dismisses the progress dialog and shows a success
 * or failure toast. onCreate sets up the service binding, the two receivers and the home-key
 * watcher, and onDestroy releases each of them.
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

import java.io.UnsupportedEncodingException;

/**
 * 修改蓝牙名
 */

public class CHYChangeNameActivity extends Activity implements View.OnClickListener {

    /**
     * Null until onServiceConnected runs, some time after bindService in onCreate returns, and set
     * back to null on disconnect. saveAction reads the device's current name and sends data
     * through it.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    private LocalBroadcastManager localBroadcastManager;
    private HomeKeyWatcher homeKeyMonitor;
    private AppCompatEditText nameEditText;
    private BluetoothPrefs deviceManager;

    /**
     * Binding is asynchronous, so the binder reaches this field only when the system calls back
     * here.
     */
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

    /**
     * Registered for the ALL_DISMISS_TO_HOME_NOTIFICATION action, so a broadcast from elsewhere
     * closes this page.
     */
    private BroadcastReceiver finishReceiver= new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * 自定义handle
     */
    private Handler messageHandler = new Handler() {
        // Acts only on what == 1 messages built by dataReceiver. The Runnable is invoked with
        // run(), not start(), so its body executes synchronously on this handler's thread.
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                new Thread(new Runnable() {
                    @Override public void run() {
                        Bundle bundle = (Bundle)msg.obj;
                        byte[] data = bundle.getByteArray("data");
                        byte unpackHeader[] = {0x03};
                        byte unpackSubCommand[] = {0x06};
                        byte unpackCommand[] = {0x01};
                        // Header 0x03 and sub-command 0x06 are passed as the match keys. On a null
                        // result, handling stops before the progress dialog is dismissed, so the
                        // dialog stays up.
                        byte[] unPacket = PacketUtil.unpackWithKeys(data,unpackHeader,unpackSubCommand);
                        if(unPacket == null){return;}
                        PacketUtil.printMessage("unPacket修改蓝牙名称:" + PacketUtil.toHex(unPacket));
                        PacketUtil.dismissProgress();
                        // The first byte of the unpacked reply is the status. 0x01 shows the
                        // success toast and finishes the page 500 ms later. Any other value shows
                        // the failure toast and leaves the page open for another try.
                        if(PacketUtil.arrayEquals(unpackCommand,PacketUtil.subBytes(unPacket,0,1))){
                            PacketUtil.showToast(CHYChangeNameActivity.this, getString(R.string.changeName_changeName_success),Toast.LENGTH_LONG);
                            MainThreadPoster.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            },500);
                        }else{
                            PacketUtil.showToast(CHYChangeNameActivity.this, getString(R.string.changeName_changeName_failed),Toast.LENGTH_LONG);
                        }
                    }
                }).run();
            }
        }
    };

    /**
     * 接收蓝牙返回的数据
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        // Forwards the broadcast's whole extras Bundle as msg.obj with what = 1. The handler
        // expects the raw packet as a byte array under the "data" key.
        @Override public void onReceive(Context context, Intent intent) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = intent.getExtras();
            messageHandler.sendMessage(message);
        }
    };

    //定义返回进入后台时要做的事情
    HomeKeyWatcher.HomeKeyListener homeKeyListener = new HomeKeyWatcher.HomeKeyListener() {
        // Both home callbacks behave the same way: broadcast ENTERBACKGROUND, then
        // DISMISS_TO_HOME_NOTIFICATION, then finish this page.
        @Override
        public void onHomePressed() {
            Intent enterBackGroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(enterBackGroundIntent);
            Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent);
            CHYChangeNameActivity.this.finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent enterBackGroundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(enterBackGroundIntent);
            Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(intent);
            CHYChangeNameActivity.this.finish();
        }
    };



    /**
     * The binding, the home watcher and both receivers set up here are each released in onDestroy.
     * Anything added here needs a matching release there.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changename);
        nameEditText = (AppCompatEditText)findViewById(R.id.bluetoothName_text);
        deviceManager = BluetoothPrefs.getInstance(CHYChangeNameActivity.this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);  //广播
        //绑定蓝牙服务(发送数据)
        bindService(new Intent(CHYChangeNameActivity.this, HYBluetoothManager.class), bluetoothConnection, BIND_AUTO_CREATE);
        //HOME广播
        homeKeyMonitor = new HomeKeyWatcher(this);
        homeKeyMonitor.setOnHomePressedListener(homeKeyListener);
        homeKeyMonitor.startWatch();
        //接收数据
        IntentFilter dataReceiverFilter = new IntentFilter(getResources().getString(R.string.RECEIVE_DATA));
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

    //后退
    public void backAction(View view){
        finish();
    }

//    保存
    public void saveAction(View view){
        // The checks run in order: blank, too long, unchanged. Only a name that passes all three
        // reaches the confirmation dialog.
        String bluetoothName = nameEditText.getText().toString();
        byte[] bluetoothNameData = {};
        try {
            bluetoothNameData = bluetoothName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Spaces are stripped only for this test. A name of just spaces is rejected, while " a "
        // passes and keeps its spaces.
        if(bluetoothName.replace(" ","").length() == 0){
            PacketUtil.showAlert(CHYChangeNameActivity.this,getString(R.string.changeName_nameText_empty));
        }
        else if(bluetoothNameData.length > 18){
            PacketUtil.showAlert(CHYChangeNameActivity.this, getString(R.string.changeName_nameText_isLong));
        }
        else if(bluetoothName.equals(bluetoothBinder.getGatt().getDevice().getName())){
            PacketUtil.showAlert(CHYChangeNameActivity.this,getString(R.string.changeName_oldPassword_equal_newPassword));
        }else{
            byte fill0x00[] = {0x00};
            String attributeString = String.format(getString(R.string.changeName_confirmPassword_alert_title),bluetoothName);
            AlertDialog dialog =new AlertDialog.Builder(CHYChangeNameActivity.this)
                    .setTitle(getString(R.string.tips))
                    .setMessage(attributeString)
                    .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PacketUtil.showProgress(CHYChangeNameActivity.this,getString(R.string.app_waiting),false);
                            byte command[] =  {0x02};
                            byte subCommand[] =  {0x06};
                            byte nameBytes[] = {};
                                try {
                                    nameBytes = bluetoothName.getBytes("UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            // 名称不足18字节时用0x00补齐
                            int zeroLength = 18 - nameBytes.length;
                            for(int i = 0;i < zeroLength;i++){
                                subCommand = PacketUtil.concat(subCommand,fill0x00);
                            }
                            byte data[] = PacketUtil.pack(command, PacketUtil.concat(subCommand, nameBytes));
                            bluetoothBinder.sendData(data);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            // Touches outside the dialog do not dismiss it, so the user has to pick a button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }




}
