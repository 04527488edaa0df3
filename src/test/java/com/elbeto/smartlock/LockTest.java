/*
 * Drives the whole app from launch against the simulated lock in AppHost, covering the chooser,
 * connection, certification, the sliding unlock handle, link loss and frame transport. Each test
 * builds a fresh AppHost, seeds preferences through storeUser or prefs, brings the lock in range
 * and launches. Because the service and the lock answer on other threads, checks poll with
 * waitFor. chooseLock and certifiedMainAdmin carry the common path: wait for the device chooser,
 * pick its first row, then wait until prefs report a connection.
 */
package com.elbeto.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.activity.CHYMoreActivity;
import com.elbeto.smartlock.activity.CHYTypeActivity;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.PacketUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Scan, connect, certify, unlock and disconnect, from the app's start, with the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * A new host per test; its constructor resets the process-wide progress and connection flags
     * and switches Bluetooth and GPS on.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Stopping closes screens and service and cancels the service's scan timer, whose thread
        // would otherwise live on into the next test.
        host.stop();
    }

    /** Waits for the app to list the lock in its chooser, then chooses it. */
    private void chooseLock(String expectedName) {
        // The chooser shows up asynchronously, so this polls for up to five seconds of real time;
        // chooser() stays null until a showing alert with a list exists.
        assertTrue(AppHost.waitFor(() -> AppHost.chooser() != null, 5000));
        ListView list = AppHost.chooser().getListView();
        // Row 0 is built straight from the adapter, so its text can be read without relying on the
        // list having laid out children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(expectedName, ((TextView) row.findViewById(R.id.textView)).getText().toString());
        shadowOf(AppHost.chooser()).clickOnItem(0);
    }

    /**
     * Shared start for tests that need a linked main admin: type 1 named Alice with password
     * 123456, the lock chosen by its name, and up to three seconds for prefs.isConnected().
     */
    private CHYMainActivity certifiedMainAdmin() {
        host.storeUser(1, "Alice", "123456");
        host.lock.comeInRange();
        CHYMainActivity main = host.launch();
        chooseLock("Front door");
        assertTrue(AppHost.waitFor(() -> host.prefs.isConnected(), 3000));
        return main;
    }

    @Test
    public void newUserChoosesTheLockFromTheScanAndConnects() {
        host.lock.comeInRange();
        CHYMainActivity main = host.launch();
        ActivityController<CHYTypeActivity> type = host.open(main, CHYTypeActivity.class);
        type.get().findViewById(R.id.mainAdminButton).performClick();
        host.back(type);
        // The latest dialog after going back is expected to be the scan progress; the cast holds
        // only while no other dialog opened since.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.bluetoothManagerService_locker_scanning),
                shadowOf(progress).getMessage().toString());

        chooseLock("Front door");

        // The indicator's drawable name changes to green1 on success; it is polled because the
        // link comes up on another thread.
        assertTrue(AppHost.waitFor(() -> "green1".equals(host.image(main, R.id.connectedStateView)), 3000));
        assertEquals(main.getString(R.string.bluetoothManagerService_locker_connect_success), AppHost.toast());
        assertEquals(AppHost.LOCK_ADDRESS, host.prefs.getBlueToothDeviceAddress());
    }

    @Test
    public void chooserNamesALockWithoutANameAsUnnamed() {
        host.storeUser(3, null, null);
        // With a null device name the chooser row must still show a label, the fixed fallback text
        // expected below.
        shadowOf(host.lock.getDevice()).setName(null);
        host.lock.comeInRange();
        host.launch();

        chooseLock("未命名门锁");
    }

    @Test
    public void mainAdminCertifiesWithPasswordThenReconnectsByItselfWithTheIdKey() {
        CHYMainActivity main = certifiedMainAdmin();

        // The first written frame is the certify request: bytes 3 to 21 are three zero bytes, the
        // name zero-padded to 10 bytes, then the password digits as byte values, not characters.
        // For Alice: 0 0 0, A l i c e 0 0 0 0 0, 1 2 3 4 5 6, 19 bytes in all.
        byte[] frame = host.lock.getFrames().get(0);
        byte[] sent = Arrays.copyOfRange(frame, 3, 22);
        byte[] name = Arrays.copyOf("Alice".getBytes(StandardCharsets.UTF_8), 10);
        assertArrayEquals(PacketUtil.concat(new byte[]{0, 0, 0}, PacketUtil.concat(name, new byte[]{1, 2, 3, 4, 5, 6})), sent);
        // The key the lock hands out becomes the stored ID key, and the sync flag moves from the
        // "1" set by storeUser to "2".
        assertArrayEquals(host.lock.getMainAdminKey(), host.prefs.getIdKey());
        assertEquals("2", host.prefs.getIsSynchronize());
        // A short settle lets the main thread swap the handle image after the connection flag
        // flips.
        AppHost.settle(100);
        assertEquals("lock", host.image(main, R.id.lockView));
        assertEquals(main.getString(R.string.certification_success), AppHost.toast());

        // restart drops the link, destroys screens and service, clears the connected and paired
        // flags and relaunches; the rest of prefs, ID key included, is kept.
        CHYMainActivity again = host.restart();

        assertTrue(AppHost.waitFor(() -> host.prefs.isConnected(), 4000));
        // The newest frame must carry the main admin key in bytes 4 and 5, showing that the
        // reconnect presented the stored ID key with no chooser in between.
        byte[] last = host.lock.getFrames().get(host.lock.getFrames().size() - 1);
        assertArrayEquals(host.lock.getMainAdminKey(), Arrays.copyOfRange(last, 4, 6));
        AppHost.settle(100);
        assertEquals("lock", host.image(again, R.id.lockView));
        // No progress dialog may be left showing after the automatic reconnect.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Seeds a certified state (sync "2", a two-byte ID key and the lock's address) that the test
     * expects the lock to refuse; with the address stored, launch goes straight to the lock.
     */
    @Test
    public void lockThatRefusesTheIdKeyShowsTheFailureAlert() {
        host.storeUser(1, "Alice", "123456");
        host.prefs.setIsSynchronize("2");
        host.prefs.setIdKey(new byte[]{0x12, 0x34});
        host.prefs.setBlueToothDeviceAddress(AppHost.LOCK_ADDRESS);
        host.lock.comeInRange();
        CHYMainActivity main = host.launch();

        // Other alerts shown in the meantime do not satisfy the wait; only one titled
        // certification failed does.
        assertTrue(AppHost.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && main.getString(R.string.certification_failed).equals(shadowOf(dialog).getTitle().toString());
        }, 4000));
        assertFalse(host.prefs.isConnected());
    }

    @Test
    public void adminAndUserSendTheirPermission() {
        host.storeUser(2, "Bob", null);
        host.lock.comeInRange();
        host.launch();
        chooseLock("Front door");

        assertTrue(AppHost.waitFor(() -> host.prefs.isConnected(), 3000));
        // In the first frame, bytes 4 and 5 are 0xFF (read as -1 in a signed byte) and byte 16 is
        // 1, and the lock records Bob with value 0.
        byte[] frame = host.lock.getFrames().get(0);
        assertEquals(-1, frame[4]);
        assertEquals(-1, frame[5]);
        assertEquals(1, frame[16]);
        assertEquals(Integer.valueOf(0), host.lock.getEntries().get("Bob"));
    }

    @Test
    public void slidingTheHandleToTheEndUnlocksAndTheReplyReturnsIt() {
        CHYMainActivity main = certifiedMainAdmin();
        View handle = main.findViewById(R.id.lockView);

        // A 1000 pixel drag is meant to overshoot the handle's full travel.
        host.drag(main, 1000);

        // Right after the drag the handle shows unlock and sits displaced; only once the lock has
        // counted one unlock does it return to 0 and show lock again.
        assertEquals("unlock", host.image(main, R.id.lockView));
        assertTrue(handle.getTranslationX() > 0);
        assertTrue(AppHost.waitFor(() -> host.lock.getUnlockCount() == 1 && handle.getTranslationX() == 0, 3000));
        assertEquals("lock", host.image(main, R.id.lockView));
    }

    @Test
    public void theHandleDoesNotMoveOnceTheServiceIsGone() {
        CHYMainActivity main = certifiedMainAdmin();
        // Drops main's binding as the system would; after that, a drag must neither move the
        // handle nor reach the lock.
        host.serviceGone(main);

        host.drag(main, 1000);
        AppHost.settle(100);

        assertEquals(0f, main.findViewById(R.id.lockView).getTranslationX(), 0f);
        assertEquals(0, host.lock.getUnlockCount());
    }

    @Test
    public void aShortSlideSpringsBackWithoutUnlocking() {
        CHYMainActivity main = certifiedMainAdmin();

        // 40 pixels is expected to fall short of what unlocks.
        host.drag(main, 40);

        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.lockView).getTranslationX() == 0, 2000));
        // The extra settle gives a late unlock time to show up before the count is checked.
        AppHost.settle(200);
        assertEquals(0, host.lock.getUnlockCount());
    }

    @Test
    public void theHandleDoesNotMoveWhenNotCertified() {
        // Type 1 with no name and no lock in range, so nothing is certified and the handle must
        // stay put.
        host.storeUser(1, null, null);
        CHYMainActivity main = host.launch();

        host.drag(main, 1000);

        assertEquals(0f, main.findViewById(R.id.lockView).getTranslationX(), 0f);
        assertEquals("nolock", host.image(main, R.id.lockView));
    }

    @Test
    public void lockDroppingTheLinkTurnsTheIndicatorRed() {
        CHYMainActivity main = certifiedMainAdmin();

        // The lock side ends the link; the app must notice on its own, turn the indicator red1,
        // reset the handle and clear the flag.
        host.lock.dropLink();

        assertTrue(AppHost.waitFor(() -> "red1".equals(host.image(main, R.id.connectedStateView)), 2000));
        assertEquals("nolock", host.image(main, R.id.lockView));
        assertFalse(host.prefs.isConnected());
    }

    /** With the menu open, the system's broadcast drops the link and closes the open screens. */
    private void assertBroadcastDropsTheLinkAndClosesScreens(Intent broadcast) {
        // Opens the more menu on a certified main admin, so that a screen sits above main for the
        // broadcast to finish.
        CHYMainActivity main = certifiedMainAdmin();
        main.moreAction(null);
        ActivityController<CHYMoreActivity> more = host.open(main, CHYMoreActivity.class);

        // Sent on the application context, so receivers registered there get it just as they would
        // get the system's broadcast.
        host.app.sendBroadcast(broadcast);

        assertTrue(AppHost.waitFor(() -> "red1".equals(host.image(main, R.id.connectedStateView)), 2000));
        assertTrue(more.get().isFinishing());
        assertFalse(host.lock.isConnected());
    }

    @Test
    public void homePressDropsTheLinkAndClosesTheOpenScreens() {
        // A homekey reason is what HomeKeyWatcher reports as a short Home press.
        assertBroadcastDropsTheLinkAndClosesScreens(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
    }

    @Test
    public void screenOffDropsTheLinkAndClosesTheOpenScreens() {
        assertBroadcastDropsTheLinkAndClosesScreens(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void screenOffWhileTheConnectionIsStillBeingMadeIsTakenCalmly() {
        host.storeUser(3, null, null);
        host.lock.comeInRange();
        host.launch();
        assertTrue(AppHost.waitFor(() -> AppHost.chooser() != null, 5000));
        CountDownLatch connecting = new CountDownLatch(1);
        // The interceptor blocks the connect call on the latch, keeping the connection half made
        // while screen-off arrives.
        shadowOf(host.lock.getDevice()).setGattConnectionInterceptor(gatt -> {
            try {
                connecting.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        shadowOf(AppHost.chooser()).clickOnItem(0);

        // Screen-off lands while the connect is still blocked; releasing the latch afterwards lets
        // the connect carry on.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.settle(50);
        connecting.countDown();

        // The verified flag still ends up set, so the half-made connection went through despite
        // the broadcast.
        assertTrue(host.prefs.isVerified());
    }

    @Test
    public void aFailedWriteDoesNotHoldBackLaterFrames() {
        host.storeUser(1, "Alice", "123456");
        // The lock fails the first write, so the link shows green while no frame is recorded.
        host.lock.failNextWrite();
        host.lock.comeInRange();
        CHYMainActivity main = host.launch();
        chooseLock("Front door");
        assertTrue(AppHost.waitFor(() -> "green1".equals(host.image(main, R.id.connectedStateView)), 3000));
        assertTrue(host.lock.getFrames().isEmpty());

        // A Home press drops the link, and main then regains focus; the test expects that focus to
        // reconnect, with frames going through now that the earlier write failed.
        host.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(AppHost.waitFor(() -> "red1".equals(host.image(main, R.id.connectedStateView)), 2000));
        host.main.windowFocusChanged(true);

        assertTrue(AppHost.waitFor(() -> host.prefs.isConnected(), 4000));
    }

    @Test
    public void switchingBluetoothOnStartsTheScan() {
        host.storeUser(1, null, null);
        // With Bluetooth off at launch, no LE scan callback may be registered.
        shadowOf(host.adapter).setEnabled(false);
        host.launch();
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());

        // The broadcast carries no state extra; only the adapter itself now reports Bluetooth as
        // on.
        shadowOf(host.adapter).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));

        assertTrue(AppHost.waitFor(() -> !shadowOf(host.adapter).getLeScanCallbacks().isEmpty(), 2000));
    }

    /**
     * Launches with no lock in range and waits up to 15 seconds of real time, long enough to cover
     * the app's own timeout toast.
     */
    private void assertTimesOutWith(int message) {
        host.launch();

        assertTrue(AppHost.waitFor(() -> host.main.get().getString(message).equals(AppHost.toast()), 15000));
    }

    @Test
    public void scanWithoutALockTimesOut() {
        host.storeUser(1, null, null);
        assertTimesOutWith(R.string.bluetoothManagerService_locker_scan_timeout);
    }

    @Test
    public void connectingToASavedLockOutOfRangeTimesOut() {
        host.storeUser(1, null, null);
        // A saved address makes the app expect that lock instead of scanning, so the connect
        // timeout, not the scan timeout, is expected.
        host.prefs.setBlueToothDeviceAddress(AppHost.LOCK_ADDRESS);
        assertTimesOutWith(R.string.bluetoothManagerService_locker_connect_timeout);
    }

    @Test
    public void serviceWritesIn19BytePiecesAndJoinsSplitNotifications() {
        host.storeUser(3, null, null);
        host.lock.comeInRange();
        CHYMainActivity main = host.launch();
        chooseLock("Front door");
        assertTrue(AppHost.waitFor(() -> "green1".equals(host.image(main, R.id.connectedStateView)), 3000));
        // onBind returns the service's binder; the cast exposes sendData and the GATT handle.
        HYBluetoothManager.BluetoothBinder binder = (HYBluetoothManager.BluetoothBinder) host.service.onBind(null);
        // pack wraps a 1-byte command and a 36-byte body; the result is asserted below to be 46
        // bytes.
        byte[] frame = PacketUtil.pack(new byte[]{5}, new byte[36]);

        binder.sendData(frame);

        // 46 bytes go out as 19 + 19 + 8, so the last write holds 8 bytes while the lock joins all
        // pieces back into the whole frame.
        assertEquals(46, frame.length);
        assertArrayEquals(frame, host.lock.getFrames().get(host.lock.getFrames().size() - 1));
        assertEquals(8, shadowOf(binder.getGatt()).getLatestWrittenBytes().length);

        final List<byte[]> received = new ArrayList<>();
        // Joined frames are delivered by local broadcast under the RECEIVE_DATA action, with the
        // bytes in the data extra.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getByteArrayExtra("data"));
            }
        }, new IntentFilter(main.getString(R.string.RECEIVE_DATA)));
        // 0xFB opens a frame and 0xFE closes it; the pieces below split frames across
        // notifications.
        byte head = (byte) 0xFB;
        byte tail = (byte) 0xFE;
        host.lock.notifyApp(new byte[]{head, 7});
        host.lock.notifyApp(new byte[]{head, 1, 2});
        host.lock.notifyApp(new byte[]{3, 4});
        host.lock.notifyApp(new byte[]{9});
        host.lock.notifyApp(new byte[]{5, tail});
        AppHost.settle(50);

        // Exactly one frame is expected, FB 1 2 3 4 5 FE: the pieces FB 7 and 9 are left out of
        // the joined result.
        assertEquals(1, received.size());
        assertArrayEquals(new byte[]{head, 1, 2, 3, 4, 5, tail}, received.get(0));
    }
}
