/*
 * Drives the contacts and call-log backup screens end to end under Robolectric. Each test seeds
 * the fake contacts or call-log provider, then opens the operations screen from Home's drawer and
 * taps new backup. It selects every row, names the backup, and then reads the written file or
 * restores it. The helpers are called in a fixed order (fromDrawer, select, finishBackup, then
 * tapOpenOrRestore) because each one waits on the screen or result the previous one produced.
 * Providers and permissions are set up fresh for each test, and held purchases are cleared after
 * it.
 */
package com.zaltetia.ragib.appbackup.iap;

import static com.zaltetia.ragib.appbackup.iap.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.zaltetia.ragib.appbackup.iap.activities.CallLogOperationsActivity;
import com.zaltetia.ragib.appbackup.iap.activities.CallLogSelectionActivity;
import com.zaltetia.ragib.appbackup.iap.activities.ContactsOperationActivity;
import com.zaltetia.ragib.appbackup.iap.activities.ContactsSelectionActivity;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import providers.CallLogProvider;
import providers.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactsCallLogTest {
    /**
     * Resolver of the test application, which reaches both providers registered in setUp; the
     * tests seed and check data through it rather than through the screens.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The authorities match those behind ContactsContract and CallLog content URIs, so inserts
        // through RawContacts.CONTENT_URI or CallLog.Calls.CONTENT_URI reach these providers.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Both read and write are granted up front, since backup reads the rows and restore writes
        // them back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    @After
    public void tearDown() {
        // The purchase added by encryptedCallLogNeedsRightPin would otherwise stay in this static
        // list for later tests.
        BillingClient.heldPurchases.clear();
    }

    /**
     * Opens Home, slides out its drawer, taps the header entry and builds the screen class from
     * the intent that tap started; it returns only once that screen's list has an adapter, so
     * callers can read its rows at once.
     */
    private <T extends Activity> T fromDrawer(int entry, Class<T> screen) {
        HomeActivity home = TestSupport.startHome();
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        drawer.openDrawer(GravityCompat.START);
        // Robolectric draws no frames: computeScroll stands in for them so the drawer's slide runs
        assertTrue(waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); }));
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getHeaderView(0).findViewById(entry).performClick();
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // The drawer's scroll keeps being pumped while polling, so any drawer motion the click set
        // off keeps advancing until Home starts the next activity.
        assertTrue(waitFor(() -> { drawer.computeScroll(); return (next[0] = shadowOf(home).getNextStartedActivity()) != null; }));
        T ops = Robolectric.buildActivity(screen, next[0]).setup().get();
        assertTrue(waitFor(() -> list(ops).getAdapter() != null));
        return ops;
    }

    /**
     * Operations and selection screens use different list ids; backup_list is tried first and
     * content_list is the fallback, so one helper serves both kinds.
     */
    private static ListView list(Activity a) {
        ListView backups = a.findViewById(R.id.backup_list);
        return backups != null ? backups : a.findViewById(R.id.content_list);
    }

    /** Taps the new-backup button and returns the selection screen once it lists count rows. */
    private <T extends Activity> T select(Activity ops, Class<T> screen, int count) {
        ops.findViewById(R.id.new_backup).performClick();
        // The button starts selection for a result, so its intent comes from the for-result queue
        // and the activity is built from it by hand.
        T sel = Robolectric.buildActivity(screen, shadowOf(ops).getNextStartedActivityForResult().intent).setup().get();
        // Waiting for the exact count keeps an adapter that is set before the provider rows arrive
        // from passing; with two seeded contacts, count is 2.
        assertTrue(waitFor(() -> list(sel).getAdapter() != null && list(sel).getCount() == count));
        return sel;
    }

    /** Names the backup in the dialog, waits for the selection screen to finish and hands its result back. */
    private void finishBackup(Activity ops, Activity sel) {
        // Done raises the naming dialog, whose positive button is pressed with whatever name it
        // already holds.
        sel.findViewById(R.id.done_selection).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(sel::isFinishing));
        // Hand-built activities don't pass results to each other, so the selection's result code
        // is delivered to the operations screen here, with null data.
        shadowOf(ops).receiveResult(sel.getIntent(), shadowOf(sel).getResultCode(), null);
        // One listed backup shows the operations screen handled the result and wrote a single
        // file.
        assertTrue(waitFor(() -> list(ops).getCount() == 1));
    }

    /**
     * Taps the first backup row and, in the bottom sheet that appears, clicks the entry with id
     * ssbcmi1, which opens a contacts backup or restores a call-log backup; if no entry carries
     * that id, nothing is clicked.
     */
    static void tapOpenOrRestore(Activity ops) {
        list(ops).performItemClick(null, 0, 0);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.ssbcmi1) items.performItemClick(null, i, i);
    }

    /**
     * Inserts one raw contact with a null account, then two data rows under its id, a structured
     * name and a phone number, each stored in DATA1.
     */
    private void contact(String name, String phone) {
        ContentValues v = new ContentValues();
        v.putNull(RawContacts.ACCOUNT_NAME);
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, v));
        for (String[] d : new String[][]{{StructuredName.CONTENT_ITEM_TYPE, name}, {Phone.CONTENT_ITEM_TYPE, phone}}) {
            v = new ContentValues();
            v.put(Data.RAW_CONTACT_ID, raw);
            v.put(Data.MIMETYPE, d[0]);
            v.put(Data.DATA1, d[1]);
            resolver.insert(Data.CONTENT_URI, v);
        }
    }

    /**
     * Inserts three calls; for i = 2 the row has number +15550002, date 2000, duration 20 and type
     * 2, so dates rise with i and sorting by date keeps insertion order.
     */
    private void calls() {
        for (int i = 1; i <= 3; i++) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, "+1555000" + i);
            v.put(CallLog.Calls.DATE, 1000L * i);
            v.put(CallLog.Calls.DURATION, 10 * i);
            v.put(CallLog.Calls.TYPE, i);
            resolver.insert(CallLog.Calls.CONTENT_URI, v);
        }
    }

    /**
     * Flattens each call to "number date duration type" in date order, so a restore is checked by
     * comparing two lists; the second seeded call reads "+15550002 2000 20 2".
     */
    private List<String> callRows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"number", "date", "duration", "type"}, null, null, "date")) {
            while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getLong(1) + " " + c.getLong(2) + " " + c.getInt(3));
        }
        return rows;
    }

    @Test
    public void contactsBackupHoldsBothContacts() throws Exception {
        contact("Alice", "+15550001");
        contact("Bob", "+15550002");
        ContactsOperationActivity ops = fromDrawer(R.id.main_section_contacts, ContactsOperationActivity.class);
        ContactsSelectionActivity sel = select(ops, ContactsSelectionActivity.class, 2);
        // Clicking the status box selects the listed rows; without it the selection is empty, as
        // emptySelectionIsRefused shows.
        sel.findViewById(R.id.selection_status_box).performClick();
        finishBackup(ops, sel);
        File[] files = RunTimeDataStorage.contacts_backup_dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".vcf"));
        String vcf = new String(Files.readAllBytes(files[0].toPath()));
        // Splitting on BEGIN:VCARD yields one more piece than there are cards, so two cards give
        // three pieces and the count is 2.
        assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
        assertTrue(vcf.contains("FN:Alice") && vcf.contains("TEL:+15550001") && vcf.contains("FN:Bob") && vcf.contains("TEL:+15550002"));
        tapOpenOrRestore(ops);
        // Opening the backup must hand the viewer exactly the text stored on disk.
        assertEquals(vcf, opened(ops));
    }

    // The name's two-byte letters cross the 1024-byte chunks in which the vCards are read.
    @Test
    public void contactsBackupKeepsMultiByteNameWhole() throws Exception {
        // 600 two-byte UTF-8 letters make a 1200-byte name, longer than one 1024-byte chunk, so a
        // chunk boundary falls within it.
        String name = "\u00e9".repeat(600);
        contact(name, "+15550001");
        ContactsOperationActivity ops = fromDrawer(R.id.main_section_contacts, ContactsOperationActivity.class);
        ContactsSelectionActivity sel = select(ops, ContactsSelectionActivity.class, 1);
        sel.findViewById(R.id.selection_status_box).performClick();
        finishBackup(ops, sel);
        // Decoded explicitly as UTF-8 so the check doesn't depend on the platform charset.
        String vcf = new String(Files.readAllBytes(RunTimeDataStorage.contacts_backup_dir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // A letter torn at a chunk edge would decode as replacement characters, so matching the
        // whole N and FN lines with their CRLF endings proves the name came through intact.
        assertTrue(vcf.contains("N:;" + name + ";;;\r\nFN:" + name + "\r\n"));
    }

    /** Waits for the chooser that opening a contacts backup starts and reads the vCards its VIEW intent names. */
    static String opened(Activity ops) throws Exception {
        Intent[] next = new Intent[1];
        // Each poll consumes one started intent, so intents that are not choosers are skipped
        // until a chooser appears.
        assertTrue(waitFor(() -> (next[0] = shadowOf(ops).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(next[0].getAction())));
        Intent view = next[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        try (InputStream in = ops.getContentResolver().openInputStream(view.getData())) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void callLogBackupRestores() throws Exception {
        calls();
        // The rows before backup are the expected result after restore.
        List<String> before = callRows();
        CallLogOperationsActivity ops = fromDrawer(R.id.main_section_call_log, CallLogOperationsActivity.class);
        CallLogSelectionActivity sel = select(ops, CallLogSelectionActivity.class, 3);
        sel.findViewById(R.id.selection_status_box).performClick();
        finishBackup(ops, sel);
        // Emptying the provider makes the restore the only possible source of rows.
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        tapOpenOrRestore(ops);
        // The count is awaited first because the restore finishes asynchronously; the full rows
        // are compared afterwards.
        assertTrue(waitFor(() -> callRows().size() == 3));
        assertEquals(before, callRows());

        // a log entry that can't be read is reported, not shown as a completed restore
        TestSupport.corruptEntry(RunTimeDataStorage.call_log_backup_dir.listFiles()[0], "logs/entry_");
        // Reset so the wait below sees only toasts from this second restore.
        ShadowToast.reset();
        tapOpenOrRestore(ops);
        assertTrue(waitFor(() -> ops.getString(R.string.something_wrong_retry).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void encryptedCallLogNeedsRightPin() throws Exception {
        // The activator product is marked purchased before Home starts, and the rest of the test
        // runs with it held.
        BillingClient.heldPurchases.add(new Purchase("com.zaltetia.ragib.appbackup.iap.activator", "token", Purchase.PurchaseState.PURCHASED, "payload", true));
        calls();
        List<String> before = callRows();
        CallLogOperationsActivity ops = fromDrawer(R.id.main_section_call_log, CallLogOperationsActivity.class);
        // The stored code is the decimal String.hashCode of the PIN text.
        String pin = Integer.toString("1234".hashCode());
        RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", pin, false);
        RunTimeDataStorage.preferenceHandler.putBoolean("call_log_encryption_flag", true);
        CallLogSelectionActivity sel = select(ops, CallLogSelectionActivity.class, 3);
        sel.findViewById(R.id.selection_status_box).performClick();
        finishBackup(ops, sel);
        // The plain number must not appear in the file, showing it was not written in clear.
        assertFalse(new String(Files.readAllBytes(RunTimeDataStorage.call_log_backup_dir.listFiles()[0].toPath())).contains("+15550001"));
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);

        // Storing the hash of a different PIN makes decryption of the same backup fail.
        RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", Integer.toString("9999".hashCode()), false);
        tapOpenOrRestore(ops);
        // A wrong PIN must raise the could-not-decrypt dialog and leave the provider empty.
        assertTrue(waitFor(() -> { TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_txt);
            return t != null && t.getText().toString().contains(ops.getString(R.string.could_not_decrypt_file_str)); }));
        assertTrue(callRows().isEmpty());

        // Putting the original hash back lets the same backup restore all three rows unchanged.
        RunTimeDataStorage.preferenceHandler.putString("security_code_hash_data", pin, false);
        tapOpenOrRestore(ops);
        assertTrue(waitFor(() -> callRows().size() == 3));
        assertEquals(before, callRows());
    }

    @Test
    public void emptySelectionIsRefused() {
        contact("Alice", "+15550001");
        ContactsOperationActivity ops = fromDrawer(R.id.main_section_contacts, ContactsOperationActivity.class);
        ContactsSelectionActivity sel = select(ops, ContactsSelectionActivity.class, 1);
        // Done is pressed without touching the status box, so nothing is selected.
        sel.findViewById(R.id.done_selection).performClick();
        assertEquals(sel.getString(R.string.select_items_str), ShadowToast.getTextOfLatestToast());
        // The screen stays open and no backup file is written.
        assertFalse(sel.isFinishing());
        assertEquals(0, RunTimeDataStorage.contacts_backup_dir.listFiles().length);
    }
}
