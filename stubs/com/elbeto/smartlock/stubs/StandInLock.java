package com.elbeto.smartlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elbeto.smartlock.until.ChecksumUtil;
import com.elbeto.smartlock.until.PacketUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE door lock, which is a device and is not rebuilt here. Under
 * Robolectric it plays the lock's side over the real android.bluetooth classes and Robolectric's
 * shadows: it advertises to LE scans while in range, offers the lock's GATT service on connect,
 * gathers the app's 19-byte writes into frames and answers each one as the frame table in the
 * README says. It keeps the lock's state: its name, the main admin with password and id key, and
 * the list of admins and users.
 */
public class StandInLock {
    public static final UUID SERVICE = UUID.fromString("00001023-1214-EFDE-1523-785FEABCD123");
    public static final UUID NOTIFY = UUID.fromString("00001024-1214-EFDE-1523-785FEABCD123");
    public static final UUID WRITE = UUID.fromString("00001025-1214-EFDE-1523-785FEABCD123");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How many admins and users the lock stores. */
    public static final int CAPACITY = 10;

    private static final byte PERMISSION_PENDING = 0;
    private static final byte PERMISSION_ADMIN = 1;
    private static final byte PERMISSION_USER = 2;
    private static final byte ROLE_MAIN_ADMIN = -1;
    private static final byte ROLE_NONE = -2;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private boolean inRange;
    private boolean failNextWrite;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private byte[] pending = new byte[0];
    private byte role = ROLE_NONE;

    private String mainAdminName;
    private String password;
    private byte[] mainAdminKey;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private List<Entry> listing = new ArrayList<>();
    private int unlockCount;
    private final List<byte[]> frames = new ArrayList<>();

    private static class Entry {
        final String name;
        byte permission;
        final byte[] key;

        Entry(String name, byte permission, byte[] key) {
            this.name = name;
            this.permission = permission;
            this.key = key;
        }
    }

    public StandInLock(Context context, String address, String name) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Starts advertising: every 100 ms each running LE scan hears the lock. */
    public void comeInRange() {
        inRange = true;
        main.post(this::advertise);
    }

    public void goOutOfRange() {
        inRange = false;
    }

    /** The lock drops the link, as when it loses power. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends one notification to the app, as the lock's notify characteristic does. */
    public void notifyApp(byte[] value) {
        notifyCharacteristic.setValue(value);
        app.onCharacteristicChanged(gatt, notifyCharacteristic);
    }

    /** The next piece the app writes fails, as a write on a poor link does. */
    public void failNextWrite() {
        failNextWrite = true;
    }

    /** Someone removed from the lock by another phone. */
    public void forget(String name) {
        entries.remove(name);
    }

    /** Someone stored in the lock before the app met it: permission 1 admin, 2 user, 0 pending. */
    public void store(String name, int permission) {
        entries.put(name, new Entry(name, (byte) permission, newKey()));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getPassword() {
        return password;
    }

    public byte[] getMainAdminKey() {
        return mainAdminKey;
    }

    /** Admins and users by name, with their permission byte. */
    public Map<String, Integer> getEntries() {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Entry entry : entries.values()) {
            result.put(entry.name, (int) entry.permission);
        }
        return result;
    }

    public int getUnlockCount() {
        return unlockCount;
    }

    /** Every whole frame the lock has received, in order. */
    public List<byte[]> getFrames() {
        return frames;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void advertise() {
        if (!inRange) {
            return;
        }
        try {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -50, new byte[0]);
            }
        } catch (ConcurrentModificationException e) {
            // A scan started on another thread while the list was read; the next round hears it.
        }
        main.postDelayed(this::advertise, 100);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacteristic);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new LinkCallback());
        pending = new byte[0];
        role = ROLE_NONE;
        // The link comes up once the phone's connect call has returned, as a real link does.
        final Thread connecting = Thread.currentThread();
        main.post(() -> {
            if (connecting != Thread.currentThread()) {
                try {
                    connecting.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (inRange) {
                shadowOf(newGatt).notifyConnection(device.getAddress());
            }
        });
    }

    /** Sits between the shadow GATT and the app's callback, so the lock sees every write. */
    private class LinkCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                app.onConnectionStateChange(g, status, newState);
                return;
            }
            role = ROLE_NONE;
            // The news of a lost link arrives later, and not at all once the app closed its client.
            main.post(() -> {
                if (!shadowOf(g).isClosed()) {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (failNextWrite) {
                failNextWrite = false;
                app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_FAILURE);
                return;
            }
            receive(characteristic.getValue());
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** Gathers written pieces until the length byte's count has come. */
    private void receive(byte[] piece) {
        pending = PacketUtil.concat(pending, piece);
        if (pending.length >= 2 && pending.length >= (pending[1] & 0xFF) + 2) {
            byte[] frame = pending;
            pending = new byte[0];
            if (isValid(frame)) {
                frames.add(frame);
                answer(frame);
            }
        }
    }

    private static boolean isValid(byte[] frame) {
        int n = frame.length;
        if (n < 10 || frame[0] != (byte) 0xFB || frame[n - 1] != (byte) 0xFE || (frame[1] & 0xFF) != n - 2) {
            return false;
        }
        int checksum = ChecksumUtil.calculate(PacketUtil.subBytes(frame, 1, n - 4));
        return ((frame[n - 3] & 0xFF) << 8 | (frame[n - 2] & 0xFF)) == checksum;
    }

    private void answer(byte[] frame) {
        if (frame[2] == 3) {
            sendNextEntry();
            return;
        }
        if (frame[2] != 2) {
            return;
        }
        // The body: what follows the command byte, less the id, its copy, checksum and end.
        byte[] body = PacketUtil.subBytes(frame, 4, frame.length - 11);
        switch (frame[3]) {
            case 0:
                reply(3, 0, certify(body));
                break;
            case 3:
                if (role != ROLE_NONE) {
                    unlockCount++;
                }
                reply(3, 3, new byte[]{(byte) (role != ROLE_NONE ? 1 : 2)});
                break;
            case 6:
                reply(3, 6, new byte[]{changeName(body)});
                break;
            case 5:
                reply(3, 5, changePassword(body));
                break;
            case 4:
                listing = role == ROLE_NONE ? new ArrayList<Entry>() : new ArrayList<>(entries.values());
                reply(3, 4, new byte[]{4, (byte) listing.size()});
                break;
            case 1:
                reply(3, 1, new byte[]{add(body)});
                break;
            case 2:
                reply(3, 2, new byte[]{remove(body)});
                break;
        }
    }

    private byte[] certify(byte[] body) {
        byte[] refused = {2};
        if (body.length == 2) {
            if (mainAdminKey != null && Arrays.equals(body, mainAdminKey)) {
                role = ROLE_MAIN_ADMIN;
                return new byte[]{1};
            }
            for (Entry entry : entries.values()) {
                if (Arrays.equals(body, entry.key) && entry.permission != PERMISSION_PENDING) {
                    role = entry.permission;
                    return new byte[]{1};
                }
            }
            return refused;
        }
        if (body.length < 13) {
            return refused;
        }
        String name = readName(PacketUtil.subBytes(body, 2, 10));
        if (body[0] == 0 && body[1] == 0 && body.length == 18) {
            String digits = digits(PacketUtil.subBytes(body, 12, 6));
            if (password == null) {
                mainAdminName = name;
                password = digits;
                mainAdminKey = newKey();
                role = ROLE_MAIN_ADMIN;
                return PacketUtil.concat(new byte[]{9}, mainAdminKey);
            }
            if (name.equals(mainAdminName) && digits.equals(password)) {
                role = ROLE_MAIN_ADMIN;
                return PacketUtil.concat(new byte[]{0x0a}, mainAdminKey);
            }
            return refused;
        }
        byte permission = body[12];
        if (permission != PERMISSION_ADMIN && permission != PERMISSION_USER) {
            return refused;
        }
        Entry entry = entries.get(name);
        if (entry != null && entry.permission == permission) {
            role = permission;
            return PacketUtil.concat(new byte[]{0x0a}, entry.key);
        }
        if (entry != null || name.equals(mainAdminName) || entries.size() >= CAPACITY) {
            return refused;
        }
        // Someone the main admin has not added yet: listed as pending, certified for this link.
        entries.put(name, new Entry(name, PERMISSION_PENDING, newKey()));
        role = permission;
        return new byte[]{1};
    }

    private byte changeName(byte[] body) {
        if (role != ROLE_MAIN_ADMIN || body.length != 18) {
            return 2;
        }
        String name = readName(body);
        if (name.isEmpty()) {
            return 2;
        }
        shadowOf(device).setName(name);
        return 1;
    }

    private byte[] changePassword(byte[] body) {
        if (role != ROLE_MAIN_ADMIN || body.length != 6) {
            return new byte[]{2};
        }
        password = digits(body);
        mainAdminKey = newKey();
        return PacketUtil.concat(new byte[]{9}, mainAdminKey);
    }

    private byte add(byte[] body) {
        if ((role != ROLE_MAIN_ADMIN && role != PERMISSION_ADMIN) || body.length != 13) {
            return 2;
        }
        String name = readName(PacketUtil.subBytes(body, 0, 10));
        byte permission = body[10];
        if (name.equals(mainAdminName) || entries.containsKey(name)) {
            return 7;
        }
        if (entries.size() >= CAPACITY) {
            return 8;
        }
        entries.put(name, new Entry(name, permission, newKey()));
        return 1;
    }

    private byte remove(byte[] body) {
        if ((role != ROLE_MAIN_ADMIN && role != PERMISSION_ADMIN) || body.length != 10) {
            return 2;
        }
        return entries.remove(readName(body)) != null ? (byte) 1 : (byte) 2;
    }

    /** One entry a request; after a pending entry the lock goes on by itself. */
    private void sendNextEntry() {
        while (!listing.isEmpty()) {
            Entry entry = listing.remove(0);
            byte[] name = Arrays.copyOf(entry.name.getBytes(StandardCharsets.UTF_8), 10);
            reply(1, 0, PacketUtil.concat(name, new byte[]{entry.permission}));
            if (entry.permission != PERMISSION_PENDING) {
                return;
            }
        }
        reply(3, 4, new byte[]{3});
    }

    private void reply(int key1, int key2, byte[] body) {
        notifyApp(PacketUtil.pack(new byte[]{(byte) key1}, PacketUtil.concat(new byte[]{(byte) key2}, body)));
    }

    private byte[] newKey() {
        byte[] key = new byte[2];
        random.nextBytes(key);
        return key;
    }

    /** A name field: UTF-8, padded with zero bytes (the lock name is zero filled in front). */
    private static String readName(byte[] field) {
        return new String(field, StandardCharsets.UTF_8).replace("\0", "");
    }

    private static String digits(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append((char) ('0' + b));
        }
        return builder.toString();
    }
}
