/*
 * Drives the messages backup screen end to end under Robolectric. setUp seeds three SMS rows into
 * a registered provider, grants read permissions and reaches MessageOperationsActivity through
 * Home's drawer; each test then runs backup, restore, share or delete through that one activity.
 * The helpers build on each other: backUp uses openSelection to start the selection screen from
 * ops, selects, confirms and hands the result back to ops, while tap opens the first backup row's
 * bottom sheet and clicks a menu entry by id. messages() snapshots the provider in date order, so
 * a restore can be compared row for row with the state before the backup.
 */
package com.zaltetia.ragib.appbackup.iap;

import static com.zaltetia.ragib.appbackup.iap.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.activities.MessageOperationsActivity;
import com.zaltetia.ragib.appbackup.iap.activities.MessagesSelectionActivity;
import com.zaltetia.ragib.appbackup.iap.models.MessageBackupPackContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import providers.SmsProvider;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private ContentResolver resolver;
    private MessageOperationsActivity ops;

    @Before
    public void setUp() {
        // Registers SmsProvider under the "sms" authority, so inserts and queries on
        // Telephony.Sms.CONTENT_URI from both the app and this test resolve to it.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Types 1 and 2 are the Telephony inbox and sent kinds; the three rows use two distinct
        // addresses, which is why openSelection expects exactly two conversations.
        sms("+15550001", "hello", 1000, 1);
        sms("+15550002", "hi there", 2000, 1);
        sms("+15550001", "see you", 3000, 2);
        // Granted before any activity starts, so the messages section can read SMS and contacts
        // from its first screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        HomeActivity home = TestSupport.startHome();
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        // The messages entry sits in the navigation header, so the drawer is opened without
        // animation before the click and closed after it.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getHeaderView(0).findViewById(R.id.main_section_messages).performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        // Idling the main looper lets the click's startActivity be recorded before it is read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started activities, so the operations activity is built by hand
        // from the intent Home recorded.
        ops = Robolectric.buildActivity(MessageOperationsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The backup list gets its adapter asynchronously, so setup waits for it before any test
        // touches the list.
        assertTrue(waitFor(() -> list(ops).getAdapter() != null));
    }

    private void sms(String address, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.DATE, date);
        v.put(Telephony.Sms.TYPE, type);
        resolver.insert(Telephony.Sms.CONTENT_URI, v);
    }

    /**
     * Each row reads "thread_id address body date type", for example "… +15550001 hello 1000 1",
     * ordered by date; including thread_id makes the before/after comparison also check how
     * messages were grouped.
     */
    private List<String> messages() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, new String[]{"thread_id", "address", "body", "date", "type"}, null, null, "date")) {
            while (c.moveToNext()) rows.add(c.getLong(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getLong(3) + " " + c.getInt(4));
        }
        return rows;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.backup_list);
    }

    private MessagesSelectionActivity openSelection() {
        ops.findViewById(R.id.new_backup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(ops).getNextStartedActivityForResult();
        // The new-backup button must start the selection screen for a result, not as a plain
        // activity.
        assertEquals(MessagesSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
        MessagesSelectionActivity sel = Robolectric.buildActivity(MessagesSelectionActivity.class, started.intent).setup().get();
        ListView conversations = sel.findViewById(R.id.content_list);
        // Waits for both seeded conversations to be listed before the caller interacts with the
        // selection.
        assertTrue(waitFor(() -> conversations.getAdapter() != null && conversations.getCount() == 2));
        return sel;
    }

    /**
     * Clicking row 0 opens a bottom sheet dialog; the loop clicks every entry whose id matches,
     * and clicks nothing if no entry matches.
     */
    private void tap(int menuItem) {
        list(ops).performItemClick(null, 0, 0);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == menuItem) items.performItemClick(null, i, i);
    }

    private void backUp() {
        MessagesSelectionActivity sel = openSelection();
        // Clicking the selection status box is what gives the selection its entries;
        // emptySelectionIsRefused shows that done without it is refused.
        sel.findViewById(R.id.selection_status_box).performClick();
        sel.findViewById(R.id.done_selection).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(sel::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        // The result is relayed to ops by hand, because the two activities were built separately
        // and Robolectric does not pass results between them.
        shadowOf(ops).receiveResult(sel.getIntent(), Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> list(ops).getCount() == 1));
        // Exactly one backup file is expected after each backUp, which the tests rely on when they
        // read listFiles()[0].
        assertEquals(1, RunTimeDataStorage.messages_backup_dir.listFiles().length);
    }

    @Test
    public void backUpListRestore() throws Exception {
        List<String> before = messages();
        backUp();
        // Clears every SMS row so that only the restore can bring them back.
        resolver.delete(Telephony.Sms.CONTENT_URI, null, null);
        // declining the default SMS app role writes nothing
        tap(R.id.ssbcmi1);
        Intent role = shadowOf(ops).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.getAction());
        shadowOf(ops).receiveResult(role, Activity.RESULT_CANCELED, null);
        assertEquals(ops.getString(R.string.sms_default_app_required_str), ShadowToast.getTextOfLatestToast());
        assertTrue(messages().isEmpty());

        tap(R.id.ssbcmi1);
        role = shadowOf(ops).getNextStartedActivityForResult().intent;
        // Marks this app as the default SMS package before delivering RESULT_OK, as granting the
        // role would.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ops.getPackageName());
        shadowOf(ops).receiveResult(role, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> messages().size() == 3));
        // The restored rows must equal the snapshot, including thread ids and types.
        assertEquals(before, messages());

        // a conversation entry that can't be read is reported, not shown as a completed restore
        TestSupport.corruptEntry(RunTimeDataStorage.messages_backup_dir.listFiles()[0], "conversations/conv_");
        // Resetting first keeps the wait below from matching a toast left over from the earlier
        // restores.
        ShadowToast.reset();
        tap(R.id.ssbcmi1);
        assertTrue(waitFor(() -> ops.getString(R.string.something_wrong_retry).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void encryptedBackupNeedsRightPin() throws Exception {
        List<String> before = messages();
        // The stored security code is the decimal text of String.hashCode for the PIN "1234"; with
        // the encryption flag on, backUp writes an encrypted file.
        String pin = Integer.toString("1234".hashCode());
        RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", pin, false);
        RunTimeDataStorage.preferenceHandler.putBoolean("messages_encryption_flag", true);
        backUp();
        // A seeded body missing from the raw file bytes shows the content was not written as plain
        // text.
        assertFalse(new String(Files.readAllBytes(RunTimeDataStorage.messages_backup_dir.listFiles()[0].toPath())).contains("see you"));
        resolver.delete(Telephony.Sms.CONTENT_URI, null, null);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(ops.getPackageName());

        // Swaps the stored hash for that of a different PIN, so the restore must show the decrypt
        // error in the dialog and write no rows.
        RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", Integer.toString("9999".hashCode()), false);
        tap(R.id.ssbcmi1);
        String err = ops.getString(R.string.could_not_decrypt_file_str);
        assertTrue(waitFor(() -> {
            TextView txt = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt);
            return txt != null && txt.getText().toString().contains(err);
        }));
        assertTrue(messages().isEmpty());

        // Putting back the original hash lets the same backup restore all three rows.
        RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", pin, false);
        tap(R.id.ssbcmi1);
        assertTrue(waitFor(() -> messages().size() == 3));
        assertEquals(before, messages());
    }

    @Test
    public void shareAndDelete() {
        backUp();
        // The backup's URI is taken before sharing so it can be compared with the stream the send
        // intent carries.
        Uri file = ((MessageBackupPackContainer) list(ops).getItemAtPosition(0)).getSrc().getUri();
        tap(R.id.ssbcmi2);
        Intent chooser = shadowOf(ops).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, whose EXTRA_STREAM must hold exactly
        // this one file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Collections.singletonList(file), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Delete asks for confirmation; after the positive click the looper is idled and the list
        // and folder must both end up empty.
        tap(R.id.ssbcmi4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waitFor(() -> list(ops).getCount() == 0));
        assertEquals(0, RunTimeDataStorage.messages_backup_dir.listFiles().length);
    }

    @Test
    public void emptySelectionIsRefused() {
        MessagesSelectionActivity sel = openSelection();
        // With nothing selected, done must show the prompt toast, keep the screen open and write
        // no backup file.
        sel.findViewById(R.id.done_selection).performClick();
        assertEquals(sel.getString(R.string.select_messages_str), ShadowToast.getTextOfLatestToast());
        assertFalse(sel.isFinishing());
        assertEquals(0, RunTimeDataStorage.messages_backup_dir.listFiles().length);
    }
}
