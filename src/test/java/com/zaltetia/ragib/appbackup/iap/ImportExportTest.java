/*
 * Runs the drawer actions of HomeActivity: importing an APK backup from a picked folder, exporting
 * settings to a chosen document, the chain of dialogs on back press, and the links each drawer
 * entry opens. drawer, dialog and press drive the UI and then run the main looper's queued tasks,
 * so the next assertion sees the dialogs, started intents and results those steps produce. Docs
 * maps document ids of the form primary:<path> onto files under the test storage and answers the
 * queries, opens and deletes made through the documents API.
 */
package com.zaltetia.ragib.appbackup.iap;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zaltetia.ragib.appbackup.iap.activities.AboutActivity;
import com.zaltetia.ragib.appbackup.iap.activities.BackupImporterActivity;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    private static void drawer(HomeActivity home, int id) {
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        // Opens the drawer without animation, performs the entry, closes the drawer again and
        // idles the main looper so that work the entry posted has run before the caller checks its
        // effects.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu().performIdentifierAction(id, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog posted by the previous step is shown and becomes the latest one.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles after the click so the button's handler, and anything it posts, have run.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void importsApkBackupFromFolderIntoBackupFolderAndHome() throws Exception {
        // The APK sits in a folder one level below Download, which is the folder picked later, so
        // the import is expected to find files in subfolders.
        File storage = TestSupport.storage(), src = new File(storage, "Download/old/Beta-com.example.beta-3-2.0.apk");
        src.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(src))) { zip.putNextEntry(new ZipEntry("AndroidManifest.xml")); }
        // The test storage becomes the mounted primary volume, which ties ids such as
        // primary:Download to the files Docs serves.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", storage, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        Docs.register();
        HomeActivity home = TestSupport.startHome();
        // The backups tab is opened before importing, so the list checked at the end is that tab's
        // list.
        TestSupport.backupsTab(home);

        drawer(home, R.id.nav_menu_import);
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The importer must be started for a result with request code 102; the test builds it from
        // that same intent.
        assertEquals(102, started.requestCode);
        BackupImporterActivity importer = Robolectric.buildActivity(BackupImporterActivity.class, started.intent).setup().get();
        // add_dir shows a dialog whose positive button opens the folder picker, answered here with
        // the Download folder.
        importer.findViewById(R.id.add_dir).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        IntentForResult picker = shadowOf(importer).getNextStartedActivityForResult();
        shadowOf(importer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(Docs.AUTHORITY, "primary:Download")));
        ((CheckBox) importer.findViewById(R.id.check_import_apks)).setChecked(true);
        ((CheckBox) importer.findViewById(R.id.check_dlt_import_src)).setChecked(true);
        // With both boxes ticked, the APK must end up under AppBackup/apk with its name kept and
        // be gone from its source folder, and the importer must finish.
        importer.findViewById(R.id.continue_import).performClick();
        assertTrue(TestSupport.waitFor(importer::isFinishing));
        assertTrue(new File(storage, "AppBackup/apk/" + src.getName()).isFile());
        assertFalse(src.exists());

        // The importer's result code and intent are handed to the home screen for the original
        // request, after which the backups list must hold exactly one row, Beta's backup.
        shadowOf(home).receiveResult(started.intent, shadowOf(importer).getResultCode(), shadowOf(importer).getResultIntent());
        ListView list = home.findViewById(R.id.list);
        assertTrue(TestSupport.waitFor(() -> list.getCount() == 1 && "Beta".equals(((SourceContainer) list.getItemAtPosition(0)).getAppName())));
    }

    @Test
    public void exportsSettingsToChosenDocument() throws Exception {
        HomeActivity home = TestSupport.startHome();
        // The settings entry opens a bottom sheet; the export_settings row is found by its id, not
        // by its position.
        drawer(home, R.id.nav_menu_export_import_settings);
        ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
        for (int i = 0; i < sheet.getCount(); i++)
            if (((MenuItem) sheet.getItemAtPosition(i)).getItemId() == R.id.export_settings) sheet.performItemClick(null, i, i);
        IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        // The export asks for a new document with ACTION_CREATE_DOCUMENT; the reply is a plain
        // file: URI in the test storage, which the content resolver can open directly.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        File out = new File(TestSupport.storage(), "config.xml");
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertTrue(TestSupport.waitFor(() -> out.length() > 0));
        // The written file is SharedPreferences-style XML, and the guide preference must appear in
        // it with the value 335 that it holds in this setup.
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("name=\"guide_activity_preview_data\" value=\"335\""));
        assertTrue(TestSupport.waitFor(() -> "Settings exported to the chosen file".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void backPressPromptsRateThenTranslationThenCacheWipe() throws Exception {
        HomeActivity home = TestSupport.startHome();
        // Each back press shows the next prompt in turn: first rate, then translation, then the
        // exit prompt.
        home.onBackPressed();
        AlertDialog rate = dialog();
        assertEquals(home.getString(R.string.rate_str), rate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining the rate prompt must store 335 under rate_dialog_preview_flag, and the next
        // back press then moves on to a different dialog.
        assertEquals(335, RunTimeDataStorage.preferenceHandler.getInt("rate_dialog_preview_flag", 0, false));

        home.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        // The second prompt's positive button opens the translation project link.
        assertEquals("https://crwd.in/alpha-backup", shadowOf(home).getNextStartedActivity().getDataString());

        // A file placed in the shareable APK folder must be deleted after the third prompt is
        // confirmed, and the same confirmation finishes the activity.
        File shared = new File(RunTimeDataStorage.getShareableAPKDir(home), "a.apk");
        assertTrue(shared.createNewFile());
        home.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        assertTrue(TestSupport.waitFor(() -> !shared.exists()));
    }

    @Test
    public void drawerLinksStartTheirIntents() {
        HomeActivity home = TestSupport.startHome();
        List<String> started = new ArrayList<>();
        // Each entry's started intent is reduced to one string: the class name for intents with a
        // component, otherwise action, data and EXTRA_TEXT, where an absent part prints as null.
        for (int id : new int[]{R.id.nav_menu_share, R.id.nav_menu_more_apps, R.id.nav_menu_about, R.id.nav_menu_telegram_channel, R.id.nav_menu_contact_support, R.id.nav_menu_translate}) {
            drawer(home, id);
            // The translate entry first asks for confirmation in a dialog.
            if (id == R.id.nav_menu_translate) press(AlertDialog.BUTTON_POSITIVE);
            Intent intent = shadowOf(home).getNextStartedActivity();
            // Sharing goes through a chooser, so the wrapped EXTRA_INTENT is the one that gets
            // recorded.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getDataString() + " " + intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Share must send this package's store link as text with no data; the support entry must
        // be a mailto view whose query carries the app name in the subject and the contact address
        // in to; the rest are views of fixed URIs, apart from About, which starts AboutActivity.
        assertEquals(List.of(
                Intent.ACTION_SEND + " null https://play.google.com/store/apps/details?id=" + home.getPackageName(),
                Intent.ACTION_VIEW + " https://play.google.com/store/apps/dev?id=1234567890123456789 null",
                AboutActivity.class.getName(),
                Intent.ACTION_VIEW + " http://www.telegram.me/samplechannel null",
                Intent.ACTION_VIEW + " mailto:?subject=Need Help: " + home.getString(R.string.app_name) + "&body=&to=" + home.getString(R.string.contact_email) + " null",
                Intent.ACTION_VIEW + " https://translations.example/sample-project null"), started);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("33.0.5 (335)", ((TextView) about.findViewById(R.id.version_field)).getText().toString());
    }

    /** A file-backed stand-in for the system's storage documents provider: documents "primary:<path>" under the test storage. */
    public static class Docs extends ContentProvider {
        /**
         * Uses the system's external storage documents authority so the DocumentsContract URIs
         * built for it in these tests resolve to this provider.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";

        /**
         * Besides attaching the provider to its authority with create(info), this adds it to the
         * package manager with the DocumentsContract.PROVIDER_INTERFACE intent filter, so lookups
         * of documents providers by that action find it.
         */
        static void register() {
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.name = Docs.class.getName();
            info.packageName = RuntimeEnvironment.getApplication().getPackageName();
            Robolectric.buildContentProvider(Docs.class).create(info);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }

        /**
         * Strips the primary: prefix and resolves the rest under the test storage, so
         * primary:Download/old becomes the Download/old folder there.
         */
        private static File file(String id) {
            return new File(TestSupport.storage(), id.substring("primary:".length()));
        }

        @Override public boolean onCreate() { return true; }

        /**
         * URIs whose path ends in /children produce one row per entry of the folder, with ids
         * formed as parent id, slash, name (for example primary:Download/old); any other URI uses
         * one empty child that means the document itself. Columns are filled by name, and any
         * column not matched, such as last modified, gets the file's modification time.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            String id = DocumentsContract.getDocumentId(uri);
            String[] ids = uri.getPath().endsWith("/children") ? file(id).list() : new String[]{""};
            for (String child : ids) {
                String cid = child.isEmpty() ? id : id + "/" + child;
                File f = file(cid);
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = columns[i].equals(Document.COLUMN_DOCUMENT_ID) ? cid : columns[i].equals(Document.COLUMN_DISPLAY_NAME) ? f.getName()
                            : columns[i].equals(Document.COLUMN_MIME_TYPE) ? (f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                            : columns[i].equals(Document.COLUMN_FLAGS) ? Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE
                            : columns[i].equals(Document.COLUMN_SIZE) ? f.length() : (Object) f.lastModified();
                // Files that do not exist yield no row, so a query for a deleted document returns
                // an empty cursor.
                if (f.exists()) c.addRow(row);
            }
            return c;
        }

        @Override public String getType(Uri uri) {
            // Folders report the directory MIME type and everything else a generic binary type.
            return file(DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Reads and writes go straight to the mapped file, with the mode string converted by
            // ParcelFileDescriptor.parseMode; w, for example, opens it for writing.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches a provider through call, with the document
            // URI in EXTRA_URI; this method treats every method name as a delete of that file and
            // returns an empty bundle.
            file(DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI))).delete();
            return new Bundle();
        }

        /**
         * Changes through insert, delete and update are ignored and report null or zero.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
