/*
 * Drives Settings → Security through Robolectric to set, change and remove a PIN in its dialog,
 * checking the stored hash preference that tracks it. It also checks that a PIN gates launch
 * behind the lock screen, that the encryption switches depend on a PIN, and that a contacts backup
 * is written encrypted yet opens as plain vCard. A purchase is held before each test and cleared
 * after; the unpaid tests clear it themselves and check the upgrade sheet appears instead. The
 * helpers field, enterPin and type feed digits into the PIN dialog and the lock keypad.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zaltetia.ragib.appbackup.iap.activities.ContactsOperationActivity;
import com.zaltetia.ragib.appbackup.iap.activities.ContactsSelectionActivity;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.activities.LockActivity;
import com.zaltetia.ragib.appbackup.iap.activities.SecuritySettingsActivity;
import com.zaltetia.ragib.appbackup.iap.activities.SettingsActivity;
import com.zaltetia.ragib.appbackup.iap.biller.BillingManager;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import providers.ContactsProvider;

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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void paid() {
        BillingClient.heldPurchases.add(new Purchase(BillingManager.productIds[0], "token", Purchase.PurchaseState.PURCHASED, "payload", true));
    }

    @After
    public void unpaid() {
        BillingClient.heldPurchases.clear();
    }

    /** Launch, then Settings → Security. */
    private SecuritySettingsActivity openSecurity() {
        TestSupport.launch();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 6 of the settings list is Security; its started Intent is used to build that screen.
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(6);
        return Robolectric.buildActivity(SecuritySettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static EditText field(View view) {
        // Depth-first search for the first EditText under the view; returns null if there is none.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the PIN dialog on screen and presses OK. */
    private static void enterPin(String pin) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input has no id used here, so it is found by searching the window's decor
        // view.
        field(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the dialog's looper so that work posted by the OK handler runs before the test
        // checks its effects.
        shadowOf(dialog.getContext().getMainLooper()).idle();
    }

    private static String hash() {
        // The stored value is Integer.toString(pin.hashCode()); for "1234" that is "1509442". Null
        // means no PIN is set.
        return RunTimeDataStorage.preferenceHandler.getString("security_code_hash_data", null, false);
    }

    private static void type(Activity lock, String pin) {
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : pin.toCharArray())
            lock.findViewById(digits[c - '0']).performClick();
        lock.findViewById(R.id.button_enter).performClick();
    }

    @Test
    public void pinSetInSettingsLocksTheApp() {
        openSecurity().findViewById(R.id.pin_node).performClick();
        enterPin("2580");
        // With a PIN stored, launching leads to LockActivity instead of Home.
        Intent next = TestSupport.launch();
        assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());
        Activity lock = Robolectric.buildActivity(LockActivity.class, next).setup().get();
        TextView indicator = lock.findViewById(R.id.wrong_pin_indicator);
        type(lock, "1111");
        // A wrong PIN shows the incorrect-PIN text and starts no activity.
        assertTrue(TestSupport.waitFor(() -> indicator.getText().length() > 0));
        assertEquals(lock.getString(R.string.incorrect_pin_str), indicator.getText().toString());
        assertNull(shadowOf(lock).getNextStartedActivity());
        type(lock, "2580");
        // One-element array so the lambda can store the Intent it finds.
        Intent[] home = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (home[0] = shadowOf(lock).getNextStartedActivity()) != null));
        assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
    }

    @Test
    public void changeAndRemoveNeedTheCurrentPin() {
        SecuritySettingsActivity screen = openSecurity();
        SwitchMaterial messages = screen.findViewById(R.id.messages_encryption_switch);
        // Message encryption cannot be switched on until a PIN exists.
        assertFalse(messages.isEnabled());
        screen.findViewById(R.id.pin_node).performClick();
        enterPin("1234");
        assertEquals(Integer.toString("1234".hashCode()), hash());
        messages.performClick();
        assertTrue(RunTimeDataStorage.preferenceHandler.getBoolean("messages_encryption_flag", false, false));

        screen.findViewById(R.id.pin_node).performClick();
        // Changing the PIN first asks for the current one; a wrong value only shows the
        // incorrect-PIN toast.
        enterPin("9999");
        assertEquals(screen.getString(R.string.incorrect_pin_str), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.pin_node).performClick();
        enterPin("1234");
        // After the current PIN is accepted, a second dialog takes the new PIN, which replaces the
        // hash.
        enterPin("5678");
        assertEquals(Integer.toString("5678".hashCode()), hash());

        screen.findViewById(R.id.remove_pin_node).performClick();
        // Removing with the old PIN 1234 is refused, so a hash is still stored.
        enterPin("1234");
        assertNotNull(hash());
        screen.findViewById(R.id.remove_pin_node).performClick();
        enterPin("5678");
        // Removing with the current PIN clears the hash, turns message encryption off, disables
        // its switch and hides the remove entry.
        assertNull(hash());
        assertFalse(RunTimeDataStorage.preferenceHandler.getBoolean("messages_encryption_flag", false, false));
        assertFalse(messages.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.remove_pin_node).getVisibility());
    }

    @Test
    public void contactsEncryptionSwitchEncryptsNewBackup() throws Exception {
        SecuritySettingsActivity screen = openSecurity();
        screen.findViewById(R.id.pin_node).performClick();
        enterPin("1234");
        screen.findViewById(R.id.contacts_encryption_switch).performClick();

        // Registers the contacts provider class under the contacts authority, so the inserts below
        // and the app's queries reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues name = new ContentValues();
        name.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        // Inserts a raw contact with a null account, then reuses the same values, with its id, for
        // the name data row.
        name.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, name)));
        // The account column belongs to raw contacts, not data rows, so it is removed before the
        // second insert.
        name.remove(ContactsContract.RawContacts.ACCOUNT_NAME);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA1, "Ann");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        // Contact permissions are granted before Home starts, so the contacts screen can read and
        // write.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        TestSupport.startHome();
        Activity contacts = Robolectric.buildActivity(ContactsOperationActivity.class).setup().get();
        contacts.findViewById(R.id.new_backup).performClick();
        Intent intent = shadowOf(contacts).getNextStartedActivityForResult().intent;
        assertEquals(ContactsSelectionActivity.class.getName(), intent.getComponent().getClassName());
        Activity selection = Robolectric.buildActivity(ContactsSelectionActivity.class, intent).setup().get();
        ListView list = selection.findViewById(R.id.content_list);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == 1));
        selection.findViewById(R.id.selection_status_box).performClick();
        selection.findViewById(R.id.done_selection).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> selection.isFinishing()));
        File[] files = RunTimeDataStorage.contacts_backup_dir.listFiles();
        assertEquals(1, files.length);
        // The written file holds no plain vCard marker, so its content was encrypted.
        assertFalse(new String(Files.readAllBytes(files[0].toPath())).contains("BEGIN:VCARD"));

        // Opening the backup decrypts it with the PIN's key first.
        shadowOf(contacts).receiveResult(intent, shadowOf(selection).getResultCode(), null);
        ListView backups = contacts.findViewById(R.id.backup_list);
        assertTrue(TestSupport.waitFor(() -> backups.getCount() == 1));
        ContactsCallLogTest.tapOpenOrRestore(contacts);
        String vcf = ContactsCallLogTest.opened(contacts);
        // The opened text is plain vCard again and carries the contact's name.
        assertTrue(vcf.startsWith("BEGIN:VCARD") && vcf.contains("FN:Ann"));
    }

    private static boolean upgradeSheetShown() {
        // The upgrade sheet is recognised by its purchase message view in the latest dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.iap_message_box) != null;
    }

    @Test
    public void unpaidCannotSetPinOrTurnOnEncryption() {
        BillingClient.heldPurchases.clear();
        SecuritySettingsActivity screen = openSecurity();
        screen.findViewById(R.id.pin_node).performClick();
        // Unpaid, the PIN entry opens the upgrade sheet and no hash is stored.
        assertTrue(upgradeSheetShown());
        assertNull(hash());

        // Holds the purchase again just long enough to set a PIN.
        paid();
        screen.findViewById(R.id.pin_node).performClick();
        enterPin("1234");
        BillingClient.heldPurchases.clear();
        SwitchMaterial ext = screen.findViewById(R.id.ext_data_encryption_switch);
        ext.performClick();
        assertTrue(upgradeSheetShown());
        // Unpaid, the external-data encryption switch stays off and its flag is not saved, even
        // though a PIN exists.
        assertFalse(ext.isChecked());
        assertFalse(RunTimeDataStorage.preferenceHandler.getBoolean("ext_data_encryption_flag", false, false));
        screen.findViewById(R.id.pin_node).performClick();
        assertTrue(upgradeSheetShown());
        // The existing PIN survives, but changing it also needs the purchase.
        assertEquals(Integer.toString("1234".hashCode()), hash());
    }

    @Test
    public void unpaidLaunchClearsPin() {
        openSecurity().findViewById(R.id.pin_node).performClick();
        enterPin("2580");
        BillingClient.heldPurchases.clear();
        // Unpaid, launching skips the lock screen, goes straight to Home and clears the stored
        // PIN.
        assertEquals(HomeActivity.class.getName(), TestSupport.launch().getComponent().getClassName());
        assertNull(hash());
    }
}
