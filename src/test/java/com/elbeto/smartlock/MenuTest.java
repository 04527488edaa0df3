/*
 * Exercises each row of the more menu end to end: which rows show for each user type, the guards
 * for an unlinked or uncertified lock, registration, renaming the lock, changing the password, the
 * lock's admin list, about and clearing data. openMenu is the common start: store a user, bring
 * the lock in range, launch, pick the first chooser row, wait for the green indicator and open the
 * menu from main. Rows are found by their title in R.array.more_list through menu(), so taps
 * follow the titles shown and not fixed positions. The dialog helpers read the latest AlertDialog,
 * so each check must come right after the step that opened it.
 */
package com.elbeto.smartlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbeto.smartlock.activity.CHYAboutActivity;
import com.elbeto.smartlock.activity.CHYAdminActivity;
import com.elbeto.smartlock.activity.CHYChangeNameActivity;
import com.elbeto.smartlock.activity.CHYChangePasswordActivity;
import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.activity.CHYMoreActivity;
import com.elbeto.smartlock.activity.CHYRegisterActivity;
import com.elbeto.smartlock.activity.CHYTypeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The more menu's screens, opened from the app's start, with the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final AppHost host = new AppHost();
    /**
     * Set by openMenu; used for resource strings and as the screen the menu opens from.
     */
    private CHYMainActivity main;

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the app as the given user, with the lock in range, chooses it and waits for the link. */
    private ActivityController<CHYMoreActivity> openMenu(int type, String name, String password) {
        host.storeUser(type, name, password);
        host.lock.comeInRange();
        main = host.launch();
        assertTrue(AppHost.waitFor(() -> AppHost.chooser() != null, 5000));
        shadowOf(AppHost.chooser()).clickOnItem(0);
        assertTrue(AppHost.waitFor(() -> "green1".equals(host.image(main, R.id.connectedStateView)), 3000));
        // Not asserted: for users stored without a name the tests do not rely on this flag, so it
        // gets only up to a second.
        AppHost.waitFor(() -> host.prefs.isConnected(), 1000);
        main.moreAction(null);
        return host.open(main, CHYMoreActivity.class);
    }

    /** The text of each row of a screen's list. */
    private static List<String> texts(Activity screen, int textId) {
        ListView list = screen.findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        // Each row is built fresh from the adapter, with no recycled view, so that its text can be
        // read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static List<String> rows(Activity more) {
        return texts(more, R.id.textView);
    }

    private static void tapRow(Activity screen, String title) {
        ListView list = screen.findViewById(R.id.listView);
        // A title not in the list gives -1, so callers pass only titles they expect to be shown.
        int position = rows(screen).indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.settle(50);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static void confirm() {
        // In these dialogs the confirming action sits on the negative button.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(50);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Answers the password check with the given text; the right one opens the next screen. */
    private void checkPassword(String password) {
        ((EditText) dialog().findViewById(R.id.checkPassword_text)).setText(password);
        confirm();
        // The longer settle lets the password check answer and the next screen start before a
        // caller opens it.
        AppHost.settle(300);
    }

    private static String[] menu(Activity activity, int... indexes) {
        // Titles come from the same array the menu uses, so the tests do not depend on the text of
        // the strings.
        String[] all = activity.getResources().getStringArray(R.array.more_list);
        String[] titles = new String[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            titles[i] = all[indexes[i]];
        }
        return titles;
    }

    @Test
    public void menuRowsFollowTheUserTypeAndRowsNeedACertifiedLock() {
        // Type 1 without a name: rows 0, 1, 2, 3, 5 and 6 show, and row 4 is left out.
        ActivityController<CHYMoreActivity> more = openMenu(1, null, null);

        assertEquals(Arrays.asList(menu(main, 0, 1, 2, 3, 5, 6)), rows(more.get()));
        ListView list = more.get().findViewById(R.id.listView);
        // Row 0's view goes back in as the convertView for position 1, and the adapter must rebind
        // it to row 1's title.
        View recycled = list.getAdapter().getView(0, null, list);
        assertEquals(menu(main, 1)[0], ((TextView) list.getAdapter().getView(1, recycled, list).findViewById(R.id.textView)).getText().toString());
        // The admin row on a link that is not certified raises the not-certified alert.
        tapRow(more.get(), menu(main, 3)[0]);
        assertEquals(main.getString(R.string.more_noCertification), dialogTitle());

        // Once the lock has dropped the link, the rename row answers with not connected instead.
        host.lock.dropLink();
        AppHost.waitFor(() -> !host.lock.isConnected(), 1000);
        AppHost.settle(100);
        tapRow(more.get(), menu(main, 1)[0]);
        assertEquals(main.getString(R.string.more_noConnected), dialogTitle());
    }

    @Test
    public void userInfoRefusesIncompleteInputThenSavesAndRebuildsTheMenu() {
        ActivityController<CHYMoreActivity> more = openMenu(1, null, null);
        tapRow(more.get(), menu(main, 0)[0]);
        ActivityController<CHYRegisterActivity> register = host.open(more.get(), CHYRegisterActivity.class);
        Activity screen = register.get();
        View save = screen.findViewById(R.id.btn_right);

        // Empty fields and then a five-digit password are each refused under their own title; six
        // digits are accepted.
        save.performClick();
        assertEquals(main.getString(R.string.register_enterUserNameAndPassword), dialogTitle());
        type(screen, R.id.userName_text, "Alice");
        type(screen, R.id.password_text, "12345");
        save.performClick();
        assertEquals(main.getString(R.string.register_passwordIsMustBeSix), dialogTitle());
        type(screen, R.id.password_text, "123456");
        save.performClick();

        // Saving shows the registered view, sets sync back to "1" and stores the name and
        // password.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.registered_view).getVisibility());
        assertEquals("1", host.prefs.getIsSynchronize());
        assertEquals("Alice", host.prefs.getUserName());
        assertEquals("123456", host.prefs.getUserPassword());

        save.performClick();
        screen.findViewById(R.id.authority_text).performClick();
        // Item 2 of the authority list is expected to pick type 3, which takes no password, so the
        // password field hides.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.password_view).getVisibility());
        type(screen, R.id.userName_text, "");
        save.performClick();
        assertEquals(main.getString(R.string.register_enterUserName), dialogTitle());
        type(screen, R.id.userName_text, "Carol");
        save.performClick();
        AppHost.settle(50);

        // Type 3 is stored, and the menu still open behind is rebuilt to just rows 0 and 5.
        assertEquals(3, host.prefs.getUserType());
        assertEquals(Arrays.asList(menu(main, 0, 5)), rows(more.get()));

        tapRow(more.get(), menu(main, 0)[0]);
        register = host.open(more.get(), CHYRegisterActivity.class);
        // A screen already destroyed must not be finished by the dismiss-to-home broadcast sent
        // afterwards.
        host.close(register);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(main.getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION)));
        AppHost.settle(50);
        assertFalse(register.get().isFinishing());
    }

    @Test
    public void menuWithoutTheServiceSaysNotConnectedAndStillClearsData() {
        ActivityController<CHYMoreActivity> more = openMenu(1, "Alice", "123456");
        // Only the menu's binding is dropped; main keeps its own.
        host.serviceGone(more.get());

        tapRow(more.get(), menu(main, 1)[0]);
        assertEquals(main.getString(R.string.more_noConnected), dialogTitle());
        // Clearing data still works with no service: sync is cleared and the menu finishes.
        tapRow(more.get(), menu(main, 6)[0]);
        confirm();

        assertNull(host.prefs.getIsSynchronize());
        assertTrue(more.get().isFinishing());
    }

    @Test
    public void changeLockNameChecksThePasswordAndTheNameThenRenamesTheLock() {
        ActivityController<CHYMoreActivity> more = openMenu(1, "Alice", "123456");
        tapRow(more.get(), menu(main, 1)[0]);
        // A wrong password shows a toast and opens nothing, so the row is tapped again.
        checkPassword("000000");
        assertEquals(main.getString(R.string.more_checkPassword_failed), AppHost.toast());
        tapRow(more.get(), menu(main, 1)[0]);
        checkPassword("123456");
        ActivityController<CHYChangeNameActivity> change = host.open(more.get(), CHYChangeNameActivity.class);
        CHYChangeNameActivity screen = change.get();

        // A blank name, one of 19 bytes and the lock's current name are each refused under their
        // own title; the 9-byte "Back door" passes.
        String[][] refused = {
                {" ", main.getString(R.string.changeName_nameText_empty)},
                {"Nineteen bytes long", main.getString(R.string.changeName_nameText_isLong)},
                {"Front door", main.getString(R.string.changeName_oldPassword_equal_newPassword)}};
        for (String[] each : refused) {
            type(screen, R.id.bluetoothName_text, each[0]);
            // saveAction is called directly, in place of a tap on the save control.
            screen.saveAction(null);
            AppHost.settle(20);
            assertEquals(each[1], dialogTitle());
        }
        type(screen, R.id.bluetoothName_text, "Back door");
        screen.saveAction(null);
        // Renaming asks for a confirmation before anything is sent.
        confirm();
        AppHost.settle(100);

        assertEquals(main.getString(R.string.changeName_changeName_success), AppHost.toast());
        assertEquals("Back door", host.lock.getDevice().getName());
        // The screen is checked only after a longer settle, because it closes itself after a
        // delay.
        AppHost.settle(600);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void changePasswordRefusesBadInputThenStoresTheLocksNewKey() {
        ActivityController<CHYMoreActivity> more = openMenu(1, "Alice", "123456");
        tapRow(more.get(), menu(main, 2)[0]);
        checkPassword("123456");
        ActivityController<CHYChangePasswordActivity> change = host.open(more.get(), CHYChangePasswordActivity.class);
        CHYChangePasswordActivity screen = change.get();

        // Checked in this order: empty, mismatched, five digits, then the current password; each
        // row passes the checks before it.
        String[][] refused = {
                {"", "", main.getString(R.string.changePassword_newPasswordAndConfirmPassword_empty)},
                {"111111", "222222", main.getString(R.string.changePassword_newPassword_not_equal_confirmPassword)},
                {"11111", "11111", main.getString(R.string.changePassword_newPassword_must_be_6)},
                {"123456", "123456", main.getString(R.string.changePassword_newPassword_equal_oldPassword)}};
        for (String[] each : refused) {
            type(screen, R.id.newPassword_text, each[0]);
            type(screen, R.id.confirmPassword_text, each[1]);
            screen.saveAction(null);
            AppHost.settle(20);
            assertEquals(each[2], dialogTitle());
        }
        type(screen, R.id.newPassword_text, "654321");
        type(screen, R.id.confirmPassword_text, "654321");
        screen.saveAction(null);
        AppHost.settle(100);

        assertEquals(main.getString(R.string.changePassword_changePassword_success), AppHost.toast());
        // The new password reaches both the lock and prefs, and the stored ID key matches the key
        // the lock holds after the change.
        assertEquals("654321", host.lock.getPassword());
        assertEquals("654321", host.prefs.getUserPassword());
        assertArrayEquals(host.lock.getMainAdminKey(), host.prefs.getIdKey());

        // A restart must reconnect by itself with the key stored by the change.
        host.restart();
        assertTrue(AppHost.waitFor(() -> host.prefs.isConnected(), 4000));
    }

    /**
     * Opens the admin list from its menu row and settles so that the load from the lock can
     * finish.
     */
    private ActivityController<CHYAdminActivity> openAdmins(int type, String name, String password) {
        ActivityController<CHYMoreActivity> more = openMenu(type, name, password);
        tapRow(more.get(), menu(main, 3)[0]);
        ActivityController<CHYAdminActivity> admins = host.open(more.get(), CHYAdminActivity.class);
        AppHost.settle(200);
        return admins;
    }

    private static List<String> adminRows(Activity admins) {
        return texts(admins, R.id.nameText);
    }

    /** Long-presses a row of the admin list and confirms the deletion. */
    private static void delete(CHYAdminActivity admins, int position) {
        ListView list = admins.findViewById(R.id.listView);
        // The long press opens the delete confirmation, which confirm accepts.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        confirm();
        AppHost.settle(100);
    }

    /** Adds through the screen's dialogs: authority 0 admin or 1 user, then the name. */
    private static void add(CHYAdminActivity admins, int authority, String name) {
        // Picks the authority, then fills and confirms the name dialog, which checks the name; a
        // valid name brings one more dialog that the caller must confirm.
        admins.addAction(null);
        shadowOf(dialog()).clickOnItem(authority);
        ((EditText) dialog().findViewById(R.id.enterName_text)).setText(name);
        confirm();
    }

    @Test
    public void emptyLockShowsNoData() {
        // With no entries stored on the lock, the screen toasts no data.
        openAdmins(1, "Alice", "123456");

        assertEquals(main.getString(R.string.admin_noData), AppHost.toast());
    }

    @Test
    public void adminListLoadsFromTheLockAndMarksTheUsersOwnEntry() {
        // Bob holds value 1 and Carol 2; Bob signs in as type 2, so his row carries the user-name
        // suffix.
        host.lock.store("Bob", 1);
        host.lock.store("Carol", 2);
        ActivityController<CHYAdminActivity> admins = openAdmins(2, "Bob", null);

        assertEquals(Arrays.asList(main.getString(R.string.admin_userName_suffix, "Bob"), "Carol"), adminRows(admins.get()));
        assertEquals(main.getString(R.string.admin_loadDone), AppHost.toast());

        // Authority index 1 stores Gina on the lock with value 2.
        add(admins.get(), 1, "Gina");
        confirm();
        AppHost.settle(100);
        assertEquals(Integer.valueOf(2), host.lock.getEntries().get("Gina"));
    }

    @Test
    public void adminListLoadsWhenTheFocusComesBeforeTheBinding() {
        host.lock.store("Carol", 2);
        // The screen gets focus before its binding connects, so the list must load once the
        // service arrives.
        host.focusBeforeBinding = true;

        ActivityController<CHYAdminActivity> admins = openAdmins(1, "Alice", "123456");

        assertEquals(Arrays.asList("Carol"), adminRows(admins.get()));
    }

    @Test
    public void mainAdminAddsAndDeletesAndTheNameRulesHold() {
        // Frank, with value 0, is pending and not listed; Carol, with 2, is.
        host.lock.store("Carol", 2);
        host.lock.store("Frank", 0);
        ActivityController<CHYAdminActivity> admins = openAdmins(1, "Alice", "123456");
        CHYAdminActivity screen = admins.get();
        assertEquals(Arrays.asList("Carol"), adminRows(screen));

        // Refused: a blank name, an 11-byte name, a name with percent escapes, an entry already
        // listed and the user's own name.
        String[][] refused = {
                {" ", main.getString(R.string.admin_enter_name_empty_title)},
                {"Elevenbytes", main.getString(R.string.admin_enter_name_error_title)},
                {"%41%42%43%44", main.getString(R.string.admin_enter_name_error_title)},
                {"Carol", main.getString(R.string.admin_enter_name_existed_title)},
                {"Alice", main.getString(R.string.admin_enter_name_existed_title)}};
        for (String[] each : refused) {
            add(screen, 0, each[0]);
            assertEquals(each[1], dialogTitle());
        }
        // A name with a space and a percent sign still passes.
        add(screen, 0, "Erin 5%");
        confirm();
        AppHost.settle(100);
        assertEquals(main.getString(R.string.admin_add_success), AppHost.toast());
        // Frank is not listed, so the screen's checks let the name through, and the lock then
        // refuses it as already existing.
        add(screen, 1, "Frank");
        confirm();
        AppHost.settle(100);
        assertEquals(main.getString(R.string.admin_add_failed_nameExist), AppHost.toast());
        assertEquals(Integer.valueOf(1), host.lock.getEntries().get("Erin 5%"));
        assertEquals(Arrays.asList("Carol", "Erin 5%"), adminRows(screen));

        // Row 0 is Carol.
        delete(screen, 0);

        assertEquals(main.getString(R.string.admin_remove_success), AppHost.toast());
        assertEquals(Arrays.asList("Erin 5%"), adminRows(screen));
        assertNull(host.lock.getEntries().get("Carol"));
    }

    @Test
    public void deletionTheLockRefusesClosesTheProgress() {
        host.lock.store("Carol", 2);
        ActivityController<CHYAdminActivity> admins = openAdmins(1, "Alice", "123456");
        // The entry is removed on the lock after the list has loaded, so the lock refuses the
        // delete; the list keeps Carol and the progress must close.
        host.lock.forget("Carol");

        delete(admins.get(), 0);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Carol"), adminRows(admins.get()));
    }

    @Test
    public void fullLockRefusesAnotherAdmin() {
        // Ten stored entries; an eleventh is expected to be refused as memory full.
        for (int i = 0; i < 10; i++) {
            host.lock.store("User" + i, 2);
        }
        ActivityController<CHYAdminActivity> admins = openAdmins(1, "Alice", "123456");

        add(admins.get(), 1, "Erin");
        confirm();
        AppHost.settle(100);

        assertEquals(main.getString(R.string.admin_add_failed_memoryFull), AppHost.toast());
        assertEquals(10, adminRows(admins.get()).size());
    }

    @Test
    public void pendingAdminCanAddButNotUnderItsOwnName() {
        ActivityController<CHYAdminActivity> admins = openAdmins(2, "Bob", null);
        CHYAdminActivity screen = admins.get();
        assertEquals(main.getString(R.string.admin_loadDone), AppHost.toast());

        // Bob, the pending user's own name, counts as taken even though the list is empty.
        add(screen, 1, "Bob");
        assertEquals(main.getString(R.string.admin_enter_name_existed_title), dialogTitle());
        add(screen, 1, "Gina");
        confirm();
        AppHost.settle(100);

        assertEquals(Integer.valueOf(2), host.lock.getEntries().get("Gina"));
        assertEquals(Arrays.asList("Gina"), adminRows(screen));
    }

    @Test
    public void aboutOpensFromTheMenu() {
        // Type 3 sees only the user info and about rows.
        ActivityController<CHYMoreActivity> more = openMenu(3, null, null);
        assertEquals(Arrays.asList(menu(main, 0, 5)), rows(more.get()));

        tapRow(more.get(), menu(main, 5)[0]);

        host.open(more.get(), CHYAboutActivity.class);
    }

    @Test
    public void clearDataResetsTheUserDropsTheLinkAndAsksForTheTypeAgain() {
        ActivityController<CHYMoreActivity> more = openMenu(1, "Alice", "123456");

        // After confirmation, clearing resets the type to 0, clears the name and sync flag and
        // ends the link.
        tapRow(more.get(), menu(main, 6)[0]);
        confirm();

        assertEquals(0, host.prefs.getUserType());
        assertNull(host.prefs.getUserName());
        assertNull(host.prefs.getIsSynchronize());
        assertFalse(host.lock.isConnected());
        // With the type reset, main regaining focus is expected to start the type screen again.
        host.back(more);
        AppHost.settle(300);
        host.open(main, CHYTypeActivity.class);
    }
}
