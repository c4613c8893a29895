/*
 * Drives the home screen and the backup explorer under Robolectric against packs that BackupUtils
 * writes into the AppBackup folders of TestSupport's storage. Helpers tap list rows, walk
 * bottom-sheet menus down to an item id, and wait for toasts. paid adds a purchase so paid screens
 * open, and tearDown clears it along with the install-permission flag. The tests cover installing
 * an APK backup through a PackageInstaller session and forwarding its confirm intent, restoring a
 * full pack as the saved switches dictate from both screens, sorting packs by version, and
 * deleting a pack.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.activities.ApplicationBackupExplorerActivity;
import com.zaltetia.ragib.appbackup.iap.activities.DataRestoreSettingsActivity;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupsTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();
    /**
     * Every pack written here goes under this root's AppBackup folder.
     */
    private final File sd = TestSupport.storage();

    /**
     * Both values are static and outlive a test, so they are reset to keep later tests unpaid and
     * without install permission.
     */
    @After
    public void tearDown() {
        BillingClient.heldPurchases.clear();
        shadowOf(pm).setCanRequestPackageInstalls(false); // a static Robolectric leaves set
    }

    private static void paid() {
        // Adds one purchase in the PURCHASED state to the held list.
        BillingClient.heldPurchases.add(new Purchase("com.zaltetia.ragib.appbackup.iap.activator", "token", Purchase.PurchaseState.PURCHASED, "payload", true));
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private AndroidFile out(String dir, String name) throws Exception {
        // Creates AppBackup/<dir> under the storage root before opening the file.
        File file = new File(sd, "AppBackup/" + dir + "/" + name);
        file.getParentFile().mkdirs();
        return new AndroidFile(context, file, "rw");
    }

    /**
     * Full packs go to bundle with a -comp.zip suffix and ext packs to ext_bundle with -ext.zip;
     * e.g. com.x.ver at 42 gives AppBackup/ext_bundle/App-com.x.ver-42-ext.zip. No installer,
     * every kind except internal cache, primary volume only, asRoot on.
     */
    private File pack(PackageInfo info, boolean full) throws Exception {
        AndroidFile file = out(full ? "bundle" : "ext_bundle", "App-" + info.packageName + "-" + info.versionCode + (full ? "-comp.zip" : "-ext.zip"));
        assertNotNull(BackupUtils.backupBundle(context, pm, info, new Gson(), tmp.newFolder(), file,
                full ? DataPackType.TYPE_FULL_DATA : DataPackType.TYPE_EXTERNAL_DATA, null, 0, false,
                true, false, true, true, true, true, true, false, true));
        // Returns a plain File so tests can check whether the pack still exists.
        return new File(file.getPath());
    }

    /**
     * In these tests tab 0 lists the APK backup, tab 1 the ext pack and tab 2 the full pack.
     */
    private static ListView backups(HomeActivity home, int kind) {
        ListView list = TestSupport.backupsTab(home);
        ((TabLayout) home.findViewById(R.id.backup_type_tab)).getTabAt(kind).select();
        // The waitFor result is ignored here, so a list that never fills fails later in the
        // caller.
        TestSupport.waitFor(() -> list.isShown() && list.getCount() > 0);
        return list;
    }

    private static void tap(ListView list, int pos) {
        // Clicks with a null view and uses the position as the id, then idles the main looper so
        // the posted dialog work runs.
        list.performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the matching item, or the item whose submenu holds the id, then reads the dialog that
     * tap opens, and returns once the item itself is tapped. The inner loop has no bound, so the
     * id must be reachable from the current menu.
     */
    private static void pick(int id) {
        while (true) {
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list);
            for (int i = 0; ; i++) {
                MenuItem item = (MenuItem) list.getItemAtPosition(i);
                if (item.getItemId() == id || (item.hasSubMenu() && item.getSubMenu().findItem(id) != null)) {
                    tap(list, i);
                    if (item.getItemId() == id) return;
                    break;
                }
            }
        }
    }

    private static boolean toast(Activity activity, int text) {
        // Compares the latest toast's text with the string resource, waiting through
        // TestSupport.waitFor.
        return TestSupport.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void installsApkBackupThroughSessionAndForwardsConfirmation() throws Exception {
        PackageInfo info = TestSupport.install("com.x.app", "App", 42);
        assertNotNull(BackupUtils.backupAPK(context, pm, new Gson(), info, out("apk", "App-com.x.app-42-1.0.apk")));
        // Uninstalled so the backup installs as a fresh package.
        shadowOf(pm).deletePackage("com.x.app");
        // Lets the app request package installs, so it takes the session path.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        HomeActivity home = TestSupport.startHome();
        tap(backups(home, 0), 0);
        pick(R.id.installer_package_context_menu_0);
        assertTrue(toast(home, R.string.installation_succeeded_str));
        // The session records the package name of the installed APK.
        assertEquals("com.x.app", pm.getPackageInstaller().getAllSessions().get(0).getAppPackageName());

        // The installer answers the committed session's status receiver: the confirm screen opens.
        Intent status = null;
        // Keeps the last broadcast sent to HomeActivity.InstallCallbackReceiver, which is the
        // committed session's status intent.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(HomeActivity.InstallCallbackReceiver.class.getName())) status = sent;
        ComponentName confirm = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirm");
        // Registered so the confirm intent resolves when it is started.
        shadowOf(pm).addActivityIfNotPresent(confirm);
        // Replays that intent with STATUS_PENDING_USER_ACTION and the confirm screen as
        // EXTRA_INTENT.
        context.sendBroadcast(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent().setComponent(confirm)));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must start the wrapped intent.
        assertEquals(confirm, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    private void restoreFullPackFollowingSwitches(boolean fromExplorer) throws Exception {
        // Backs up data, obb and media into one full pack and changes all three, then restores
        // through the chosen screen; only data and obb must return.
        PackageInfo info = TestSupport.install("com.x.data", "App", 42);
        File data = write(new File(info.applicationInfo.dataDir, "files/a.txt"), "one");
        File obb = write(new File(sd, "Android/obb/com.x.data/o.obb"), "obb");
        File media = write(new File(sd, "Android/media/com.x.data/m.txt"), "media");
        // The returned file is not needed; the screens find the pack on storage.
        pack(info, true);
        for (File file : new File[]{data, obb, media}) write(file, "changed");
        // Paid because the explorer is a paid screen.
        paid();
        HomeActivity home = TestSupport.startHome();
        // Full-data mode keeps obb on and turns media off; ext-data mode the other way round.
        for (String mode : new String[]{"full-data", "ext-data"})
            Robolectric.buildActivity(DataRestoreSettingsActivity.class, new Intent().putExtra("mode", mode)).setup().get()
                    .findViewById(mode.equals("full-data") ? R.id.restore_media : R.id.restore_obb).performClick();
        Activity screen = home;
        if (fromExplorer) {
            // Tab 2 is expected to list exactly one pack.
            screen = explorer(home, "com.x.data", 2, 1);
            tap(screen.findViewById(R.id.backup_list), 0);
        } else tap(backups(home, 2), 0);
        // Picks the menu item with this id from the pack's menu.
        pick(R.id.data_package_context_menu_0_1);
        assertTrue(toast(screen, R.string.restore_complete_str));
        assertEquals("one", read(data));
        assertEquals("obb", read(obb));
        // Media stays changed, so restore follows the saved switches rather than the pack's
        // contents.
        assertEquals("changed", read(media));
    }

    /** Home: tap the app, then its backups button (a paid screen); shows the explorer's tab once it lists that many packs. */
    private static ApplicationBackupExplorerActivity explorer(HomeActivity home, String pkg, int tab, int packs) {
        ListView apps = home.findViewById(R.id.list);
        // The scan below has no bound, so pkg must be in the list.
        int pos = 0;
        while (!((InstalledPackageInfo) apps.getItemAtPosition(pos)).getPackageName().equals(pkg)) pos++;
        tap(apps, pos);
        ShadowDialog.getLatestDialog().findViewById(R.id.show_available_backups_button).performClick();
        // The explorer is built from the intent the dialog started for result, because Robolectric
        // only records the start.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        ApplicationBackupExplorerActivity explorer = Robolectric.buildActivity(ApplicationBackupExplorerActivity.class, intent).setup().get();
        ((TabLayout) explorer.findViewById(R.id.backup_type_tab)).getTabAt(tab).select();
        ListView list = explorer.findViewById(R.id.backup_list);
        // Fails unless the tab reaches exactly packs rows.
        assertTrue(TestSupport.waitFor(() -> list.getCount() == packs));
        return explorer;
    }

    private static List<Integer> versions(ListView list) {
        List<Integer> versions = new ArrayList<>();
        // Reads each row's version code, top to bottom.
        for (int i = 0; i < list.getCount(); i++) versions.add(((DataPackContainer) list.getItemAtPosition(i)).getVersionCode());
        return versions;
    }

    @Test
    public void explorerSortsDataPacksByVersion() throws Exception {
        PackageInfo info = TestSupport.install("com.x.ver", "App", 42);
        pack(info, false);
        // Changing versionCode on the same PackageInfo gives a second pack for the same app under
        // a different file name (-43-ext.zip).
        info.versionCode = 43;
        pack(info, false);
        paid();
        ApplicationBackupExplorerActivity explorer = explorer(TestSupport.startHome(), "com.x.ver", 1, 2);
        ListView list = explorer.findViewById(R.id.backup_list);
        // The default order lists the newest version first.
        assertEquals(List.of(43, 42), versions(list));
        explorer.findViewById(R.id.sort_options).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) sort.findViewById(R.id.order_asc)).setChecked(true);
        // Pressing the positive button applies ascending order.
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> list.getCount() == 2 && versions(list).equals(List.of(42, 43))));
    }

    @Test
    public void explorerRestoresPackIntoInstalledAppFollowingFullDataSwitches() throws Exception {
        restoreFullPackFollowingSwitches(true);
    }

    @Test
    public void homeRestoresPackFollowingFullDataSwitches() throws Exception {
        restoreFullPackFollowingSwitches(false);
    }

    @Test
    public void deleteRemovesFileRowAndDatabaseEntry() throws Exception {
        File file = pack(TestSupport.install("com.x.del", "App", 42), false);
        HomeActivity home = TestSupport.startHome();
        ListView list = backups(home, 1);
        // The ext pack has a database entry once the tab has listed it.
        assertNotNull(RunTimeDataStorage.ext_data_backup_database.getLatestStampEntry("com.x.del"));
        tap(list, 0);
        // Picks the menu item with this id from the pack's menu, then the dialog below confirms
        // it.
        pick(R.id.data_package_context_menu_3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the deletion work runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(0, list.getCount());
        // The pack's database entry is removed as well.
        assertNull(RunTimeDataStorage.ext_data_backup_database.getLatestStampEntry("com.x.del"));
    }
}
