/*
 * Keeps one shared holder for the lock app's Bluetooth state. The connection, pairing, sync,
 * verification and busy flags live only in memory. User name, password, register code, device
 * address, user type, sync marker and an ID key are stored in the private "bluetooth" shared
 * preferences. Callers get the instance with a context first, because every stored getter and
 * setter reads that context. Setters write synchronously and show a short toast when the write
 * fails, and reset clears the stored values and two of the flags.
 */
package com.elbeto.smartlock.until;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class BluetoothPrefs {

    /**
     * Created eagerly, so every caller shares the same flags. Each getInstance call replaces the
     * context, and the last one given is used for all later reads and writes.
     */
    private static BluetoothPrefs INSTANCE = new BluetoothPrefs();
    private Context context;
    private boolean paired;
    private boolean busy;
    private boolean synced;
    private boolean verified;
    private boolean connected;

    public static BluetoothPrefs getInstance(Context context) {
        INSTANCE.context = context;
        return INSTANCE;
    }

    /**
     * Clears connected and paired and removes every stored string and the ID key. It also sets the
     * user type back to 0, the same value getUserType returns when the key is absent. busy, synced
     * and verified keep their values.
     */
    public void reset() {
        connected = false;
        paired = false;

        setIsSynchronize(null);
        setUserName(null);
        setUserPassword(null);
        setRegisterCode(null);
        setBlueToothDeviceAddress(null);
        setIdKey(null);
        setUserType(0);
    }

    /**
     * busy is only written here, and reset does not clear it.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }


    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Returns null when the key was never set or was removed by a null write.
     */
    public String getIsSynchronize() {
        String key = "IsSynchronize";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    public void setIsSynchronize(String value) {
        String key = "IsSynchronize";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null value removes the key instead of storing a string, so the matching getter falls
        // back to its null default.
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }
        // commit writes before returning and reports failure as false. The toast is the only sign
        // of a failed write, since the method returns nothing.
        if (!editor.commit())
            Toast.makeText(this.context, "存储失败", Toast.LENGTH_SHORT).show();
    }

    public int getUserType() {
        String key = "UserType";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        // Defaults to 0 when no user type has been stored.
        return settings.getInt(key, 0);
    }

    /**
     * There is no remove path here, unlike the string setters, so reset stores 0 explicitly.
     */
    public void setUserType(int value) {
        String key = "UserType";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        if (!editor.commit())
            Toast.makeText(this.context, "存储失败", Toast.LENGTH_SHORT).show();
    }


    public String getUserName() {
        String key = "UserName";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    public void setUserName(String value) {
        String key = "UserName";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }
        if (!editor.commit())
            Toast.makeText(this.context, "存储失败", Toast.LENGTH_SHORT).show();
    }


    public String getUserPassword() {
        String key = "UserPassword";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    public void setUserPassword(String value) {
        String key = "UserPassword";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }
        if (!editor.commit())
            Toast.makeText(this.context, "存储失败", Toast.LENGTH_SHORT).show();
    }

    public void setRegisterCode(String value) {
        String key = "RegisterCode";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }
        if (!editor.commit())
            Toast.makeText(this.context, "存储失败", Toast.LENGTH_SHORT).show();
    }


    /**
     * Null until a device address has been saved or after reset removed it.
     */
    public String getBlueToothDeviceAddress() {
        String key = "BlueToothDeviceAddress";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        return settings.getString(key, null);
    }

    public void setBlueToothDeviceAddress(String value) {
        String key = "BlueToothDeviceAddress";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value == null) {
            editor.remove(key);
        }
        else {
            editor.putString(key, value);
        }
        if (!editor.commit())
            Toast.makeText(this.context, "存储失败", Toast.LENGTH_SHORT).show();
    }


    /**
     * The key is stored as uppercase hex text, for example {0x1A, 0x2B} as "1A2B", and decoded
     * back here. Null means no key is saved.
     */
    public byte[] getIdKey() {
        String key = "ID_Key";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        String value = settings.getString(key, null);
        byte[] idKey = null;
        if (value != null) {
            idKey = PacketUtil.fromHex(value);
        }
        return idKey;
    }

    public void setIdKey(byte[] idKey) {
        String key = "ID_Key";
        SharedPreferences settings = this.context.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (idKey == null) {
            editor.remove(key);
        }
        else {
            // toHex throws on null input, so the null branch above has to come first.
            String value = PacketUtil.toHex(idKey);
            editor.putString(key, value);
        }
        if (!editor.commit())
            Toast.makeText(this.context, "存储失败", Toast.LENGTH_SHORT).show();
    }
}
