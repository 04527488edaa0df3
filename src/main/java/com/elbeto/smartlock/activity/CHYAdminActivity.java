/*
 * Lists, adds and removes a lock's administrator records over a bound Bluetooth service, using
 * dialogs and a ListView. Once the window has focus and the service is connected, a load request
 * goes out, and each reply moves the exchange forward: a count reply asks for the first record,
 * and every stored record asks for the next one. Replies arrive as local broadcasts, are wrapped
 * into what=1 messages and pass through four byte decoders in order: list status, administrator
 * record, add reply and delete reply. The fields addingEntry and deletingEntry are set just before
 * a request is sent and cleared when its reply arrives. The adapter is changed only through posts
 * to the main thread.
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
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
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
import com.elbeto.smartlock.model.AdminEntry;
import com.elbeto.smartlock.until.BluetoothPrefs;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.MainThreadPoster;
import com.elbeto.smartlock.until.PacketUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CHYAdminActivity extends Activity implements View.OnClickListener{

    /**
     * Holds the rows shown in the list; it is changed only inside runnables posted to the main
     * thread.
     */
    private AdminListAdapter adapter;

    private LocalBroadcastManager localBroadcast;
    private HomeKeyWatcher homeKeyWatcher;
    /**
     * Supplies the bound user's name and user type, which are used when marking loaded records and
     * when checking new names.
     */
    private BluetoothPrefs lockSettings;
    /**
     * Set in onCreate and cleared once the load request has been sent, so each activity instance
     * asks for the list only once, however often focus returns.
     */
    private boolean needsInitCommand;

    /**
     * Null until the service connects and again after it disconnects; saveAction, deleteAction and
     * the decoders call sendData on it directly, so they need a live connection.
     */
    private HYBluetoothManager.BluetoothBinder bluetoothService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder returned by the service is cast to its BluetoothBinder type, which
            // provides sendData.
            bluetoothService = (HYBluetoothManager.BluetoothBinder)iBinder;
            // Focus may have come first; the list is loaded now.
            if (hasWindowFocus()) {
                onWindowFocusChanged(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the binder cleared, onWindowFocusChanged sends nothing until the service
            // connects again.
            bluetoothService = null;
        }
    };

    /**
     * Registered for the ALL_DISMISS_TO_HOME_NOTIFICATION action, so a broadcast from elsewhere in
     * the app closes this screen.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The no-argument constructor ties this handler to the looper of the thread that builds the
     * activity. Every message goes through all four blocks below, and each block decides by its
     * own unpack keys whether the bytes belong to it.
     */
    private Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1){
                // Calling run() rather than start() runs the block on the handler's own thread, so
                // for each message the four blocks run one after another, in order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The extras of the broadcast carry the raw reply bytes under the key
                        // "data".
                        Bundle bundle = (Bundle) msg.obj;
                        byte[] data = bundle.getByteArray("data");
                        byte[] headerKey = {3};
                        byte[] tailKey = {4};
                        byte[] noDataTag = {0};
                        byte[] dataTag = {4};
                        byte[] finishTag = {3};

                        // Header key 3 with tail key 4 pairs with the load request's operation
                        // byte 4; a null result means the bytes are not this reply and the block
                        // does nothing.
                        byte[] deData = PacketUtil.unpackWithKeys(data, headerKey, tailKey);
                        if (deData != null){
                            // The first byte is a tag: 4 means a record count follows in the next
                            // byte, and 3 means the lock has finished sending records.
                            byte[] headerTag = PacketUtil.subBytes(deData,0, 1);
                            if (PacketUtil.arrayEquals(dataTag, headerTag)){
                                byte[] numData = PacketUtil.subBytes(deData, 1, 1);
                                // A count byte of zero means the lock holds no records, so only a
                                // toast is shown; otherwise a progress dialog stays up while the
                                // records are pulled.
                                if (!PacketUtil.arrayEquals(numData, noDataTag)){
                                    PacketUtil.printMessage(""+PacketUtil.toHex(deData));

                                    PacketUtil.showProgress(CHYAdminActivity.this,getString(R.string.admin_waiting),false);
                                    //发送获取下一条指令
                                    byte[] getNextCmd = {3};
                                    // Command 3 with an empty payload asks for the next record;
                                    // the record block sends the same request after each stored
                                    // record, so records arrive one per request until the finish
                                    // tag.
                                    byte[] packet = PacketUtil.pack(getNextCmd, new byte[]{});
                                    bluetoothService.sendData(packet);
                                }else {
                                    PacketUtil.printMessage("unPacket显示无数据图标"+PacketUtil.toHex(deData));
                                    PacketUtil.showToast(CHYAdminActivity.this,getString(R.string.admin_noData),Toast.LENGTH_LONG);
                                }
                            }else if (PacketUtil.arrayEquals(finishTag, headerTag)){
                                PacketUtil.printMessage(""+PacketUtil.toHex(deData));
                                // Closes the progress dialog opened when the count reply arrived.
                                PacketUtil.dismissProgress();
                                PacketUtil.showToast(CHYAdminActivity.this,getString(R.string.admin_loadDone),Toast.LENGTH_SHORT );
                            }
                        }
                    }
                }).run();
            }

            if (msg.what == 1){
                //管理员信息分析
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = (Bundle) msg.obj;
                        byte[] data = bundle.getByteArray("data");
                        byte[] headerKey = {1};
                        // A single header key of 1 marks an administrator record, with no tail
                        // key.
                        byte[] deData = PacketUtil.unpack(data, headerKey);
                        if (deData != null){
                            PacketUtil.printMessage("unPacketAdmin:"+PacketUtil.toHex(deData));

                            // Record layout: bytes 0 to 9 hold the zero-padded UTF-8 name and byte
                            // 10 holds the permission, the same layout that saveAction writes.
                            byte[] nameBytes = PacketUtil.subBytes(deData, 0, 10);
                            byte[] permissionBytes = PacketUtil.subBytes(deData, 10, 1);
                            // The block goes on only when the permission slice exists.
                            if (permissionBytes != null) {
                                final AdminEntry entry = new AdminEntry();

                                //名字
                                String name = "";
                                try {
                                    name = new String(nameBytes, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // Strips the zero padding, so "Tom" followed by seven zero bytes
                                // becomes "Tom".
                                name = name.replace("\0", "");
                                entry.setName(name);

                                //权限
                                entry.setAuthority(PacketUtil.toHex(permissionBytes));
                                // Type 1 marks the bound user of this phone: the row gets a name
                                // suffix and a long press will not delete it.
                                if (entry.getName().equals(lockSettings.getUserName())) {
                                    entry.setType(1);
                                }else {
                                    entry.setType(0);
                                }

                                // The permission is compared as a hex string; "01" and "02" are
                                // the values mapped to labels elsewhere.
                                if (entry.getAuthority().equals("00")){
                                    //无数据
                                    pendingEntry = entry;
                                }else {
                                    //添加管理员
                                    MainThreadPoster.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.addEntry(entry);

                                            adapter.notifyDataSetChanged();
                                        }
                                    });

                                    //发送获取下一条指令
                                    byte[] getNextCmd = {3};
                                    byte[] packet = PacketUtil.pack(getNextCmd, new byte[]{});
                                    bluetoothService.sendData(packet);
                                }
                            }
                        }
                    }
                }).run();
            }

            if (msg.what == 1){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // addingEntry is non-null only between saveAction and the reply, so this
                        // block decodes only while an add is waiting.
                        if (addingEntry != null){
                            Bundle bundle = (Bundle) msg.obj;
                            byte[] data = bundle.getByteArray("data");
                            byte[] headerKey = {3};
                            // Tail key 1 matches the operation byte 1 that saveAction sends; the
                            // delete decoder uses 2 and the list status decoder uses 4.
                            byte[] tailKey = {1};
                            byte[] okStatusCode = {01};
                            byte[] existCode = {07};
                            byte[] fullCode = {0x08};

                            byte[] deData = PacketUtil.unpackWithKeys(data, headerKey, tailKey);
                            if (deData != null) {
                                // The adding progress dialog is closed for any reply with these
                                // keys, whatever its status.
                                PacketUtil.dismissProgress();
                                PacketUtil.printMessage("unPacket添加:"+PacketUtil.toHex(deData));
                                byte[] status = PacketUtil.subBytes(deData, 0, 1);
                                if (PacketUtil.arrayEquals(status, okStatusCode)) {
                                    //添加成功
                                    MainThreadPoster.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // addingEntry is read and cleared inside the posted
                                            // runnable, so it stays set until the main thread runs
                                            // it.
                                            adapter.addEntry(addingEntry);

                                            adapter.notifyDataSetChanged();
                                            addingEntry = null;

                                            PacketUtil.showToast(CHYAdminActivity.this, getString(R.string.admin_add_success), Toast.LENGTH_LONG);
                                        }
                                    });

                                } else if (PacketUtil.arrayEquals(existCode, status)) {
                                    //姓名已存在
                                    addingEntry = null;
                                    PacketUtil.showToast(CHYAdminActivity.this, getString(R.string.admin_add_failed_nameExist), Toast.LENGTH_LONG);

                                } else if (PacketUtil.arrayEquals(fullCode, status)) {
                                    //存储已满
                                    addingEntry = null;
                                    PacketUtil.showToast(CHYAdminActivity.this, getString(R.string.admin_add_failed_memoryFull), Toast.LENGTH_LONG);
                                }
                            }
                        }
                    }
                }).run();
            }

            if (msg.what == 1){
                //删除
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // deletingEntry is set by deleteAction just before sending, so replies are
                        // decoded here only while a delete is waiting.
                        if (deletingEntry != null){
                            Bundle bundle = (Bundle) msg.obj;
                            byte[] data = bundle.getByteArray("data");
                            byte[] headerKey = {3};
                            // Tail key 2 matches the operation byte 2 that deleteAction sends.
                            byte[] tailKey = {2};
                            byte[] okStatusCode = {01};
                            byte[] deData = PacketUtil.unpackWithKeys(data, headerKey, tailKey);
                            if (deData != null) {
                                PacketUtil.printMessage("unPacket删除:" + PacketUtil.toHex(deData));
                                byte[] status = PacketUtil.subBytes(deData, 0, 1);
                                if (PacketUtil.arrayEquals(status, okStatusCode)) {
                                    //删除成功
                                    MainThreadPoster.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // deletingEntry is the same object the long-press
                                            // handler took from the adapter, so removeEntry finds
                                            // it.
                                            adapter.removeEntry(deletingEntry);

                                            adapter.notifyDataSetChanged();
                                            deletingEntry = null;

                                            //释放占位框
                                            PacketUtil.dismissProgress();
                                            PacketUtil.showToast(CHYAdminActivity.this, getString(R.string.admin_remove_success), Toast.LENGTH_LONG);
                                        }
                                    });
                                } else {
                                    //删除失败
                                    deletingEntry = null;
                                    PacketUtil.dismissProgress();
                                }
                            }
                        }
                    }
                }).run();
            }
        }
    };

    /**
     * Turns each RECEIVE_DATA broadcast into a what=1 message carrying the broadcast extras, so
     * that all decoding runs through messageHandler.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = intent.getExtras();
            messageHandler.sendMessage(message);
        }
    };

    /**
     * The last record with permission "00" seen while loading; nothing in this class clears it.
     */
    private AdminEntry pendingEntry;
    /**
     * The entry waiting for an add reply; set by saveAction and cleared by the add decoder.
     */
    private AdminEntry addingEntry;
    /**
     * The entry waiting for a delete reply; set by deleteAction and cleared by the delete decoder.
     */
    private AdminEntry deletingEntry;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        ListView listView = (ListView)findViewById(R.id.listView);
        adapter = new AdminListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final AdminEntry entry = (AdminEntry)adapter.getItem(position);
                // Only type 0 rows can be deleted, so the bound user's own row ignores the long
                // press.
                if (entry.getType() != 0){

                    return false;
                }

                //删除
                String permission = "";
                // Codes "01" and "02" get their labels; any other code leaves the label empty in
                // the message.
                if ( entry.getAuthority().equals("01") ) {
                    permission = getString(R.string.admin_select_authority_admin);
                }else if ( entry.getAuthority().equals("02") ) {
                    permission = getString(R.string.admin_select_authority_man);
                }
                String message = String.format(getString(R.string.admin_confirm_delete_message), permission,entry.getName());

                // The negative button carries the confirm label and performs the deletion, while
                // the positive button carries the cancel label and only dismisses; the other
                // dialogs follow the same pattern.
                final AlertDialog dialog = new AlertDialog.Builder(CHYAdminActivity.this)
                .setTitle(getString(R.string.tips))
                        .setMessage(message)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // deleteAction is posted to the main looper instead of being called inside
                        // the click callback.
                        MainThreadPoster.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                deleteAction(entry);
                            }
                        });
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(false);
                // The dialog is shown directly when already on the main thread and posted to it
                // otherwise; the other dialogs do the same.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // Current Thread is Main Thread.
                    dialog.show();
                }else {
                    MainThreadPoster.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                }
                // Returns false on this path as well as the early one, so the long press is never
                // reported as consumed.
                return false;
            }
        });


        lockSettings = BluetoothPrefs.getInstance(this);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Both receivers listen for action strings taken from resources and are removed again in
        // onDestroy.
        IntentFilter dataFilter = new IntentFilter(getString(R.string.RECEIVE_DATA));
        localBroadcast.registerReceiver(dataReceiver, dataFilter);

        IntentFilter filter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcast.registerReceiver(finishReceiver, filter);

        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(homeKeyListener);
        homeKeyWatcher.startWatch();

        Intent service = new Intent(this, HYBluetoothManager.class);
        // BIND_AUTO_CREATE starts the service if needed; bluetoothService is set only when
        // onServiceConnected runs.
        bindService(service, serviceConnection,BIND_AUTO_CREATE);

        // The load waits for both window focus and a connected service; whichever comes last
        // triggers it.
        needsInitCommand = true;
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

        localBroadcast.unregisterReceiver(dataReceiver);
        localBroadcast.unregisterReceiver(finishReceiver);

        // The service is unbound after the receivers are removed, so no broadcast reaches a
        // decoder that would call sendData afterward.
        unbindService(serviceConnection);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // All three must hold; onServiceConnected calls this method again in case focus arrived
        // before the binder.
        if (hasFocus && needsInitCommand && bluetoothService != null){
            needsInitCommand = false;

            //进入便开始读取
            byte[] loadCmd = {2};
            // Command 2 is shared with add and delete, and the first payload byte picks the
            // operation: 4 loads, 1 adds, 2 deletes.
            byte[] data = {4};
            byte[] packet = PacketUtil.pack(loadCmd, data);
            bluetoothService.sendData(packet);
        }
    }

    public void backAction(View v){
        // Closes the screen; the receivers, the home watcher and the service binding are released
        // in onDestroy.
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Starts the add flow: choose an authority, enter a name, pass the name checks, confirm, then
     * saveAction.
     */
    public void addAction(View v){
        AlertDialog.Builder chooseBuilder = new AlertDialog.Builder(this);
        chooseBuilder.setTitle(getString(R.string.admin_select_authority_title));
        final String[] authorities = new String[]{getString(R.string.admin_select_authority_admin), getString(R.string.admin_select_authority_man), getString(R.string.cancelButton)};
        final AlertDialog dialog = chooseBuilder.setItems(authorities, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index 2 is the cancel item; the chosen label string itself is passed on and
                // mapped back to "01" or "02" in showAuthorityConfirmDialog.
                if (i != 2){
                    String authority = authorities[i];
                    showNameInputDialog(authority, null);
                }
            }
        }).create();

        dialog.setCanceledOnTouchOutside(false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current Thread is Main Thread.
            dialog.show();

        }else {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }

    }

    //显示姓名输入框
    private void showNameInputDialog(final String authority, final String defaultName){
        //姓名输入框
        LayoutInflater inflater = LayoutInflater.from(this);
        // A new view is inflated each time the dialog opens; defaultName refills it after an error
        // so the user can edit the rejected name.
        View view = inflater.inflate(R.layout.admin_enter_name, null);
        final AppCompatEditText editText = (AppCompatEditText)view.findViewById(R.id.enterName_text);

        if (defaultName != null){
            editText.setText(defaultName);
        }

        AlertDialog.Builder nameBuilder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.admin_enter_name_title))
                .setView(view)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        editText.clearFocus();

                        String name = editText.getText().toString();
                        // A name made only of spaces counts as empty, but the name sent on is not
                        // trimmed, so " Tom" keeps its leading space.
                        if (name.replace(" ", "").length() == 0){
                            //为空
                            showNameErrorDialog(name, authority, "3");
                        }else {
                            byte[] nameBytes = new byte[0];
                            try {
                                nameBytes = name.getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The limit is in UTF-8 bytes to fit the 10-byte name field:
                            // "abcdefghij" (10 bytes) passes, while four CJK characters (12 bytes)
                            // fail.
                            if (nameBytes.length > 10){
                                //超过10字节
                                showNameErrorDialog(name, authority, "2");
                            }else{
                                AdminEntry tempEntry = new AdminEntry();
                                tempEntry.setName(name);
                                // The check uses an entry that has only a name, so finding a
                                // duplicate depends on how AdminEntry equality treats the other
                                // fields.
                                if (adapter.containsEntry(tempEntry)){
                                    //已存在
                                    showNameErrorDialog(name, authority, "1");
                                }else {
                                    // For user type 1 the name is also checked against the bound
                                    // user's name; for other types it is checked against the
                                    // held-back "00" record instead.
                                    if (lockSettings.getUserType() == 1){
                                        if (name.equals(lockSettings.getUserName())){
                                            //与绑定时用户同名
                                            showNameErrorDialog(name, authority, "1");
                                        }else {
                                            //确定权限
                                            showAuthorityConfirmDialog(name, authority);
                                        }
                                    }else {
                                        //悬空管理员
                                        if (pendingEntry != null && name.equals(pendingEntry.getName())){
                                            //与悬空管理员重名
                                            showNameErrorDialog(name, authority, "1");
                                        }else {
                                            //确定权限
                                            showAuthorityConfirmDialog(name, authority);
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        // The cancel button's listener is empty; AlertDialog closes the dialog itself when a
        // button is pressed.
        final AlertDialog dialog = nameBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current Thread is Main Thread.
            dialog.show();
        }else {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }


    }

    //确定权限
    private void showAuthorityConfirmDialog(final String name, final String authority){
        // The title is built from the name and the authority label chosen in addAction.
        String authorityString = String.format(getString(R.string.admin_name_authority_title),name, authority);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(authorityString)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final AdminEntry entry = new AdminEntry();
                        entry.setName(name);
                        // Turns the label back into the code that saveAction writes; only the two
                        // labels offered by addAction reach this point.
                        if (authority.equals(getString(R.string.admin_select_authority_admin))) {
                            entry.setAuthority("01");
                        }else if (authority.equals(getString(R.string.admin_select_authority_man))){
                            entry.setAuthority("02");
                        }
                        // Type 0 makes the new row deletable by long press once it has been added.
                        entry.setType(0);
                        MainThreadPoster.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                saveAction(entry);
                            }
                        });
                    }
                })
                .setPositiveButton(getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current Thread is Main Thread.
            dialog.show();
        }else {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    //名字错误提示
    private void showNameErrorDialog(final String name,final String authority, String type){
        // Type "1" means the name exists, "2" means it is too long and "3" means it is empty; any
        // other value leaves the title and message empty.
        String title = "";
        String message = "";
        if (type.equals("1")){
            title = getString(R.string.admin_enter_name_existed_title);
            message = getString(R.string.admin_enter_name_existed_message);
        }else if (type.equals("2")){
            title = getString(R.string.admin_enter_name_error_title);
            message = getString(R.string.admin_enter_name_error_message);
        }else if (type.equals("3")){
            title = getString(R.string.admin_enter_name_empty_title);
            message = getString(R.string.admin_enter_name_empty_message);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reopens the name dialog with the rejected name and the same authority,
                        // so the flow repeats until the name passes or the user cancels.
                        showNameInputDialog(authority, name);
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current Thread is Main Thread.
            dialog.show();
        }else {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    //保存管理员信息
    private void saveAction(AdminEntry entry){
        // The progress dialog stays up until the add decoder receives a reply with header 3 and
        // tail 1.
        PacketUtil.showProgress(this, getString(R.string.admin_adding), false);

        byte[] zeroByte = {00};
        byte[] addCmd = {02};
        byte[] addOpType = {01};
        byte[] adminData = new byte[0];

        // The payload is the operation byte 1, a 10-byte name, one permission byte and two spare
        // bytes, 14 bytes in all; for "Tom" as "01" it is 01, T, o, m, seven 00, 01, FF, FF.
        adminData = PacketUtil.concat(adminData,addOpType);

        //姓名
        byte[] paddedName = new byte[0];
        byte[] nameBytes = new byte[0];
        try {
           nameBytes = entry.getName().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        paddedName = PacketUtil.concat(paddedName,nameBytes);
        // A name longer than 10 bytes gets no padding and makes the record longer; the name
        // dialog's byte check keeps that from happening.
        int nameLength = nameBytes.length;

        //加0占位至10位长
        for (int i=0;i< 10-nameLength; i++){
            paddedName = PacketUtil.concat(paddedName, zeroByte);
        }

        // "01" or "02" becomes a single permission byte.
        byte[] permissionByte = PacketUtil.fromHex(entry.getAuthority());

        //两个备用位
        byte[] backup = {-1, -1};

        adminData = PacketUtil.concat(adminData, PacketUtil.concat(PacketUtil.concat(paddedName, permissionByte), backup));

        byte[] packet = PacketUtil.pack(addCmd, adminData);

        // Set before sending, so that the add decoder recognizes the reply even if it comes back
        // at once.
        addingEntry = entry;

        bluetoothService.sendData(packet);
    }

    private void deleteAction(AdminEntry entry){
        // The progress dialog is closed by the delete decoder, whatever status comes back.
        PacketUtil.showProgress(this, getString(R.string.admin_deleteing), false);

        byte[] zeroByte = {00};

        byte[] cmd = {02};

        // The delete payload is the operation byte 2 followed by the 10-byte padded name, 11 bytes
        // in all, with no permission or spare bytes.
        byte[] deleteOpType = {02};

        byte[] adminData = new byte[0];
        adminData = PacketUtil.concat(adminData,deleteOpType);

        //姓名
        byte[] paddedName = new byte[0];
        byte[] nameBytes = new byte[0];
        try {
            nameBytes = entry.getName().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        paddedName = PacketUtil.concat(paddedName,nameBytes);
        int nameLength = nameBytes.length;

        //加0占位至10位长
        for (int i=0;i< 10-nameLength; i++){
            paddedName = PacketUtil.concat(paddedName, zeroByte);
        }

        adminData = PacketUtil.concat(adminData,paddedName);

        byte[] packet = PacketUtil.pack(cmd, adminData);

        // The same object that sits in the adapter, so the delete decoder can remove it by
        // reference.
        deletingEntry = entry;

        bluetoothService.sendData(packet);
    }

    //================adapter============================================

    private class AdminListAdapter extends BaseAdapter{

        /**
         * Holds no duplicates, since addEntry checks contains before adding.
         */
        private ArrayList<AdminEntry> entries;

        private Context context;

        private AdminListAdapter(Context context){
            entries = new ArrayList<AdminEntry>();
            this.context = context;
        }

        boolean containsEntry(AdminEntry entry){
            return entries.contains(entry);
        }

        void addEntry(AdminEntry entry){
            // A record that is already in the list, for example one loaded twice, is ignored
            // instead of being added again.
            if (!entries.contains(entry)){
                entries.add(entry);
            }
        }

        void removeEntry(AdminEntry entry){
            if (entries.contains(entry)){
                entries.remove(entry);
            }
        }

        @Override
        public int getCount() {
            return this.entries.size();
        }

        @Override
        public Object getItem(int position) {
            return this.entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, since entries have no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A row view is inflated only when none is recycled; both branches then fill the same
            // fields, so recycled rows always show the current entry.
            if (view == null){
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.admin_list_item, null);

                AdminEntry entry = entries.get(position);
                TextView nameText = (TextView)view.findViewById(R.id.nameText);

                // The bound user's name is wrapped in the suffix format string.
                if (entry.getType() == 1){
                    nameText.setText(String.format(CHYAdminActivity.this.getString(R.string.admin_userName_suffix), entry.getName() ));
                }else {
                    nameText.setText(entry.getName());
                }

                TextView typeText = (TextView)view.findViewById(R.id.typeText);
                // "01" shows the admin label, "02" shows the other label, and any other code shows
                // an empty string.
                String type = entry.getAuthority().equals("01") ? getResources().getString(R.string.admin_select_authority_admin) : (entry.getAuthority().equals("02") ? getResources().getString(R.string.admin_select_authority_man) : "");
                typeText.setText(type);

            }else {
                AdminEntry entry = entries.get(position);
                TextView nameText = (TextView)view.findViewById(R.id.nameText);
                if (entry.getType() == 1){
                    nameText.setText(String.format(CHYAdminActivity.this.getString(R.string.admin_userName_suffix), entry.getName() ));
                }else {
                    nameText.setText(entry.getName());
                }

                TextView typeText = (TextView)view.findViewById(R.id.typeText);
                String type = entry.getAuthority().equals("01") ? getResources().getString(R.string.admin_select_authority_admin) : (entry.getAuthority().equals("02") ? getResources().getString(R.string.admin_select_authority_man) : "");
                typeText.setText(type);
            }
            return view;
        }
    }

    /**
     * Short and long presses act the same: they broadcast ENTERBACKGROUND and
     * DISMISS_TO_HOME_NOTIFICATION, then close this screen.
     */
    HomeKeyWatcher.HomeKeyListener homeKeyListener = new HomeKeyWatcher.HomeKeyListener() {
        @Override
        public void onHomePressed() {
            Intent enterBackground = new Intent(CHYAdminActivity.this.getString(R.string.ENTERBACKGROUND));
            localBroadcast.sendBroadcast(enterBackground);

            Intent dismiss = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcast.sendBroadcast(dismiss);

            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent enterBackground = new Intent(CHYAdminActivity.this.getString(R.string.ENTERBACKGROUND));
            localBroadcast.sendBroadcast(enterBackground);

            Intent dismiss = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcast.sendBroadcast(dismiss);

            finish();
        }
    };
}
