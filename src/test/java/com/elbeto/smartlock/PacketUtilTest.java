/*
 * Tests PacketUtil's framing and its screen helpers under Robolectric. Frames built by pack are
 * checked byte by byte and must unpack to their body, while damaged, cut or wrong-key frames must
 * unpack to null. The screen tests call showProgress, showToast, showAlert and dismissProgress
 * from a worker thread with no looper, idle the main looper, then read what Robolectric's shadows
 * recorded. dismissProgress takes no argument, so PacketUtil holds the progress dialog between
 * calls.
 */
package com.elbeto.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.elbeto.smartlock.until.ChecksumUtil;
import com.elbeto.smartlock.until.PacketUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PacketUtilTest {
    private static final byte[] K1 = {3};
    private static final byte[] K2 = {5};
    private static final byte[] BODY = {9, 0x12, (byte) 0xAB};

    private static byte[] reply() {
        // The 14-byte frame: 0xFB, length 12, K1, K2, the three BODY bytes, a two-byte id and its
        // copy, a big-endian checksum over bytes 1 to 10, then 0xFE.
        return PacketUtil.pack(K1, PacketUtil.concat(K2, BODY));
    }

    @Test
    public void packedFrameHasItsLengthChecksumAndMarkersAndUnpacksToItsBody() {
        byte[] frame = reply();

        assertEquals(14, frame.length);
        assertEquals((byte) 0xFB, frame[0]);
        assertEquals(frame.length - 2, frame[1]);
        assertEquals((byte) 0xFE, frame[frame.length - 1]);
        assertArrayEquals(Arrays.copyOfRange(frame, 7, 9), Arrays.copyOfRange(frame, 9, 11));
        int checksum = ChecksumUtil.calculate(Arrays.copyOfRange(frame, 1, 11));
        assertEquals(checksum, (frame[11] & 0xFF) << 8 | (frame[12] & 0xFF));
        assertArrayEquals(BODY, PacketUtil.unpackWithKeys(frame, K1, K2));
    }

    @Test
    public void unpackRefusesDamagedShortOrForeignFrames() {
        byte[] badChecksum = reply();
        // Flipping one body bit leaves the markers intact, so only the checksum can reject this
        // frame.
        badChecksum[5] ^= 1;
        byte[] badStart = reply();
        badStart[0] = 0;
        byte[] badEnd = reply();
        badEnd[badEnd.length - 1] = 0;

        assertNull(PacketUtil.unpackWithKeys(badChecksum, K1, K2));
        assertNull(PacketUtil.unpackWithKeys(badStart, K1, K2));
        assertNull(PacketUtil.unpackWithKeys(badEnd, K1, K2));
        assertNull(PacketUtil.unpackWithKeys(reply(), K1, new byte[]{6}));
        assertNull(PacketUtil.unpackWithKeys(reply(), new byte[]{1}, K2));
        // The first 10 bytes keep the start but lose the checksum and the end marker.
        assertNull(PacketUtil.unpackWithKeys(Arrays.copyOf(reply(), 10), K1, K2));
        // unpack reads the second key as 0, as the last test shows, and this frame carries 5
        // there.
        assertNull(PacketUtil.unpack(reply(), K1));
    }

    /** Runs the calls on a thread without a looper, as Bluetooth callbacks come, and waits. */
    private static void onAnotherThread(Runnable calls) throws Throwable {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                calls.run();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        thread.start();
        // join makes the worker's calls finish before the main looper is idled.
        thread.join();
        if (thrown.get() != null) {
            // Rethrowing on the test thread makes an assertion error or exception from the worker
            // fail the test.
            throw thrown.get();
        }
    }

    @Test
    public void progressToastAndAlertAskedForOnAnotherThreadShowOnTheMainThread() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        onAnotherThread(() -> {
            PacketUtil.showProgress(activity, "waiting", false);
            PacketUtil.showToast(activity, "done", 0);
            PacketUtil.showAlert(activity, "failed");
        });
        // Idling runs everything the three calls queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The progress dialog was asked for first, so it is the first one shown.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress.isShowing());
        assertEquals("waiting", shadowOf(progress).getMessage().toString());
        assertEquals("done", ShadowToast.getTextOfLatestToast());
        assertEquals("failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Closes the dialog PacketUtil still holds so it does not outlast this test.
        PacketUtil.dismissProgress();
    }

    @Test
    public void progressDismissedOnAnotherThreadCloses() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PacketUtil.showProgress(activity, "loading", false);
        Dialog shown = ShadowDialog.getLatestDialog();

        onAnotherThread(PacketUtil::dismissProgress);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());

        onAnotherThread(() -> {
            PacketUtil.showProgress(activity, "saving", false);
            // Show and dismiss are queued in this order, so after idling the new dialog must end
            // closed.
            PacketUtil.dismissProgress();
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PacketUtil.showProgress(activity, "loading", false);
        onAnotherThread(() -> PacketUtil.showProgress(activity, "saving", false));
        // This closes "loading" at once, while the "saving" request is still queued and only opens
        // during idle.
        PacketUtil.dismissProgress();
        shadowOf(Looper.getMainLooper()).idle();
        // A second dismiss is needed to close the "saving" dialog that idle opened.
        PacketUtil.dismissProgress();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unpackWithOneKeyReadsTheSecondAsZero() {
        // The leading 0 lands where a second key would sit, so unpack with one key takes it as the
        // key and returns only 7 and 8.
        byte[] frame = PacketUtil.pack(new byte[]{1}, new byte[]{0, 7, 8});

        assertArrayEquals(new byte[]{7, 8}, PacketUtil.unpack(frame, new byte[]{1}));
    }
}
