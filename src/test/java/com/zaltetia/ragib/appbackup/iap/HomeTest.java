/*
 * Drives HomeActivity under Robolectric against a set of installed packages and files in the test
 * storage. It checks what the list shows per tab and after search, sort, filter, refresh and
 * package broadcasts. It also covers how the screen behaves without a licence state and when the
 * user picks a new backup folder. start installs four apps with differing flags and sizes plus one
 * APK backup file, then launches the home screen; names reads the list back as app names, and tab,
 * dialog and apply wrap selecting a tab and answering a dialog. Folders answers the document
 * queries made after the folder picker returns.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static void install(String pkg, String label, int flags, long time) throws Exception {
        PackageInfo p = TestSupport.install(pkg, label, 0);
        // The (int) cast applies to time before the multiplication, so the APK file holds time*100
        // bytes and installed size grows with lastUpdateTime: Alpha with time 2 gets 200 bytes,
        // Beta and Omega with time 1 get 100, Gamma with time 3 gets 300.
        try (FileOutputStream out = new FileOutputStream(p.applicationInfo.sourceDir)) { out.write(new byte[(int) time * 100]); }
        p.lastUpdateTime = time;
        p.applicationInfo.flags = flags;
        // The PackageInfo is changed after TestSupport.install and then installed again, so the
        // package manager holds the given update time and flags.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    private static HomeActivity start() throws Exception {
        // Apps with flag 0 (Alpha, Omega) share the first tab with the app itself, listed as App
        // Backup; FLAG_EXTERNAL_STORAGE puts Beta in the second tab and FLAG_SYSTEM puts Gamma in
        // the third, as the first test asserts.
        install("com.example.alpha", "Alpha", 0, 2);
        install("com.example.beta", "Beta", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 1);
        install("com.example.gamma", "Gamma", ApplicationInfo.FLAG_SYSTEM, 3);
        install("com.example.omega", "Omega", 0, 1);
        // The backup file name is dash-separated, with app name, package and two more fields. Only
        // Alpha gets a backup, so the backups tab lists Alpha alone. The zip holds a single empty
        // AndroidManifest.xml entry.
        File apk = new File(TestSupport.storage(), "AppBackup/apk/Alpha-com.example.alpha-0-1.0.apk");
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        return TestSupport.startHome();
    }

    private static List<String> names(HomeActivity home) {
        ListView list = home.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows of the app tabs are InstalledPackageInfo and rows of the backups tab are
            // SourceContainer; any other item type would fail the cast.
            names.add(item instanceof InstalledPackageInfo ? ((InstalledPackageInfo) item).getAppName() : ((SourceContainer) item).getAppName());
        }
        return names;
    }

    private static List<String> tab(HomeActivity home, TabLayout tabs, int i) {
        // The backups entry of the location tabs is reached through TestSupport.backupsTab rather
        // than by selecting tab 3; every other index, and every index of other tab layouts,
        // selects the tab directly.
        if (tabs.getId() == R.id.app_location && i == 3) TestSupport.backupsTab(home);
        else tabs.getTabAt(i).select();
        // The names are read only after the list or the empty indicator is on screen, so both a
        // filled and an empty tab end the wait.
        TestSupport.waitFor(() -> home.findViewById(R.id.list).isShown() || home.findViewById(R.id.empty_indicator_view).isShown());
        return names(home);
    }

    private static AlertDialog dialog() {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the found dialog back; the wait ends once the latest dialog exists and is showing.
        AlertDialog[] d = new AlertDialog[1];
        TestSupport.waitFor(() -> (d[0] = (AlertDialog) ShadowDialog.getLatestDialog()) != null && d[0].isShowing());
        return d[0];
    }

    /**
     * Opens the toolbar menu entry, clicks each given view id in its dialog in order (for example
     * a sort field radio button, then a direction), and confirms with the positive button.
     */
    private static void apply(HomeActivity home, int menu, int... choices) {
        shadowOf(home).clickMenuItem(menu);
        AlertDialog d = dialog();
        for (int id : choices) d.findViewById(id).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void startListsAppsByLocationAndBackups() throws Exception {
        HomeActivity home = start();
        TabLayout tabs = home.findViewById(R.id.app_location);
        assertEquals(List.of("Alpha", "App Backup", "Omega"), names(home));
        assertEquals(List.of("Beta"), tab(home, tabs, 1));
        assertTrue(tab(home, tabs, 2).contains("Gamma"));
        // Starting the home screen is expected to create each of these backup subfolders under
        // AppBackup in the test storage.
        for (String dir : new String[]{"apk", "ext_bundle", "bundle", "contacts", "call_log", "messages", "system_settings"})
            assertTrue(new File(TestSupport.storage(), "AppBackup/" + dir).isDirectory());
        // Alpha is listed from the APK file written in start; none of the other installed apps has
        // a backup on disk.
        assertEquals(List.of("Alpha"), tab(home, tabs, 3));
        TabLayout kinds = home.findViewById(R.id.backup_type_tab);
        // With only an APK backup on disk, the other two backup-type tabs list nothing.
        assertEquals(List.of(), tab(home, kinds, 1));
        assertEquals(List.of(), tab(home, kinds, 2));

        // Return to the first tab so the refreshed list is the one that must show Kappa.
        tab(home, tabs, 0);
        install("com.example.kappa", "Kappa", 0, 1);
        SwipeRefreshLayout refresher = home.findViewById(R.id.refresher);
        // The listener the activity registered is read from SwipeRefreshLayout's private mListener
        // and called directly, which starts a reload without a touch gesture; Kappa, installed
        // after the screen started, must then appear.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        assertTrue(TestSupport.waitFor(() -> names(home).contains("Kappa")));

        // android.R.id.home is the toolbar's navigation button, which must open the navigation
        // drawer on the start side.
        shadowOf(home).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = home.findViewById(R.id.home_drawer);
        // the drawer slides on draws, which Robolectric does not make itself
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertTrue(TestSupport.waitFor(() -> { home.getWindow().getDecorView().draw(canvas); return drawer.isDrawerOpen(GravityCompat.START); }));
    }

    @Test
    public void searchNarrowsAndCloseRestores() throws Exception {
        HomeActivity home = start();
        shadowOf(home).clickMenuItem(R.id.toolbar_menu_search);
        EditText key = home.findViewById(R.id.search_key);
        // Matching ignores case: ALP finds Alpha.
        key.setText("ALP");
        assertEquals(List.of("Alpha"), names(home));
        // A package name fragment matches too, and it finds Beta although the first tab did not
        // list Beta.
        key.setText("example.beta");
        assertEquals(List.of("Beta"), names(home));
        // Closing the action mode brings back the first tab's full list.
        home.findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        assertEquals(List.of("Alpha", "App Backup", "Omega"), names(home));

        // On the backups tab only Alpha's backup exists, so beta matches nothing while the package
        // fragment example.alpha matches Alpha.
        tab(home, home.findViewById(R.id.app_location), 3);
        shadowOf(home).clickMenuItem(R.id.toolbar_menu_search);
        key = home.findViewById(R.id.search_key);
        key.setText("beta");
        assertEquals(List.of(), names(home));
        key.setText("example.alpha");
        assertEquals(List.of("Alpha"), names(home));
    }

    @Test
    public void sortAndFilterReloadTheList() throws Exception {
        HomeActivity home = start();
        // Descending on the rb2 field puts App Backup first and Alpha before Omega; by what
        // install wrote, Alpha (200 bytes, update time 2) is above Omega (100 bytes, update time
        // 1) on both counts.
        apply(home, R.id.toolbar_menu_sort, R.id.rb2, R.id.order_desc);
        assertTrue(TestSupport.waitFor(() -> names(home).equals(List.of("App Backup", "Alpha", "Omega"))));
        apply(home, R.id.toolbar_menu_filter, R.id.ffo2);
        assertTrue(TestSupport.waitFor(() -> names(home).equals(List.of("Alpha"))));
    }

    @Test
    public void packageBroadcastsAddAndRemoveRows() throws Exception {
        HomeActivity home = start();
        // The package goes into the package manager before the broadcast, since the broadcast
        // carries only the package name in its package: URI. Epsilon must then be inserted in name
        // order between App Backup and Omega.
        install("com.example.epsilon", "Epsilon", 0, 1);
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.epsilon")));
        assertTrue(TestSupport.waitFor(() -> names(home).equals(List.of("Alpha", "App Backup", "Epsilon", "Omega"))));
        // The package is deleted first and then announced as fully removed, after which the Omega
        // row must disappear.
        shadowOf(home.getPackageManager()).deletePackage("com.example.omega");
        home.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.omega")));
        assertTrue(TestSupport.waitFor(() -> names(home).equals(List.of("Alpha", "App Backup", "Epsilon"))));
    }

    @Test
    public void startWithoutLicenceStateShowsDialogAndCloses() {
        // With the licenseState extra removed from the usual launch intent, the activity shows the
        // licence problem dialog; confirming it finishes the activity, and the list never gets an
        // adapter.
        Intent intent = TestSupport.launch();
        intent.removeExtra("licenseState");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        AlertDialog d = dialog();
        assertEquals(home.getString(R.string.problem_license_str), ((TextView) d.findViewById(R.id.dlg_txt)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(home::isFinishing));
        assertNull(((ListView) home.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void pickedFolderBecomesBackupLocation() throws Exception {
        File storage = TestSupport.storage(), chosen = new File(storage, "Chosen");
        // A plain file now occupies the AppBackup path, so no folder can be created there, and the
        // activity shows a dialog that leads to the folder picker.
        new File(storage, "AppBackup").createNewFile();
        chosen.mkdirs();
        // Registers the test storage as the mounted primary volume, so the tree document id
        // primary:Chosen corresponds to the Chosen folder under it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", storage, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // Folders is registered under the system's external storage documents authority, so the
        // picker's tree URI resolves to it.
        Robolectric.setupContentProvider(Folders.class, Folders.AUTHORITY);
        Intent intent = TestSupport.launch();
        // Launched from TestSupport.launch() without this preference entry, the home screen first
        // starts the guide for a result (see the first-start test in MenusAndGuideTest); here the
        // entry is stored before the activity is built.
        RunTimeDataStorage.preferenceHandler.putInt("guide_activity_preview_data", 335);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        assertTrue(TestSupport.waitFor(() -> (picker[0] = shadowOf(home).getNextStartedActivityForResult()) != null));
        // The folder picker is expected as request code 103 and as a document tree picker.
        assertEquals(103, picker[0].requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker[0].intent.getAction());
        // Answers the picker as if the user chose the folder with id primary:Chosen.
        shadowOf(home).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri(Folders.AUTHORITY, "primary:Chosen")));
        assertTrue(TestSupport.waitFor(() -> names(home).contains("Alpha") || names(home).contains("App Backup")));
        // The stored location is the picked folder as a file: URI, and the same subfolders as
        // under AppBackup are created inside it.
        assertEquals(chosen.toURI().toString(), RunTimeDataStorage.preferenceHandler.getString("backup_location_uri", null, false));
        assertTrue(new File(chosen, "apk").isDirectory() && new File(chosen, "call_log").isDirectory());
        // This pending-change flag is a static field, so it is cleared here so that its value does
        // not carry into later tests.
        RunTimeDataStorage.local_storage_loc_modification_change_pending = false;
    }

    /** The system's storage documents provider, as far as the folder picker's answer needs it: the picked folder. */
    public static class Folders extends ContentProvider {
        /**
         * Same authority as the system's external storage documents provider, so the tree URIs
         * built for it in this test are routed here.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets a single row for the requested document, whatever the URI: flags allow
         * creating children, the MIME type marks it as a directory, and every other requested
         * column holds the document id, for example primary:Chosen.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals(Document.COLUMN_FLAGS) ? (Object) Document.FLAG_DIR_SUPPORTS_CREATE : columns[i].equals(Document.COLUMN_MIME_TYPE) ? Document.MIME_TYPE_DIR : DocumentsContract.getDocumentId(uri);
            c.addRow(row);
            return c;
        }
        /**
         * Nothing else is answered: getType returns null, insert returns null, and delete and
         * update report zero rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
