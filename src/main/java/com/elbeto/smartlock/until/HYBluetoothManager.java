/*
 * Runs a bound Android service that scans for a Bluetooth LE lock, connects to it over GATT, turns
 * on notifications, sends a certification packet and then exchanges framed byte packets with it.
 * Clients work through BluetoothBinder: init supplies the UI context, and scan starts a Bluetooth
 * LE scan that a one-second timer polls. The poll either connects to a stored device address or
 * offers a chooser dialog. Most GATT callbacks arrive off the main thread and are forwarded as
 * numbered messages to a main-looper handler, while descriptor and characteristic write results
 * act directly. Outgoing data is queued and written in 19-byte pieces, each write callback
 * releasing the next; incoming chunks are joined between head and tail markers and rebroadcast
 * locally, with flags in BluetoothPrefs shared by the screen-off and background receivers that
 * drop the link.
 */
package com.elbeto.smartlock.until;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.elbeto.smartlock.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Its state is touched from the main thread, the scan worker thread, the timer thread and
 * Bluetooth callback threads; only the three write-queue methods are synchronized.
 */
public class HYBluetoothManager extends Service {
    /**
     * Context passed in through init and used for the chooser dialog and progress display; while
     * it is null, showDeviceChooser shows nothing.
     */
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceListAdapter deviceAdapter;
    private AlertDialog deviceDialog;
    /**
     * Set as soon as connectDevice runs, before the GATT link exists, and cleared in
     * onDisconnected; startCertifyIfReady requires it to be non-null.
     */
    private BluetoothDevice connectedDevice;
    private BluetoothPrefs lockerSettings;
    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned on a worker thread inside connectDevice, so it can still be null for a moment after
     * connectDevice returns.
     */
    private BluetoothGatt gatt;
    /**
     * Both characteristics are filled by discoverCharacteristics and cleared on disconnection;
     * sendData discards data while writeCharacteristic is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Outgoing packets in order; the head entry may be the unsent remainder of a packet whose
     * first 19 bytes are already written.
     */
    private List<byte[]> pendingWrites = new ArrayList<>();
    /**
     * True when no characteristic write is in flight; sendData starts a write only in that state.
     */
    private boolean writeReady = true;
    /**
     * Holds the chunks of one incoming frame, from a chunk opening with the head marker through a
     * chunk closing with the tail marker.
     */
    private byte[] receivedBuffer;
    private TimerTask scanTask;
    private Timer scanTimer = new Timer();
    /**
     * Number of one-second timer ticks of the current scan; stopScan resets it to 0.
     */
    private int scanTicks;
    /**
     * One-byte frame markers compared against the first and last byte of each received chunk.
     */
    private static final byte[] HEAD_MARKER = new byte[]{(byte) 0xFB};
    private static final byte[] TAIL_MARKER = new byte[]{(byte) 0xFE};
    private BluetoothBinder binder = new BluetoothBinder();

    public HYBluetoothManager() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Returned from onBind; each method forwards to the service, and init should come before scan
     * so the chooser dialog has a context.
     */
    public class BluetoothBinder extends Binder {
        public void certify() {
            HYBluetoothManager.this.startCertifyIfReady();
        }

        public void scan() {
            HYBluetoothManager.this.startScan();
        }

        public void sendData(byte[] bytes) {
            HYBluetoothManager.this.sendData(bytes);
        }

        public void disconnect() {
            HYBluetoothManager.this.disconnect();
        }

        /**
         * Returns the device chosen for connection, which may be set before its GATT link is
         * actually up.
         */
        public BluetoothDevice getDevice() {
            return HYBluetoothManager.this.connectedDevice;
        }

        public BluetoothGatt getGatt() {
            return HYBluetoothManager.this.gatt;
        }

        public void init(Context c) {
            HYBluetoothManager.this.initWithContext(c);
        }
    }

    // 初始化上下文
    public void initWithContext(Context c) {
        // A state-change receiver is registered only when an adapter exists and is currently off.
        this.context = c;
        if (this.bluetoothAdapter != null && !this.bluetoothAdapter.isEnabled()) {
            // 监听蓝牙状态变化
            IntentFilter mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            c.registerReceiver(new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Any adapter state change reaches here; the verified flag, which startScan
                    // sets while Bluetooth is off, lets one change start a single scan and then
                    // clears itself.
                    if (HYBluetoothManager.this.lockerSettings.isVerified()) {
                        HYBluetoothManager.this.lockerSettings.setVerified(false);
                        MainThreadPoster.getInstance().post(new Runnable() {
                            public void run() {
                                HYBluetoothManager.this.startScan();
                            }
                        });
                    }

                }
            }, mFilter);
        }
    }

    // 显示设备选择器
    private void showDeviceChooser() {
        // The dialog is built only while deviceDialog is null; the scan handler calls this on
        // every tick, so the check keeps dialogs from stacking, and disconnect resets it so a
        // later scan can show a new one.
        if (this.context != null && this.deviceAdapter.getCount() != 0 && this.deviceDialog == null) {
            this.deviceDialog = new AlertDialog.Builder(this.context).setAdapter(this.deviceAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the clicked row index, mapped back to the device at that position
                    // in the list.
                    BluetoothDevice device = HYBluetoothManager.this.deviceAdapter.getDevice(which);
                    HYBluetoothManager.this.connectDevice(device);
                }
            }).create();
            this.deviceDialog.setCanceledOnTouchOutside(false);
            // Dialogs must be shown on the main thread, so the show call is posted there.
            MainThreadPoster.getInstance().post(new Runnable() {
                public void run() {
                    HYBluetoothManager.this.deviceDialog.show();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.deviceAdapter = new DeviceListAdapter(this);
        this.lockerSettings = BluetoothPrefs.getInstance(this);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null when the device has no Bluetooth; initWithContext checks for
        // that, but startScan and stopScan call it directly.
        this.bluetoothAdapter = bluetoothManager.getAdapter();

        // 释放旧的连接
        if (this.gatt != null) {
            this.gatt.close();
        }

        // 注册切屏通知
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen events go through the system receiver, while the background and foreground
        // notices below come as local broadcasts named by string resources.
        registerReceiver(screenReceiver, screenFilter);

        // 注册后台状态通知
        IntentFilter backgroundFilter = new IntentFilter(getString(R.string.ENTERBACKGROUND));
        broadcastManager.registerReceiver(backgroundReceiver, backgroundFilter);

        // 注册前台状态通知
        IntentFilter foregroundFilter = new IntentFilter(getString(R.string.ENTERFOREGROUND));
        broadcastManager.registerReceiver(foregroundReceiver, foregroundFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only screen-off changes state; screen-on and user-present are received and ignored.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 开屏
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 锁屏
                MainThreadPoster.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the UI, through a local broadcast, to dismiss its screens back to
                        // the home view.
                        Intent goToRootViewIntent = new Intent(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
                        HYBluetoothManager.this.broadcastManager.sendBroadcast(goToRootViewIntent);
                    }
                });
                // The link is dropped first, then the flags are set the same way as in
                // backgroundReceiver.
                disconnect();
                HYBluetoothManager.this.lockerSettings.setVerified(true);
                HYBluetoothManager.this.lockerSettings.setBusy(true);
                // Paired ends up true exactly when a sync state is stored; a true paired flag is
                // what lets onDescriptorWrite start certification after the next connection.
                if (HYBluetoothManager.this.lockerSettings.getIsSynchronize() == null) {
                    HYBluetoothManager.this.lockerSettings.setPaired(false);
                } else {
                    HYBluetoothManager.this.lockerSettings.setPaired(true);
                }
                HYBluetoothManager.this.lockerSettings.setSynced(true);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 解锁
            }
        }
    };

    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Same sequence as screen-off, without the home-view broadcast: drop the link, set
            // verified, busy and synced, and arm paired only if a sync state exists.
            HYBluetoothManager.this.disconnect();
            HYBluetoothManager.this.lockerSettings.setVerified(true);
            HYBluetoothManager.this.lockerSettings.setBusy(true);
            if (HYBluetoothManager.this.lockerSettings.getIsSynchronize() == null) {
                HYBluetoothManager.this.lockerSettings.setPaired(false);
            } else {
                HYBluetoothManager.this.lockerSettings.setPaired(true);
            }
            HYBluetoothManager.this.lockerSettings.setSynced(true);
        }
    };

    private BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The posted runnable has an empty body, so entering the foreground changes no state
            // here.
            MainThreadPoster.getInstance().post(new Runnable() {
                public void run() {
                }
            });
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消注册
        unregisterReceiver(screenReceiver);
        broadcastManager.unregisterReceiver(backgroundReceiver);
        broadcastManager.unregisterReceiver(foregroundReceiver);
    }

    // 认证连接
    private void startCertifyIfReady() {
        // The certification packet is sent only for an uncertified device that is connected and
        // has both characteristics, and only while a sync state is stored to build it from. Every
        // path that does not send it sets paired to true.
        if (!this.lockerSettings.isConnected() && this.connectedDevice != null && this.lockerSettings.getIsSynchronize() != null) {
            if (this.notifyCharacteristic != null && this.writeCharacteristic != null) {
                sendCertification();
            } else {
                // Connected but without the lock's characteristics, certification cannot be
                // written, so the user is told and paired is re-armed for a later attempt.
                this.showMessage(this.getString(R.string.bluetoothManagerService_certification_failed_no_service), Toast.LENGTH_LONG);
                this.lockerSettings.setPaired(true);
            }
        } else {
            this.lockerSettings.setPaired(true);
        }
    }

    // 搜索
    private void startScan() {
        // With Bluetooth off no scan runs; verified is set instead, which the state receiver from
        // init uses to scan once the adapter changes state.
        if (this.bluetoothAdapter.isEnabled()) {
            // Emptied so the chooser and address matching only see devices from this scan.
            this.deviceAdapter.clear();
            // Same service UUID that discoverCharacteristics looks up after connecting.
            final UUID[] uuids = new UUID[]{UUID.fromString("00001023-1214-EFDE-1523-785FEABCD123")};
            new Thread(new Runnable() {
                public void run() {
                    // On Lollipop and later the scan is filtered by the service UUID; on older
                    // versions it is unfiltered, and every result goes to the device list either
                    // way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        HYBluetoothManager.this.bluetoothAdapter.startLeScan(uuids, HYBluetoothManager.this.scanCallback);
                    } else {
                        HYBluetoothManager.this.bluetoothAdapter.startLeScan(HYBluetoothManager.this.scanCallback);
                    }
                }
            }).start();
            // Any earlier timer and task are cancelled first; a cancelled java.util.Timer cannot
            // schedule again, so a fresh Timer is created.
            if (this.scanTimer != null) {
                this.scanTimer.cancel();
                this.scanTimer = null;
            }
            if (this.scanTask != null) {
                this.scanTask.cancel();
                this.scanTask = null;
            }

            this.scanTask = this.createScanTask();
            this.scanTimer = new Timer();
            // First tick after 1 s, then every second; with scanTicks starting at 0 the timeout
            // branch is first reached on the twelfth tick, about 12 s in.
            this.scanTimer.schedule(this.scanTask, 1000L, 1000L);
            // With a stored address the connecting progress stays until connection or timeout;
            // without one, the scanning progress is dismissed after 1.5 s and a message tells the
            // user to keep scanning.
            if (this.lockerSettings.getBlueToothDeviceAddress() != null) {
                PacketUtil.showProgress(this.context, this.getString(R.string.bluetoothManagerService_locker_connecting), false);
            } else {
                PacketUtil.showProgress(this.context, this.getString(R.string.bluetoothManagerService_locker_scanning), false);
                MainThreadPoster.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PacketUtil.dismissProgress();
                        HYBluetoothManager.this.showMessage(HYBluetoothManager.this.getString(R.string.bluetoothManagerService_carry_on_scanning), Toast.LENGTH_LONG);
                    }
                }, 1500L);
            }
        } else {
            this.lockerSettings.setVerified(true);
        }
    }

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        // Called on a Bluetooth thread, so the list update is moved to the main thread before it
        // touches the adapter.
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            MainThreadPoster.getInstance().post(new Runnable() {
                public void run() {
                    HYBluetoothManager.this.deviceAdapter.addDevice(device);
                    HYBluetoothManager.this.deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    // 连接
    private void connectDevice(BluetoothDevice device) {
        // Stopping the scan first keeps the timer from trying to connect a second time while this
        // connection is being made.
        this.stopScan();
        new Thread(new Runnable() {
            public void run() {
                if (HYBluetoothManager.this.gatt != null) {
                    HYBluetoothManager.this.gatt.close();
                    HYBluetoothManager.this.gatt = null;
                }

                // autoConnect false asks for a direct connection attempt; every later event
                // arrives on gattCallback.
                HYBluetoothManager.this.gatt = device.connectGatt(HYBluetoothManager.this, false, HYBluetoothManager.this.gattCallback);
            }
        }).start();
        this.connectedDevice = device;
    }

    // 断开连接
    private void disconnect() {
        // The device list is cleared even when there is no GATT object.
        this.deviceAdapter.clear();
        // Right after connectDevice the worker thread may not have assigned gatt yet; then there is
        // no link to drop.
        if (this.gatt != null) {
            this.gatt.disconnect();
            this.gatt.close();
            // Resetting the dialog reference lets the next scan build a new chooser.
            this.deviceDialog = null;
            onDisconnected();
        }
    }

    //停止搜索
    private void stopScan() {
        // Stops scan results, resets the tick count so the next scan times out from zero, and
        // discards the timer and task.
        this.bluetoothAdapter.stopLeScan(this.scanCallback);
        this.scanTicks = 0;
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer = null;
        }

        if (this.scanTask != null) {
            this.scanTask.cancel();
            this.scanTask = null;
        }
    }

    // 创建定时任务
    private TimerTask createScanTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread; sending message 0 moves each scan check
                // onto the main looper.
                Message msg = new Message();
                msg.what = 0;
                HYBluetoothManager.this.scanHandler.sendMessage(msg);
            }
        };
    }

    private Handler scanHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String connectAddress = HYBluetoothManager.this.lockerSettings.getBlueToothDeviceAddress();
                // After more than 10 ticks: with a stored address the scan ends as a connect
                // timeout even if other devices were found; without one it ends only when nothing
                // was found, otherwise scanning continues and the chooser stays.
                if (HYBluetoothManager.this.scanTicks > 10) {
                    if (connectAddress != null) {
                        HYBluetoothManager.this.stopScan();
                        PacketUtil.dismissProgress();
                        HYBluetoothManager.this.showMessage(HYBluetoothManager.this.getString(R.string.bluetoothManagerService_locker_connect_timeout), Toast.LENGTH_LONG);
                    } else if (HYBluetoothManager.this.deviceAdapter.getCount() == 0) {
                        HYBluetoothManager.this.stopScan();
                        PacketUtil.dismissProgress();
                        HYBluetoothManager.this.showMessage(HYBluetoothManager.this.getString(R.string.bluetoothManagerService_locker_scan_timeout), Toast.LENGTH_LONG);
                    }
                } else if (HYBluetoothManager.this.deviceAdapter.getCount() != 0) {
                    if (connectAddress != null) {
                        for (int i = 0; i < HYBluetoothManager.this.deviceAdapter.getCount(); ++i) {
                            BluetoothDevice device = HYBluetoothManager.this.deviceAdapter.getDevice(i);
                            if (device.getAddress().equals(connectAddress)) {
                                HYBluetoothManager.this.stopScan();
                                HYBluetoothManager.this.connectDevice(device);
                            }
                        }
                    } else {
                        PacketUtil.dismissProgress();
                        HYBluetoothManager.this.showDeviceChooser();
                    }
                }

                // Counted on every tick, including ticks on which stopScan has just reset the
                // count.
                HYBluetoothManager.this.scanTicks++;
            }
        }
    };

    private Handler eventHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The what codes follow gattCallback: 1 for connected, 2 for disconnected, 5 for a
            // notification payload carried in obj.
            if (msg.what == 0) {
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                HYBluetoothManager.this.onDeviceFound(device);
            } else if (msg.what == 1) {
                HYBluetoothManager.this.onConnected();
            } else if (msg.what == 2) {
                HYBluetoothManager.this.onDisconnected();
            } else if (msg.what == 3) {
                HYBluetoothManager.this.discoverCharacteristics();
            } else if (msg.what == 4) {
                HYBluetoothManager.this.onDescriptorWritten();
            } else if (msg.what == 5) {
                byte[] data = (byte[]) msg.obj;
                HYBluetoothManager.this.handleReceivedData(data);
            }

        }
    };

    // 发现设备
    private void onDeviceFound(BluetoothDevice device) {
    }

    // 连接设备
    private void onConnected() {
        // A success message appears only when no sync state is stored; otherwise the progress
        // stays up until certification replaces it.
        if (this.lockerSettings.getIsSynchronize() == null) {
            this.showMessage(this.getString(R.string.bluetoothManagerService_locker_connect_success), Toast.LENGTH_SHORT);
            PacketUtil.dismissProgress();
        }

        Intent stateIntent = new Intent(this.getString(R.string.BLUETOOTH_CONNECTEDSTATE));
        // Listeners tell connection from disconnection by the state extra: 1 here, 2 in
        // onDisconnected.
        stateIntent.putExtra("state", 1);
        this.broadcastManager.sendBroadcast(stateIntent);
    }

    // 连接断开
    private void onDisconnected() {
        // Can run twice for one disconnection, once from disconnect and once from the handler; the
        // second call only works if a new gatt has been assigned in between.
        this.gatt.close();
        this.gatt = null;
        this.showMessage(this.getString(R.string.bluetoothManagerService_locker_disconnect), Toast.LENGTH_LONG);
        // Clearing the characteristics makes sendData drop data until the next connection finds
        // them again.
        this.writeCharacteristic = null;
        this.notifyCharacteristic = null;
        this.connectedDevice = null;
        // The queue is emptied and writeReady set true, so the next link starts with no stale
        // packets.
        this.resetWrites();
        this.lockerSettings.setConnected(false);
        PacketUtil.dismissProgress();
        Intent stateIntent = new Intent(this.getResources().getString(R.string.BLUETOOTH_CONNECTEDSTATE));
        stateIntent.putExtra("state", 2);
        this.broadcastManager.sendBroadcast(stateIntent);
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts before onConnected is posted; results arrive in
                // onServicesDiscovered.
                HYBluetoothManager.this.gatt.discoverServices();
                Message msg = Message.obtain();
                msg.what = 1;
                HYBluetoothManager.this.eventHandler.sendMessage(msg);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                HYBluetoothManager.this.gatt.close();
                Message msg = Message.obtain();
                msg.what = 2;
                HYBluetoothManager.this.eventHandler.sendMessage(msg);
            }

        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Runs on the callback thread directly rather than through eventHandler.
                HYBluetoothManager.this.discoverCharacteristics();
            }

        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // After notifications are enabled, a true paired flag is consumed here and
            // certification tried, so each armed flag starts at most one attempt.
            if (status == BluetoothGatt.GATT_SUCCESS && HYBluetoothManager.this.lockerSettings.isPaired()) {
                HYBluetoothManager.this.lockerSettings.setPaired(false);
                startCertifyIfReady();
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            PacketUtil.printMessage("读数据成功");
            if (characteristic != null) {
                // Each notification is one chunk; handleReceivedData joins chunks into frames on
                // the main thread.
                byte[] data = characteristic.getValue();
                Message msg = Message.obtain();
                msg.what = 5;
                msg.obj = data;
                HYBluetoothManager.this.eventHandler.sendMessage(msg);
            }

        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Only a successful write advances the queue; on any other status the rest of the
            // queue is dropped, so later packets still go out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                PacketUtil.printMessage("写数据成功:" + toHex(characteristic.getValue()));
                HYBluetoothManager.this.sendNextPacket();
            } else {
                HYBluetoothManager.this.resetWrites();
            }

        }
    };

    // 发现特征值
    private void discoverCharacteristics() {
        // Without this service, or without either characteristic below, the link is dropped after
        // a message.
        BluetoothGattService service = this.gatt.getService(UUID.fromString("00001023-1214-EFDE-1523-785FEABCD123"));
        if (service != null) {
            this.notifyCharacteristic = service.getCharacteristic(UUID.fromString("00001024-1214-EFDE-1523-785FEABCD123"));
            this.writeCharacteristic = service.getCharacteristic(UUID.fromString("00001025-1214-EFDE-1523-785FEABCD123"));
            if (this.notifyCharacteristic != null && this.writeCharacteristic != null) {
                PacketUtil.printMessage("找到特定服务");
                // Storing the address lets the next scan connect to this lock automatically
                // through scanHandler.
                this.lockerSettings.setBlueToothDeviceAddress(this.connectedDevice.getAddress());
                // Turning notification on locally is not enough by BLE rules; the client
                // characteristic configuration descriptor 0x2902 must also be written with the
                // enable value, and that write completes in onDescriptorWrite.
                this.gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
                BluetoothGattDescriptor descriptor = this.notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.gatt.writeDescriptor(descriptor);
            } else {
                this.showMessage(this.getString(R.string.bluetoothManagerService_disconnect_no_service), Toast.LENGTH_LONG);
                this.disconnect();
            }
        } else {
            this.showMessage(this.getString(R.string.bluetoothManagerService_disconnect_no_service), Toast.LENGTH_LONG);
            this.disconnect();
        }

    }

    private void onDescriptorWritten() {
    }

    private void handleReceivedData(byte[] data) {
        PacketUtil.printMessage("receiveData:" + this.toHex(data));
        // Chunks of one byte or less are ignored. Example: chunks [head,a,b], [c,d], [e,tail] make
        // the buffer 3, 5, then 6 bytes, and the 6-byte frame is broadcast.
        if (data.length > 1) {
            if (this.startsWith(data, HEAD_MARKER)) {
                // A chunk with both markers is a whole frame and is broadcast as it is, without
                // touching the buffer.
                if (this.endsWith(data, TAIL_MARKER)) {
                    PacketUtil.printMessage("sendNext:" + this.toHex(data));
                    Intent i = new Intent(this.getString(R.string.RECEIVE_DATA));
                    i.putExtra("data", data);
                    this.broadcastManager.sendBroadcast(i);
                } else {
                    // A head-only chunk discards whatever an earlier unfinished frame left in the
                    // buffer and starts over.
                    this.receivedBuffer = new byte[0];
                    this.receivedBuffer = this.concat(this.receivedBuffer, data);
                }
            } else if (this.endsWith(data, TAIL_MARKER)) {
                // After a broadcast the buffer is not cleared; the next head-marked chunk resets
                // it.
                this.receivedBuffer = this.concat(this.receivedBuffer, data);
                PacketUtil.printMessage("sendNext:" + this.toHex(this.receivedBuffer));
                Intent i = new Intent(this.getString(R.string.RECEIVE_DATA));
                i.putExtra("data", this.receivedBuffer);
                this.broadcastManager.sendBroadcast(i);
            } else {
                this.receivedBuffer = this.concat(this.receivedBuffer, data);
            }

        }
    }

    // 发送认证信息
    private void sendCertification() {
        PacketUtil.showProgress(this.context, this.getString(R.string.bluetoothManagerService_certification), false);
        byte[] padding = new byte[]{0};
        byte[] command = new byte[]{2};
        // The password is read only for user type 1, and only that type's branch uses it.
        String key = "";
        if (this.lockerSettings.getUserType() == 1) {
            key = this.lockerSettings.getUserPassword();
        }

        // The payload always opens with one zero byte ahead of the verification data.
        byte[] emptyValue = this.concat(new byte[0], new byte[]{0});
        byte[] packetData = new byte[0];
        byte[] verification;
        // A sync state of "1" builds a user record; any other stored value sends the stored id key
        // instead.
        if (this.lockerSettings.getIsSynchronize().equals("1")) {
            byte[] people;
            if (this.lockerSettings.getUserType() == 1) {
                // Two leading bytes: all zero for user type 1, all 0xFF for other types.
                people = this.concat(packetData, new byte[]{0, 0});
            } else {
                people = this.concat(packetData, new byte[]{-1, -1});
            }

            byte[] name = new byte[0];

            try {
                name = this.lockerSettings.getUserName().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            byte[] nameAndPeople = this.concat(people, name);
            int nameLength = name.length;

            // 名称补齐到 10 字节
            for (int i = 0; i < 10 - nameLength; ++i) {
                nameAndPeople = this.concat(nameAndPeople, padding);
            }

            if (this.lockerSettings.getUserType() == 1) {
                String keyTmp = "";

                // Each password character becomes one byte: "1234" turns into "01020304" and then
                // bytes 01 02 03 04.
                for (int i = 0; i < key.length(); i++) {
                    keyTmp = keyTmp + "0" + key.charAt(i);
                }

                verification = this.concat(nameAndPeople, this.fromHex(keyTmp));
            } else {
                // Other types send type minus one, so type 2 becomes byte 1.
                byte permission = (byte) (this.lockerSettings.getUserType() - 1);
                verification = this.concat(nameAndPeople, new byte[]{permission});
            }
        } else {
            verification = this.concat(packetData, this.lockerSettings.getIdKey());
        }

        // Example for type 1, name "Tom", password "1234": 1 + 2 + 3 + 7 + 4 = 17 bytes go to
        // PacketUtil.pack with command 2.
        packetData = this.concat(emptyValue, verification);
        packetData = PacketUtil.pack(command, packetData);
        this.sendData(packetData);
    }

    // 发送数据
    private synchronized void sendData(byte[] data) {
        // Without a write characteristic, meaning no usable link, the data is dropped rather than
        // queued.
        if (this.writeCharacteristic != null) {
            PacketUtil.printMessage("willSendData:" + this.toHex(data));
            this.pendingWrites.add(data);
            // When a write is in flight the packet only waits in the queue; the write callback
            // will reach it.
            if (this.writeReady) {
                this.writeReady = false;
                this.sendNextPacket();
            }

        }
    }

    /**
     * The result of this write arrives in onCharacteristicWrite, which either sends the next piece
     * or clears the queue.
     */
    private void writeRaw(byte[] data) {
        this.writeCharacteristic.setValue(data);
        this.gatt.writeCharacteristic(this.writeCharacteristic);
    }

    // 发送下个包数据，每次最多 19 字节
    private synchronized void sendNextPacket() {
        // A 45-byte packet goes out as 19, then 19 of the 26-byte remainder, then the last 7, and
        // packets queued behind it wait until all three are written.
        if (this.pendingWrites.size() != 0) {
            byte[] data = this.pendingWrites.get(0);
            byte[] rest;
            if (data.length > 19) {
                byte[] first = this.subBytes(data, 0, 19);
                rest = this.subBytes(data, 19, data.length - 19);
                this.pendingWrites.remove(0);
                this.pendingWrites.add(0, rest);
                PacketUtil.printMessage("sendData:" + this.toHex(first));
                writeRaw(first);
            } else {
                this.pendingWrites.remove(0);
                PacketUtil.printMessage("sendData:" + this.toHex(data));
                writeRaw(data);
            }
        } else {
            // writeReady becomes true only once the write callback finds the queue empty. Until
            // then sendData just enqueues and relies on the write callback to drain the queue.
            this.writeReady = true;
        }
    }

    // 清空发送队列
    private synchronized void resetWrites() {
        // Used after a failed write and on disconnection.
        this.pendingWrites.clear();
        this.writeReady = true;
    }

    private void showMessage(String message, int duration) {
        PacketUtil.showToast(this, message, duration);
    }

    private boolean startsWith(byte[] data, byte[] value) {
        // Compares only the first byte, so value must be one byte long; handleReceivedData passes
        // chunks of at least two bytes.
        byte[] prefixValue = this.subBytes(data, 0, 1);
        return this.equalBytes(prefixValue, value);
    }

    private boolean endsWith(byte[] data, byte[] value) {
        // Compares only the last byte, under the same one-byte rule as startsWith.
        byte[] suffixValue = this.subBytes(data, data.length - 1, 1);
        return this.equalBytes(suffixValue, value);
    }

    private byte[] subBytes(byte[] rawBytes, int begin, int size) {
        byte[] bytes = null;
        // Returns null when the source is null or begin plus size runs past its end, and a new
        // array otherwise.
        if (rawBytes != null && rawBytes.length >= begin + size) {
            bytes = new byte[size];
            System.arraycopy(rawBytes, begin, bytes, 0, size);
        }

        return bytes;
    }

    private byte[] concat(byte[] bytes1, byte[] bytes2) {
        // Builds a new array holding bytes1 followed by bytes2; neither argument is modified.
        byte[] result = new byte[bytes1.length + bytes2.length];
        if (bytes1.length > 0) {
            System.arraycopy(bytes1, 0, result, 0, bytes1.length);
        }

        if (bytes2.length > 0) {
            System.arraycopy(bytes2, 0, result, bytes1.length, bytes2.length);
        }

        return result;
    }

    private boolean equalBytes(byte[] bytes1, byte[] bytes2) {
        // Arrays of different length are unequal; otherwise they are compared byte by byte.
        if (bytes1.length == bytes2.length) {
            int length = Math.min(bytes1.length, bytes2.length);

            for (int i = 0; i < length; ++i) {
                if (bytes1[i] != bytes2[i]) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private String toHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < bytes.length; ++i) {
            // Masking to 0..255 stops negative bytes from sign-extending; -1 becomes "FF" and 10
            // becomes "0A", high nibble first.
            int j = bytes[i] & 255;
            hexChars[i * 2] = hexArray[j >>> 4];
            hexChars[i * 2 + 1] = hexArray[j & 15];
            builder.append(hexChars[i * 2]);
            builder.append(hexChars[i * 2 + 1]);
        }

        return builder.toString();
    }

    private byte[] fromHex(String hex) {
        // Reads two characters per byte, so "0103" yields 01 03; an odd last character is ignored,
        // and a pair that does not parse leaves 0 in its place after being logged.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            try {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
}
