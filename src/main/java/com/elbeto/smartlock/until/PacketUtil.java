/*
 * Frames and checks byte packets for the lock's Bluetooth link, and shows progress, alert and
 * toast feedback on the main thread. pack wraps a command and data in a start byte, a length byte,
 * a random two-byte id written twice, a two-byte checksum and an end byte. unpack and
 * unpackWithKeys check the same frame shape and compare the first two bytes after the length byte
 * with expected keys. They return the bytes between those keys and the ids. Hex helpers convert
 * between bytes and uppercase text for logging, length and checksum encoding. The dialog and toast
 * helpers share static fields and re-post themselves to the main thread when called from
 * elsewhere.
 */
package com.elbeto.smartlock.until;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Toast;

import com.elbeto.smartlock.R;

import java.util.Random;

public class PacketUtil {

    private static final byte[] startByte = {(byte)0xfb};
    private static final byte[] endByte = {(byte)0xfe};
    // start + length + two keys + id + identity + checksum + end
    private static final int minPacketLength = 1 + 3 + 4 + 2 + 1;
    private static ProgressDialog progressDialog = null;
    private static String progressMessage = null;
    private static Toast toast = null;


    /**
     * Runs the same checks as unpack, but the caller supplies both key bytes instead of the second
     * being fixed at 0x00. Returns null when any check fails.
     */
    static public byte[] unpackWithKeys(byte[] data, byte[] expectedKey1, byte[] expectedKey2)
    {
        byte[] leftBytes = null;

        // check start-end bytes
        boolean checked = data != null && data.length >= minPacketLength
                && PacketUtil.startsWith(data, startByte) && PacketUtil.endsWith(data, endByte);

        // check length
        if (checked && data.length > 2) {
            // Drops the start byte, the two checksum bytes and the end byte, so bytesToCheck runs
            // from the length byte through the id copy, the same span pack sums.
            int length = data.length - 2 - 2;
            byte[] bytesToCheck = PacketUtil.subBytes(data, 1, length);
            // check checksum
            byte[] expectedChecksum = checksumHex(bytesToCheck);
            // The checksum sits just before the end byte. The length byte itself is never compared
            // with the real packet size.
            checked = PacketUtil.arrayEquals(subBytes(data, data.length - 3, 2), expectedChecksum);

            if (checked) {
                // check keys
                byte[] key1 = subBytes(data, 2, 1);
                byte[] key2 = subBytes(data, 3, 1);
                if (PacketUtil.arrayEquals(key1, expectedKey1) && PacketUtil.arrayEquals(key2, expectedKey2)) {
                    // Skips the length byte and both key bytes and drops the four id bytes at the
                    // end. For fb len 10 00 AA id id id id cs cs fe, bytesToCheck holds 8 bytes
                    // and the result is {0xAA}. The minimum size of 11 keeps the length at zero or
                    // more, so an 11-byte packet yields an empty array.
                    leftBytes = subBytes(bytesToCheck, 3, bytesToCheck.length - 3 - 4);
                }
            }
        }

        return leftBytes;
    }

    /**
     * Expects the second key to be 0x00 and otherwise works like unpackWithKeys. Returns null when
     * the frame, checksum or either key does not match.
     */
    static public byte[] unpack(byte[] data, byte[] expectedKey1)
    {
        byte[] leftBytes = null;

        byte[] expectedKey2 = {0x00};

        // check start-end bytes
        boolean checked = data != null && data.length >= minPacketLength
                && PacketUtil.startsWith(data, startByte) && PacketUtil.endsWith(data, endByte);

        // check length
        if (checked && data.length > 2) {
            int length = data.length - 2 - 2;
            byte[] bytesToCheck = PacketUtil.subBytes(data, 1, length);
            // check checksum
            byte[] expectedChecksum = checksumHex(bytesToCheck);
            checked = PacketUtil.arrayEquals(subBytes(data, data.length - 3, 2), expectedChecksum);

            if (checked) {
                // check keys
                byte[] key1 = subBytes(data, 2, 1);
                byte[] key2 = subBytes(data, 3, 1);
                if (PacketUtil.arrayEquals(key1, expectedKey1) && PacketUtil.arrayEquals(key2, expectedKey2)) {
                    leftBytes = subBytes(bytesToCheck, 3, bytesToCheck.length - 3 - 4);
                }
            }
        }

        return leftBytes;
    }

    static public byte[] randomId() {
        Random random = new Random(System.currentTimeMillis());
        // nextInt(65535) gives 0 to 65534, so "%04X" always yields four digits and therefore two
        // bytes. For example, 4660 becomes "1234" and then {0x12, 0x34}. Because the seed is the
        // clock, two calls in the same millisecond give the same id.
        int value = random.nextInt(65535);
        return PacketUtil.fromHex(String.format("%04X", value));
    }

    /**
     * Builds start, length, command, data, id, id copy, checksum and end. unpack reads the first
     * command byte and the first data byte of a reply as its two keys.
     */
    static public byte[] pack(byte[] command, byte[] data)
    {
        byte[] id = randomId();
        byte[] identity2 = identity(id);
        // Counts every byte after the length byte: command, data, 2 id, 2 copy, 2 checksum, 1 end.
        // A 1-byte command with 3 data bytes gives 11, sent as 0x0B. Totals above 255 format to
        // three digits, and fromHex keeps only the first two.
        byte[] length = PacketUtil.fromHex(String.format("%02X", command.length + data.length + id.length + identity2.length + 2 + endByte.length));
        byte[] allLeftBytes = {};
        allLeftBytes = PacketUtil.concat(allLeftBytes, length);
        allLeftBytes = PacketUtil.concat(allLeftBytes, command);
        allLeftBytes = PacketUtil.concat(allLeftBytes, data);
        allLeftBytes = PacketUtil.concat(allLeftBytes, id);
        allLeftBytes = PacketUtil.concat(allLeftBytes, identity2);
        // The checksum covers the length byte through the id copy but not the start byte, and
        // unpack recomputes it over the same span.
        byte[] checksum = checksumHex(allLeftBytes);

        byte[] packet = {};
        packet = PacketUtil.concat(packet, startByte);
        packet = PacketUtil.concat(packet, allLeftBytes);
        packet = PacketUtil.concat(packet, checksum);
        packet = PacketUtil.concat(packet, endByte);
        printMessage("packet:" + toHex(packet));
        return packet;
    }

    /**
     * Formats ChecksumUtil's result as lowercase hex and splits it into bytes, two bytes when it
     * fits in four digits. fromHex reads either case.
     */
    static private byte[] checksumHex(byte[] bytes) {
        return PacketUtil.fromHex(String.format("%04x", ChecksumUtil.calculate(bytes)));
    }

    /**
     * Returns its argument unchanged, so the id is sent twice. concat copies bytes, so packing
     * never changes the shared array.
     */
    static private byte[] identity(byte[] bytes) {
        return bytes;
    }

    static public boolean startsWith(byte[] packet, byte[] targetBytes)
    {
        // On an empty packet subBytes returns null, and arrayEquals then gives false.
        byte[] startBytes = PacketUtil.subBytes(packet, 0, 1);
        return PacketUtil.arrayEquals(startBytes, targetBytes);
    }

    static public boolean endsWith(byte[] packet, byte[] targetBytes)
    {
        // For an empty packet the index is -1, subBytes returns null and the result is false.
        int index = packet.length - 1;
        byte[] endBytes = PacketUtil.subBytes(packet, index, 1);
        return PacketUtil.arrayEquals(endBytes, targetBytes);
    }

    static public byte[] subBytes(byte[] array, int start, int length)
    {
        // Returns null instead of throwing for a null array, a negative start or length, or a
        // range past the end. For example, subBytes(a, 2, 3) needs a.length of at least 5.
        if (array != null && start >= 0 && length >= 0 && array.length >= start + length) {
            byte[] subArray = new byte[length];

            System.arraycopy(array, start, subArray, 0, length);

            return subArray;
        }
        return null;
    }

    static public byte[] concat(byte[] array1, byte[] array2)
    {
        // Both arrays must be non-null, though either may be empty. The result is always a new
        // array.
        byte[] subArray = new byte[array1.length + array2.length];
        if (array1.length > 0)
            System.arraycopy(array1, 0, subArray, 0, array1.length);
        if (array2.length > 0)
            System.arraycopy(array2, 0, subArray, array1.length, array2.length);
        return subArray;
    }

    static public boolean arrayEquals(byte[] array1, byte[] array2)
    {
        // Two nulls compare as unequal, as does any length mismatch, so a failed subBytes never
        // matches an expected key.
        if (array1 != null && array2 != null && array1.length == array2.length) {
            int length = Math.min(array1.length, array2.length);

            for (int index = 0; index < length; index += 1) {
                if (array1[index] != array2[index])
                    return false;
            }
            return true;
        }
        return false;
    }

    static public void showProgress(final Context context, final String message, final boolean cancelable) {
        // A dialog can be built only on the main thread, and the fields change only there, so a
        // call from another thread is handed to the main thread whole, in order with
        // dismissProgress.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showProgress(context, message, cancelable);
                }
            });
            return;
        }

        // Only one dialog is kept at a time. The same message reuses it and only re-shows it if
        // hidden, while a new message cancels it and builds a fresh one. cancelable applies only
        // when a dialog is built, so a repeat call with the same message keeps the earlier
        // setting.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context, R.style.dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(cancelable);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressMessage = message;
            progressDialog.show();
        } else {
            if (message.equals(progressMessage)) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                progressDialog.cancel();
                progressDialog = new ProgressDialog(context, R.style.dialog);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(cancelable);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(message);
                progressMessage = message;
                progressDialog.show();
            }
        }
    }

    static public void dismissProgress() {
        // Handed to the main thread whole, so it runs after the showProgress calls made before it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            });
            return;
        }
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            // Clearing both fields makes the next showProgress build a new dialog, even for the
            // same message.
            progressMessage = null;
            progressDialog = null;
        }
    }

    /**
     * One-button alert that uses the message as its title; touches outside do not close it. It is
     * built and shown on the main thread.
     */
    static public void showAlert(final Context context, final String message) {
        // The dialog can be built only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showAlert(context, message);
                }
            });
            return;
        }

        final Resources resources = context.getResources();

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(message)
                .setNegativeButton(resources.getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    static public void showToast(final Context context, final String message, final int duration) {
        // A toast can be made only on a thread with a looper, so other threads hand it to the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, message, duration);
                }
            });
            return;
        }
        // Cancelling the previous toast first leaves only the latest message on screen instead of
        // queueing it behind earlier ones.
        if (toast == null) {
            toast = Toast.makeText(context, message, duration);
            toast.show();
        } else {
            toast.cancel();
            toast = Toast.makeText(context, message, duration);
            toast.show();
        }
    }

    static public void printMessage(final String message) {
        // Off the main thread the print is posted, so it appears after work already queued there
        // rather than at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            System.out.println("print:" + message);
        } else {
            MainThreadPoster.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    System.out.println("print:" + message);
                }
            });
        }
    }

    /** 字符数据转成16进制字符串 */
    public static String toHex(byte[] buffers) {
        // Output is uppercase: {0x0B, 0xFE} gives "0BFE". Null input throws.
        StringBuilder sb = new StringBuilder();

        final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        int l = buffers.length;
        char[] out = new char[l << 1];

        int i = 0;
        for (int j = 0; i < l; i++) {
            // Masking turns a signed byte into 0 to 255. So (byte)0xFE, held as -2, becomes 254
            // and splits into 'F' and 'E' instead of indexing with a negative value.
            int b = buffers[i] & 0xFF;
            out[j++] = DIGITS[b >>> 4];
            out[j++] = DIGITS[b & 0x0F];
            sb.append(out[j-2]);
            sb.append(out[j-1]);
        }
        return sb.toString();
    }

    static public byte[] fromHex(String hexString) {
        // Each pair of characters becomes one byte, and an odd trailing character is dropped, so
        // "0BF" gives {0x0B}. A pair that is not hex prints a stack trace and leaves that byte as
        // 0.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i ++) {
            try {
                int start = i * 2;
                int end = i * 2 + 2;
                String subString = hexString.substring(start, end);
                // parseInt gives 0 to 255 and the cast keeps the low 8 bits, so "FE" is stored as
                // -2.
                byte value = (byte)Integer.parseInt(subString, 16);
                bytes[i] = value;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
}
