/*
 * Exercises Home's per-app bottom-sheet actions against two fake installed apps: Notes, with files
 * in its internal and external folders, and Maps, with one config split. setUp installs both and
 * starts Home. Each test then uses pick, which finds the app's row and walks nested menus through
 * choose, or run, which also waits for the job's toast. Results are checked through files under
 * shared storage, intents Home starts, toasts, the clipboard and shell commands recorded by
 * TestSupport.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.activities.AppInfoActivity;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;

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
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class HomeAppActionsTest {
    /**
     * LINK is the store details prefix that the store and share-link actions append the package
     * name to.
     */
    private static final String PKG = "com.example.notes", LINK = "https://play.google.com/store/apps/details?id=";
    // aapt-built APK: package com.example.notes, version 7 "1.2", label Notes, activity .Main, permission INTERNET.
    private static final String APK = "UEsDBBQAAgAIAAAAIQCnrKUbpAIAAJgHAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJVUzU5TQRg909vSEigUpdCWFl24ICbeonGhrlQk0QSN8YeFu0pbaWzLTXshuvMRXLLkCYxrn8C1cWlcG+MzqOf7OtcOt71RLxxmeuZ8Z879ZoqHHI6zgEEVN9PAOYyfY2deIa4Sz4i3xDviE/GV+EH8JHYN14kucUJ8Jr4RCymgRGwQm8Qdok2cEB+Ij8QX4juR86glHhJNYg5HaGGAITo4QB9b/NskM7nyAA30dGUJe2R6CLjSJfOYFS+xe0oNlP9BFe3W/+Od59jh5+meBYRUDvCCfJigSTtuGe7cwHPOu/yU5bzPmgGVHY7ARezTJ2TGG6jzZ8jM+1T3qBzCj+l9+0Z18gF3rnOlRV19whe6W0B+j7qG5mXfyUieEG0qB3S6jUPtTjOhL/9TMz6fnObvk29rvtA5M5/MK1UGeio+dQdUiA7wcJnMFc5mONvkfAQgRfa6eh9SKepLhPQfWHS4QDPJGQ6dM1mb6OQ0nY97fIsn2MYjjtucyS2UXkvWDt9A+hB5ZqgZJ89pr2X1iAjxWhU+7pPvqD6vY6i3LWTStnYx1BzyvlH9yL0ykdit9k+pZZdbml1yjFK2eOZyXpLj/F+84hU+duj3lH5buKvdAN6YHDakkyljqsQgY8yQmOc8IDwYYyC/Bd4Z+X8D/OKT4zgr50f+vcPLs8D5Mn+y9sbO2tHWFbKWM/rNk3eDV4j8HF3Ncp7es5Fuya7P6f0YcYuWm+d4ZsRprXD5WK3k3XH2keeszZty8qadHEXLZWLZPNuTuJfscc3mjvhlu4dx9pghijZb0fGL10V+aYdfmeInfV21fqsJdaWEHGVbV7Z1F2J1FVsXPdO81xK8q9a76rxjvG6aXy3Bb936rSf41RL4SgJfSuBXHD4Tu98mxkffh99QSwECFwMUAAIACAAAACEAp6ylG6QCAACYBwAAEwAAAAAAAAAAACAAtoEAAAAAQW5kcm9pZE1hbmlmZXN0LnhtbFBLBQYAAAAAAQABAEEAAADVAgAAAAA=";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File base = app.getDataDir().getParentFile();
    /**
     * data is Notes' internal data directory and ext its folder under Android/data in shared
     * storage; setUp fills both.
     */
    private File data, ext;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        data = install(PKG, "Notes");
        ext = new File(TestSupport.storage(), "Android/data/" + PKG);
        // One internal file in each of files, cache and shared_prefs lets the clear tests tell
        // which folder each action empties.
        for (String f : new String[]{"files/note.txt", "cache/c.tmp", "shared_prefs/p.xml"}) write(new File(data, f));
        for (String f : new String[]{"files/e.txt", "cache/e.tmp"}) write(new File(ext, f));
        // Maps gets the same APK bytes plus one split named config.en, which makes its backup a
        // .sapk.
        install("com.example.maps", "Maps", "config.en");
        home = TestSupport.startHome();
    }

    /**
     * Writes the embedded APK to the cache and parses its activities and permissions. It registers
     * the package through TestSupport, copies the APK over that package's source file and grafts
     * the parsed fields onto its info. Returns the package's data directory.
     */
    private File install(String pkg, String label, String... splits) throws Exception {
        File file = new File(app.getCacheDir(), "notes.apk");
        Files.write(file.toPath(), Base64.getDecoder().decode(APK));
        PackageInfo apk = app.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        PackageInfo info = TestSupport.install(pkg, label, 7, splits);
        Files.copy(file.toPath(), new File(info.applicationInfo.sourceDir).toPath(), StandardCopyOption.REPLACE_EXISTING);
        info.versionName = apk.versionName;
        info.activities = apk.activities;
        // Parsed activities still point at the archive's ApplicationInfo; repointing them ties
        // them to the installed package.
        for (ActivityInfo activity : info.activities) activity.applicationInfo = info.applicationInfo;
        info.requestedPermissions = apk.requestedPermissions;
        info.requestedPermissionsFlags = apk.requestedPermissionsFlags;
        // Registering the patched info makes the package manager report the version name,
        // activities and permissions copied from the archive.
        shadowOf(app.getPackageManager()).installPackage(info);
        return new File(info.applicationInfo.dataDir);
    }

    private static void write(File f) throws Exception {
        // Parents are created first because the seeded paths go several folders deep.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "x".getBytes());
    }

    @Test
    public void backsUpApkAndDataPacksIntoBackupFolder() throws Exception {
        File root = new File(TestSupport.storage(), "AppBackup");
        // The APK backup is named from label, package, version code and version name:
        // Notes-com.example.notes-7-1.2.apk.
        run(PKG, R.id.context_menu_1_0, R.string.backup_completed_str);
        assertArrayEquals(Base64.getDecoder().decode(APK), Files.readAllBytes(new File(root, "apk/Notes-com.example.notes-7-1.2.apk").toPath()));
        backupsTab();
        assertEquals(PKG, ((SourceContainer) list().getItemAtPosition(0)).getPackageName());
        ((TabLayout) home.findViewById(R.id.app_location)).getTabAt(0).select();

        // Tab 0 was reselected just before this so that pick reads installed apps again, whose
        // rows it casts to InstalledPackageInfo.
        run(PKG, R.id.context_menu_1_2, R.string.backup_completed_str);
        // Each pack folder holds a single zip here; the ext_bundle one carries external data and
        // the APK, the bundle one internal data.
        try (ZipFile zip = new ZipFile(new File(root, "ext_bundle").listFiles()[0])) {
            assertNotNull(zip.getEntry("data/ext_0"));
            assertNotNull(zip.getEntry("apk/apk_src.apk"));
        }
        run(PKG, R.id.context_menu_1_4, R.string.backup_completed_str);
        try (ZipFile zip = new ZipFile(new File(root, "bundle").listFiles()[0])) {
            assertNotNull(zip.getEntry("data/int"));
        }
    }

    @Test
    public void backsUpSplitAppAsSapkAndSharesItAsZip() throws Exception {
        run("com.example.maps", R.id.context_menu_1_0, R.string.backup_completed_str);
        // An app with splits is saved as .sapk holding the base and the split under sources/.
        try (ZipFile zip = new ZipFile(new File(TestSupport.storage(), "AppBackup/apk/Maps-com.example.maps-7-1.2.sapk"))) {
            assertNotNull(zip.getEntry("sources/base.apk"));
            assertNotNull(zip.getEntry("sources/split_config.en.apk"));
        }
        pick("com.example.maps", R.id.context_menu_2_0);
        // The zip option in the share dialog makes the shared file a .zip.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_share_option_zip).performClick();
        assertTrue(stream(chooser()).getPath().endsWith(".zip"));
    }

    @Test
    public void sharesInstallerAndPackThroughChooserAndCloudApps() throws Exception {
        pick(PKG, R.id.context_menu_2_0);
        Intent send = chooser();
        // The shared installer is a copy whose name adds a numeric suffix to the backup name; the
        // regex accepts any digits there.
        assertTrue(stream(send).getPath().matches(".*/Notes-com.example.notes-7-1.2-\\d+\\.apk"));
        // The receiving app needs read access to the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        pick(PKG, R.id.context_menu_2_2);
        assertTrue(stream(chooser()).getPath().endsWith("-comp.zip"));

        // With Drive installed, the cloud entry targets it directly; Mega is not installed, so its
        // entry shows the not-installed toast filled with its name.
        TestSupport.install("com.google.android.apps.docs", "Drive", 1);
        pick(PKG, R.id.context_menu_1_1_0);
        assertEquals("com.google.android.apps.docs", chooser().getPackage());
        pick(PKG, R.id.context_menu_1_5_3);
        assertEquals(String.format(home.getString(R.string._app_not_installed), home.getString(R.string.cloud_mega)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearsCachesPrefsAndDataThroughShell() {
        run(PKG, R.id.context_menu_7_1, R.string.operation_complete_str);
        // Clearing cache empties both cache folders but keeps ordinary files.
        assertEquals(0, new File(data, "cache").list().length);
        assertEquals(0, new File(ext, "cache").list().length);
        assertTrue(new File(data, "files/note.txt").exists());
        run(PKG, R.id.context_menu_8, R.string.operation_complete_str);
        assertEquals(0, new File(data, "shared_prefs").list().length);
        // The 6_0 and 6_1 entries empty the whole external and internal folders in turn.
        run(PKG, R.id.context_menu_6_0, R.string.operation_complete_str);
        assertEquals(0, ext.list().length);
        run(PKG, R.id.context_menu_6_1, R.string.operation_complete_str);
        assertEquals(0, data.list().length);
    }

    @Test
    public void appInfoShowsPathsPermissionsAndActivitiesOfAppAndOfItsBackup() {
        pick(PKG, R.id.context_menu_13);
        String info = info(shadowOf(home).getNextStartedActivity());
        assertTrue(info.contains(PKG + ".Main") && info.contains("android.permission.INTERNET") && info.contains(data.getPath() + "/"));

        // The same info screen opened from the backup's sheet must list the APK's activity and the
        // backup file name.
        run(PKG, R.id.context_menu_1_0, R.string.backup_completed_str);
        backupsTab();
        list().performItemClick(null, 0, 0);
        choose(R.id.installer_package_context_menu_5);
        info = info(shadowOf(home).getNextStartedActivity());
        assertTrue(info.contains(PKG + ".Main") && info.contains("Notes-com.example.notes-7-1.2.apk"));
    }

    @Test
    public void launchStartsLauncherActivityOrShowsError() throws Exception {
        // A launcher activity is registered for Notes only, so Maps resolves none and its launch
        // shows the error toast.
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = app.getPackageManager().getPackageInfo(PKG, PackageManager.GET_ACTIVITIES).activities[0];
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), main);
        pick(PKG, R.id.context_menu_0);
        assertEquals(new ComponentName(PKG, PKG + ".Main"), shadowOf(home).getNextStartedActivity().getComponent());
        pick("com.example.maps", R.id.context_menu_0);
        assertEquals(home.getString(R.string.Error_Opening_App_STR), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensStorePageLinkDetailsUninstallAndCopiesName() {
        pick(PKG, R.id.context_menu_12);
        assertEquals(LINK + PKG, shadowOf(home).getNextStartedActivity().getDataString());
        pick(PKG, R.id.context_menu_2_3);
        assertEquals(LINK + PKG, chooser().getStringExtra(Intent.EXTRA_TEXT));
        pick(PKG, R.id.context_menu_14);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + PKG, details.getDataString());
        pick(PKG, R.id.context_menu_11);
        Intent delete = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + PKG, delete.getDataString());
        pick(PKG, R.id.context_menu_17);
        assertEquals(PKG, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void disableSendsPmToShell() throws Exception {
        // TestSupport.recording captures the pm arguments issued while the action runs; exactly
        // one disable for user 0 is expected.
        assertEquals(List.of("disable --user 0 " + PKG), TestSupport.recording("pm", () -> run(PKG, R.id.context_menu_9, R.string.app_disabled)));
    }

    private ListView list() {
        return home.findViewById(R.id.list);
    }

    // Shows the backups tab once Home's reload after a backup has listed it.
    private void backupsTab() {
        TestSupport.backupsTab(home);
        // A SourceContainer in the first row tells the backups list apart from the installed list
        // that may still be showing.
        assertTrue(TestSupport.waitFor(() -> list().getCount() > 0 && list().getItemAtPosition(0) instanceof SourceContainer));
    }

    /**
     * Builds AppInfoActivity from the started intent and joins each row's string form with
     * newlines, so checks search one string.
     */
    private String info(Intent intent) {
        assertEquals(AppInfoActivity.class.getName(), intent.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(AppInfoActivity.class, intent).setup().get().findViewById(R.id.info_list);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) s.append(list.getItemAtPosition(i)).append('\n');
        return s.toString();
    }

    private static Uri stream(Intent send) {
        // Shares put their files in a list extra; only the first URI is read.
        return send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
    }

    // Waits for the chooser Home starts and returns the intent it offers.
    private Intent chooser() {
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, next[0].getAction());
        // The offered intent is the one wrapped in the chooser's EXTRA_INTENT.
        return next[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // Picks the entry and waits for the job's toast.
    private void run(String pkg, int id, int toast) {
        // Reset first, so a toast left by an earlier action can't satisfy the wait.
        ShadowToast.reset();
        pick(pkg, id);
        assertTrue(TestSupport.waitFor(() -> home.getString(toast).equals(ShadowToast.getTextOfLatestToast())));
    }

    // Taps the app's row on Home, then its sheet (and sub-menus) down to the entry with this id.
    private void pick(String pkg, int id) {
        // pkg must already be listed; rows are scanned until the package name matches.
        int pos = 0;
        while (!((InstalledPackageInfo) list().getItemAtPosition(pos)).getPackageName().equals(pkg)) pos++;
        list().performItemClick(null, pos, pos);
        choose(id);
    }

    /**
     * Repeatedly reads the latest bottom sheet. A row whose id is the target is clicked and the
     * search ends. A row whose submenu holds the target is clicked to open that submenu's sheet,
     * and the scan restarts on it, so context_menu_1_1_0 takes more than one sheet.
     */
    private static void choose(int id) {
        while (true) {
            ListView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
            // The scan has no end bound because the target or a submenu holding it is expected in
            // every sheet reached.
            for (int i = 0; ; i++) {
                MenuItem item = (MenuItem) sheet.getItemAtPosition(i);
                if (item.getItemId() == id || (item.hasSubMenu() && item.getSubMenu().findItem(id) != null)) {
                    sheet.performItemClick(null, i, i);
                    // Idling the main looper lets the click show the next sheet before it is
                    // looked up.
                    shadowOf(Looper.getMainLooper()).idle();
                    if (item.getItemId() == id) return;
                    break;
                }
            }
        }
    }
}
