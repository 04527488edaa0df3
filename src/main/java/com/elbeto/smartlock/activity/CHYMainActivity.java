/*
 * Drives the lock's main screen. It starts and binds a Bluetooth service, listens for its local
 * broadcasts, and lets the user slide a lock handle along a track to send an unlock command.
 * Broadcasts become handler messages: a connection state message (what 0) recolours the status
 * icon and can reset the handle. A data message (what 1) is unpacked twice, once as a verification
 * reply that marks the lock connected and once as an unlock reply that slides the handle back.
 * Touch events pass through startDrag, dragLock and endDrag or cancelDrag into updateLockView,
 * which sends the unlock packet when the handle reaches the track end. Flags set in BluetoothPrefs
 * during onCreate are used by onWindowFocusChanged once the binder exists.
 */
package com.elbeto.smartlock.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.elbeto.smartlock.R;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.MainThreadPoster;
import com.elbeto.smartlock.until.PacketUtil;

public class CHYMainActivity extends AppCompatActivity implements View.OnClickListener {
    private ConstraintLayout lockBackgroundView;
    private AppCompatImageView lockView,connectedStateView;
    /**
     * dragging is true from a touch down on the handle until release, reaching the track end, or a
     * reset. unlocking is set when the handle reaches the end and is cleared only when the handle
     * is back within 1 px of the start, so one slide sends one unlock packet.
     */
    private boolean dragging,unlocking;
    private BluetoothPrefs bluetoothPrefs;
    private Intent serviceIntent;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; startDrag refuses drags
     * while it is null.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothBinder;
    /**
     * Screen x of the last touch seen during a drag. dragLock replaces it on each move, so every
     * move applies only the new delta.
     */
    private float dragStartX;
    private LocalBroadcastManager localBroadcastManager;
    private HomeKeyWatcher homeKeyWatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lockView = (AppCompatImageView) findViewById(R.id.lockView);
        lockBackgroundView = (ConstraintLayout) findViewById(R.id.lockBackgroundView);
        connectedStateView = (AppCompatImageView) findViewById(R.id.connectedStateView);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        bluetoothPrefs = BluetoothPrefs.getInstance(this);

        // When coarse location is not granted, coarse and fine location are both requested
        // together under request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
            }
        }


        // On API 23 and later, if neither GPS nor network location is on, the system location
        // settings screen is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationEnabled(getApplicationContext())) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
            }
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth, so the enable prompt is shown only
        // when an adapter exists and is off.
        if (bluetoothAdapter !=null && !bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableIntent);
        }

        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(homeKeyListener);
        homeKeyWatcher.startWatch();

        // The service is both started and bound, so it keeps running apart from the binding;
        // onDestroy unbinds and then stops it. The binder arrives later through serviceConnection.
        serviceIntent = new Intent(this,HYBluetoothManager.class);
        startService(serviceIntent);

        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Both receivers use the local broadcast manager, so only broadcasts sent through it
        // inside this process reach them; onDestroy unregisters both.
        IntentFilter dataFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcastManager.registerReceiver(dataReceiver, dataFilter);
        IntentFilter stateFilter = new IntentFilter(getString(R.string.BLUETOOTH_CONNECTEDSTATE));
        localBroadcastManager.registerReceiver(stateReceiver, stateFilter);

        // These flags set up one pass of onWindowFocusChanged. verified asks for a scan, paired
        // asks for certify only when a synchronize value was stored earlier, and synced enables
        // the pass.
        bluetoothPrefs.setVerified(true);
        if(bluetoothPrefs.getIsSynchronize() == null) {
            bluetoothPrefs.setPaired(false);
        } else {
            bluetoothPrefs.setPaired(true);
        }
        bluetoothPrefs.setSynced(true);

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
        // Teardown mirrors onCreate: the watcher and receivers are released, then the binding, and
        // the service is stopped last so the startService call does not leave it running.
        homeKeyWatcher.stopWatch();
        localBroadcastManager.unregisterReceiver(dataReceiver);
        localBroadcastManager.unregisterReceiver(stateReceiver);
        unbindService(serviceConnection);
        stopService(serviceIntent);
    }

    public void moreAction(View v) {
        Intent intent = new Intent(this,CHYMoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus && bluetoothBinder != null) {
            // This runs only while synced is set, and the flag is cleared at once so later focus
            // changes skip the block. A user type of 0 opens the type screen after 200 ms.
            // Otherwise scan runs before certify, and each runs at most once per set
            // flag. While the binder is not connected the flags are left for onServiceConnected.
            if(bluetoothPrefs.isSynced()) {
                bluetoothPrefs.setSynced(false);
                if(bluetoothPrefs.getUserType() == 0) { //未绑定，去绑定
                    final Intent intent = new Intent(CHYMainActivity.this,CHYTypeActivity.class);
                    MainThreadPoster.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CHYMainActivity.this.startActivity(intent);
                        }
                    },200);

                } else {
                    if (bluetoothPrefs.isVerified()) {
                        bluetoothPrefs.setVerified(false);
                        bluetoothBinder.scan();
                    }
                    if (bluetoothPrefs.isPaired()) {
                        bluetoothPrefs.setPaired(false);
                        bluetoothBinder.certify();
                    }
                }
            }


        }
    }


    /**
     * Runs on the main looper, so state and data messages, and the view changes they make
     * directly, happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // State message: a "state" of 1 shows the green icon, and 2 shows the red icon and the
            // no-lock handle and slides the handle back. Any other value changes nothing.
            if (msg.what == 0) {
                Bundle b = (Bundle) msg.obj;
                int bluetoothState = b.getInt("state");
                if (bluetoothState == 1) {
                    connectedStateView.setImageResource(R.drawable.green1);
                } else if (bluetoothState == 2) {
                    connectedStateView.setImageResource(R.drawable.red1);
                    lockView.setImageResource(R.drawable.nolock);
                    resetLockPosition();
                }
            }

            // Data message, verification reply. Because run() is called directly, this body and
            // the unlock block below run one after the other on the main thread for the same
            // message.
            if (msg.what == 1) {
                //验证方式
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Handled only once a synchronize value exists and the lock is not yet
                        // marked connected; after a success, setConnected(true) makes later
                        // verification replies be ignored.
                        if(bluetoothPrefs.getIsSynchronize() !=null) {
                            if(!bluetoothPrefs.isConnected()) {
                                Bundle b = (Bundle) msg.obj;
                                byte[] data = b.getByteArray("data");

                                byte[] key1 = {3};
                                byte[] key2 = {0};
                                byte[] unKey1 = {0x09};
                                byte[] unKey2 = {0x0a};
                                byte[] unKey3 = {0x01};

                                // Unpacked with the key pair {3},{0}; a null result skips all
                                // handling.
                                byte[] unPacket = PacketUtil.unpackWithKeys(data, key1, key2);
                                if (unPacket != null) {
                                    PacketUtil.printMessage("unPacket验证:" + PacketUtil.toHex(unPacket));
                                    PacketUtil.dismissProgress();

                                    // The first payload byte picks the outcome. unKey1 and unKey2
                                    // store the bytes subBytes takes from offset 1 as the id key
                                    // and set synchronize to "2" before marking connected. unKey3
                                    // only marks connected, and anything else shows a failure
                                    // alert.
                                    byte[] firstArray = PacketUtil.subBytes(unPacket,0,1);
                                    if (PacketUtil.arrayEquals(unKey1, firstArray)) { //验证是否正确
                                        byte[] idkey = PacketUtil.subBytes(unPacket,1,2);
                                        bluetoothPrefs.setIdKey(idkey);
                                        bluetoothPrefs.setIsSynchronize("2");
                                        bluetoothPrefs.setConnected(true);
                                        // Prefs are written on this thread first; the handle image
                                        // and the toast are posted to the main thread.
                                        MainThreadPoster.getInstance().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                lockView.setImageResource(R.drawable.lock);
                                                PacketUtil.showToast(CHYMainActivity.this,getString(R.string.certification_success),Toast.LENGTH_LONG);
                                                PacketUtil.printMessage("success1");
                                            }
                                        });

                                    } else if(PacketUtil.arrayEquals(unKey2, firstArray)) { //验证是否正确
                                        byte[] idkey = PacketUtil.subBytes(unPacket,1,2);
                                        bluetoothPrefs.setIdKey(idkey);
                                        bluetoothPrefs.setIsSynchronize("2");
                                        bluetoothPrefs.setConnected(true);
                                        MainThreadPoster.getInstance().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                lockView.setImageResource(R.drawable.lock);
                                                PacketUtil.showToast(CHYMainActivity.this,getString(R.string.certification_success),Toast.LENGTH_LONG);
                                                PacketUtil.printMessage("success2");
                                            }
                                        });
                                    } else if (PacketUtil.arrayEquals(unKey3, firstArray)) {
                                        bluetoothPrefs.setConnected(true);

                                        MainThreadPoster.getInstance().post(new Runnable() { //UI通过这个方法放到主线程去执行
                                            @Override
                                            public void run() {
                                                lockView.setImageResource(R.drawable.lock);
                                                PacketUtil.showToast(CHYMainActivity.this,getString(R.string.certification_success),Toast.LENGTH_LONG);
                                                PacketUtil.printMessage("success3");

                                            }
                                        });
                                    } else {
                                        if(!bluetoothPrefs.isConnected()) {
                                            PacketUtil.showAlert(CHYMainActivity.this,getString(R.string.certification_failed));

                                        }
                                    }
                                }
                            }
                        }
                    }

                }).run();

            }

            //开锁
            if (msg.what == 1) {
                // Unlock reply, unpacked with keys {3},{3}. When the first payload byte equals
                // unKey1, the handle slides back, which clears unlocking when it gets home.
                // Certify is requested again if the lock is not marked connected.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = (Bundle) msg.obj;
                        byte[] data = b.getByteArray("data");

                        byte[] key1 = {3};
                        byte[] key2 = {3};
                        byte[] unKey1 = {0x01};

                        byte[] unPacket = PacketUtil.unpackWithKeys(data, key1, key2);
                        if (unPacket != null) {
                            PacketUtil.printMessage("unPacket解锁:" + PacketUtil.toHex(unPacket));
                            byte[] firstArray = PacketUtil.subBytes(unPacket,0,1);
                            if (PacketUtil.arrayEquals(unKey1, firstArray)) {
                                MainThreadPoster.getInstance().post(new Runnable() { //UI通过这个方法放到主线程去执行
                                    @Override
                                    public void run() {
                                        PacketUtil.printMessage("recoveryLock");
                                        resetLockPosition();
                                        if(!bluetoothPrefs.isConnected()) {
                                            bluetoothBinder.certify();
                                        }
                                    }
                                });
                            }

                        }
                    }

                }).run();

            }

        }
    };


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the binder cleared, onWindowFocusChanged skips its flag pass and startDrag
            // refuses drags until the service reconnects.
            bluetoothBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothBinder = (HYBluetoothManager.BluetoothBinder) service;
            // init is given this activity before any focus pass can call scan or certify on the
            // binder.
            bluetoothBinder.init(CHYMainActivity.this);
            // Focus may have come first; the flags it left are taken now.
            if (hasWindowFocus()) {
                onWindowFocusChanged(true);
            }
        }
    };

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each data broadcast becomes a what 1 message carrying the intent extras, which the
            // handler reads as a bundle with a "data" byte array.
            Message message = Message.obtain();
            message.what = 1;
            message.obj = intent.getExtras();
            handler.sendMessage(message);

        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each state broadcast becomes a what 0 message whose extras bundle carries the
            // "state" int read by the handler.
            Message message = Message.obtain();
            message.what = 0;
            message.obj = intent.getExtras();
            handler.sendMessage(message);

        }
    };


    /**
     * A short and a long home press both send the same ENTERBACKGROUND local broadcast.
     */
    HomeKeyWatcher.HomeKeyListener homeKeyListener = new HomeKeyWatcher.HomeKeyListener() {
        @Override
        public void onHomePressed() {
            Intent enterback = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMainActivity.this).sendBroadcast(enterback);
        }

        @Override
        public void onHomeLongPressed() {
            Intent enterback = new Intent(getString(R.string.ENTERBACKGROUND));
            LocalBroadcastManager.getInstance(CHYMainActivity.this).sendBroadcast(enterback);
        }
    };

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns true if either the GPS or the network location provider is enabled.
     */
    public static boolean isLocationEnabled(final Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Handles dragging of the lock handle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are relative to the screen, matching isPointInView's use of
        // getLocationOnScreen. The event is still passed to super afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float dragEndX = event.getRawX();
            float dragEndY = event.getRawY();
            startDrag(dragEndX,dragEndY);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dragEndX = event.getRawX();
            float dragEndY = event.getRawY();
            dragLock(dragEndX,dragEndY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dragEndX = event.getRawX();
            float dragEndY = event.getRawY();
            endDrag(dragEndX,dragEndY);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            float dragEndX = event.getRawX();
            float dragEndY = event.getRawY();
            cancelDrag(dragEndX,dragEndY);
        }

        return super.onTouchEvent(event);
    }


    /**
     * A drag starts only on the handle, only while connected to the service and the lock, and
     * only when no unlock is in progress.
     */
    private void startDrag(float dragEndX,float dragEndY) {
        // dragStartX is set only here, so a touch that starts off the handle leaves dragging false
        // and later moves are ignored.
        if(isPointInView(lockView,dragEndX,dragEndY) && !unlocking) {
            if (bluetoothPrefs.isConnected() && bluetoothBinder != null) {
                dragStartX = dragEndX;
                dragging = true;
                refreshLockState();
            }
        }
    }

    private void dragLock(float dragEndX,float dragEndY) {
        float lockViewTranslationX = lockView.getTranslationX();
        // Track length is the background width minus the handle's left offset on both sides minus
        // the handle width. For a 600 px background, a left of 20 and a 100 px handle, this is 600
        // - 40 - 100 = 460 px.
        float topPositionOfLockView = lockBackgroundView.getWidth() - lockView.getLeft() * 2 - lockView.getWidth(); //进度条的宽度左边一个icon占位置，右边占一个位置

        if (dragging) {
            float deltaX = dragEndX - dragStartX; //本次差值
            float x = lockViewTranslationX + deltaX; //第i次的偏移值
            // Clamped to the range 0 to the track length. With translation 400 and a move of +100,
            // x is 500 and the handle stops at 460.
            float transX = Math.max(Math.min(x, topPositionOfLockView), 0);
            lockView.setTranslationX(transX);
            dragStartX = dragEndX; //更新起始值
            // Reaching the track end here triggers the unlock inside updateLockView and clears
            // dragging, so the endDrag that follows does nothing.
            refreshLockState();

        }

    }

    private void endDrag (float dragEndX,float dragEndY) {
        float lockViewTranslationX = lockView.getTranslationX();
        float topPositionOfLockView = lockBackgroundView.getWidth() - lockView.getLeft() * 2 - lockView.getWidth(); //进度条的宽度-控件本身
        if (dragging) {
            // If released short of the end, the handle animates back to 0.
            if (lockViewTranslationX < topPositionOfLockView) {
                resetLockPosition();
            }
            refreshLockState();
        }
    }

    private void cancelDrag (float dragEndX,float dragEndY) {
        float lockViewTranslationX = lockView.getTranslationX();
        float topPositionOfLockView = lockBackgroundView.getWidth() - lockView.getLeft() * 2 - lockView.getWidth();
        if (dragging) {
            // Same as endDrag: a cancelled gesture that stops short of the end sends the handle
            // home.
            if (lockViewTranslationX < topPositionOfLockView) {
                resetLockPosition();
            }
            refreshLockState();
        }
    }

    /**
     * 判断当前点是否在view内
     */
    private boolean isPointInView(View view,float x,float y) {
        int location[]=new int[2];
        view.getLocationOnScreen(location);  //获取绝对位置
        float left=location[0];
        float top=location[1];
        float right=left + view.getWidth();
        float bottom=top + view.getHeight();
        // Strict comparisons exclude points lying exactly on the view's edges.
        if(x>left && x<right){
            if(y>top && y<bottom){
                return true;
            }
        }
        return false;
    }

    private void refreshLockState() {
        // updateLockView touches views, so calls from other threads are posted to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateLockView();
        } else {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    updateLockView();

                }
            });

        }
    }

    private void updateLockView() {
        float topPositionOfLockBackground = lockBackgroundView.getWidth()-lockView.getLeft()*2-lockView.getWidth();

        // Three zones by translation. At or past the track end the unlock image shows and the
        // packet is sent. At 1 px or less the handle counts as home, and anything between keeps
        // the lock image.
        if (lockView.getTranslationX() >= topPositionOfLockBackground) { //顶部，显示开锁
            lockView.setImageResource(R.drawable.unlock);
            // unlocking guards the send, so repeated refreshes while the handle sits at the end
            // send only one packet.
            if (!unlocking) {
                unlocking = true;
                dragging = false;
                PacketUtil.printMessage("开锁");
                //开锁
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Command {0x02} and type {0x03} are packed on a worker thread, and the
                        // send itself is posted back to the main thread.
                        byte[] command = new byte[] {0x02};
                        byte[] type = new byte[] {0x03};
                        final byte[] data = PacketUtil.pack(command,type);
                        MainThreadPoster.getInstance().post(new Runnable() { //UI通过这个方法放到主线程去执行
                            @Override
                            public void run() {
                                bluetoothBinder.sendData(data);
                            }
                        });
                    }

                }).start();

            }

        } else if (lockView.getTranslationX() <= 1){ //底部，显示锁定
            // unlocking is cleared only here, so a new unlock needs the handle to come back home
            // first.
            unlocking = false;
            // The handle image and the track's enabled state follow whether prefs mark the lock
            // connected and the binder reports a device.
            if(bluetoothPrefs.isConnected() && bluetoothBinder.getDevice() != null) {
                lockBackgroundView.setEnabled(true);
                lockView.setImageResource(R.drawable.lock);
            } else {
                lockBackgroundView.setEnabled(false);
                lockView.setImageResource(R.drawable.nolock);
            }

        } else { //中间，显示锁定
            if(bluetoothPrefs.isConnected() && bluetoothBinder.getDevice() != null) {
                lockBackgroundView.setEnabled(true);
                lockView.setImageResource(R.drawable.lock);
            } else {
                lockBackgroundView.setEnabled(false);
                lockView.setImageResource(R.drawable.nolock);
            }

        }
    }

    private void resetLockPosition(){
        dragging = false;
        float prevTransX = lockView.getTranslationX();
        ObjectAnimator anim = ObjectAnimator.ofFloat(lockView, "translationX", prevTransX, 0);
        // The duration is half a millisecond per pixel: from 460 px the slide back takes 230 ms,
        // and from 0 it takes 0 ms.
        anim.setDuration((long) (prevTransX*0.5));
        // Auto-cancel stops a running animator on the same target and property when this one
        // starts, so repeated resets do not overlap.
        anim.setAutoCancel(true);
        // Each frame refreshes the lock state, so the handle image tracks the slide and unlocking
        // is cleared once the handle nears 0.
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                MainThreadPoster.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLockState();
                    }
                });

            }
        });
        anim.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back schedules the exit and still passes the key on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitApp(){
        // After 500 ms the activity is finished and System.exit(0) ends the whole process running
        // it.
        MainThreadPoster.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500L);
    }

}
