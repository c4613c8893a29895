/*
 * Tests BackupUtils end to end under Robolectric, with packages installed through TestSupport and
 * all output written into a temporary folder per test. The first test round-trips a single APK and
 * a .sapk and compares the extracted files byte for byte with the installed ones. The second backs
 * up internal and primary external data, changes it, restores it and checks that old content
 * returns, new files vanish and the skipped cache survives. The third checks that a wrong key
 * leaves files unchanged and the right key restores them.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.models.DataPackContainer;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupUtilsTest {
    /**
     * JUnit deletes the folder after each test, so packs never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        // Robolectric's getExternalFilesDirs(null) lacks the "/files" the app strips to find the
        // volume root; this puts the root at tmp/sd.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(tmp.getRoot(), "sd/Android/data/" + context.getPackageName() + "/files").toPath());
    }

    private AndroidFile out(String name) throws Exception {
        return new AndroidFile(context, new File(tmp.getRoot(), name), "rw");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void write(File file, String text) throws Exception {
        // Creates the parent folders first, so deep paths such as files/a.txt can be written into
        // a fresh data folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void apkAndSplitPackageReadBack() throws Exception {
        PackageInfo single = TestSupport.install("com.x.single", "App", 42);
        SourceContainer apk = BackupUtils.backupAPK(context, pm, gson, single, out("App-com.x.single-42-1.0.apk"));
        assertEquals("com.x.single", apk.getPackageName());
        // The backup must be an exact copy of the file at publicSourceDir.
        assertEquals(read(new File(single.applicationInfo.publicSourceDir)), read(new File(apk.getSrc().getPath())));

        PackageInfo split = TestSupport.install("com.x.split", "App", 42, "config.en");
        // Compression mode 2 selects the best compression level.
        SourceContainer sapk = BackupUtils.backupSplitAPK(context, pm, split, gson, out("split.sapk"), 2);
        assertEquals(InstallerType.TYPE_SAPK, sapk.getSrcType());
        assertEquals("com.x.split", sapk.getPackageName());
        assertEquals(42, sapk.getVersionCode());
        assertEquals("App", sapk.getAppName());
        File folder = new File(tmp.getRoot(), "extracted");
        assertTrue(sapk.extractSource(context, folder));
        // The base APK is extracted as base.apk, and the single split keeps its own file name.
        assertEquals(read(new File(split.applicationInfo.sourceDir)), read(new File(folder, "base.apk")));
        assertEquals(read(new File(split.applicationInfo.splitSourceDirs[0])), read(new File(folder, "split_config.en.apk")));
    }

    @Test
    public void dataPackRestoresData() throws Exception {
        PackageInfo info = TestSupport.install("com.x.data", "App", 42);
        File data = new File(info.applicationInfo.dataDir);
        write(new File(data, "files/a.txt"), "one");
        write(new File(data, "shared_prefs/p.xml"), "<map/>");
        write(new File(data, "cache/c.tmp"), "cache");
        File ext = new File(tmp.getRoot(), "sd/Android/data/com.x.data/files/e.txt");
        write(ext, "ext");
        // After the null key: compression 0, installer on, data on, internal cache off, external
        // data on, external cache off, obb on, media on, primary volume on, secondary off, asRoot
        // on.
        DataPackContainer pack = BackupUtils.backupBundle(context, pm, info, gson, tmp.newFolder(), out("data.zip"), DataPackType.TYPE_FULL_DATA,
                null, 0, true, true, false, true, false, true, true, true, false, true);
        assertEquals(DataPackType.TYPE_FULL_DATA, pack.getDataPackType());
        assertEquals("com.x.data", pack.getPackageName());
        // True because the installer flag was on.
        assertTrue(pack.containsInstaller());

        write(new File(data, "files/a.txt"), "two");
        write(new File(data, "files/new.txt"), "new");
        new File(data, "shared_prefs/p.xml").delete();
        write(ext, "changed");
        // After the null preference handler and null decryptor: data, external data, obb and media
        // on; both caches and SSAID off; permissions on; no suspend; asRoot on.
        assertTrue(BackupUtils.restoreBundle(context, info, pack, tmp.newFolder(), null, null,
                true, false, true, false, true, true, false, true, false, true));
        assertEquals("one", read(new File(data, "files/a.txt")));
        assertEquals("<map/>", read(new File(data, "shared_prefs/p.xml")));
        // Gone, because restoreComponent deletes every non-skipped child before extracting.
        assertFalse(new File(data, "files/new.txt").exists());
        // Kept, because cache is on the data/int skip list and no cache/int entry was written.
        assertEquals("cache", read(new File(data, "cache/c.tmp")));
        assertEquals("ext", read(ext));
    }

    @Test
    public void encryptedPackNeedsRightKey() throws Exception {
        PackageInfo info = TestSupport.install("com.x.secret", "App", 42);
        File file = new File(info.applicationInfo.dataDir, "files/a.txt");
        write(file, "one");
        // Key "1234", compression 1, no installer, and only internal data selected.
        DataPackContainer pack = BackupUtils.backupBundle(context, pm, info, gson, tmp.newFolder(), out("secret.zip"), DataPackType.TYPE_FULL_DATA,
                "1234", 1, false, true, false, false, false, false, false, true, false, true);
        assertTrue(pack.isEncrypted());
        write(file, "two");
        // The wrong key fails restoreBundle's IV check, which returns false before the app is
        // stopped or any file is touched.
        assertFalse(BackupUtils.restoreBundle(context, info, pack, tmp.newFolder(), null, new EncryptionManager.Decryptor("4321", pack.getIV()),
                true, false, false, false, false, false, false, false, false, true));
        // The file still holds the change made after the backup.
        assertEquals("two", read(file));
        assertTrue(BackupUtils.restoreBundle(context, info, pack, tmp.newFolder(), null, new EncryptionManager.Decryptor("1234", pack.getIV()),
                true, false, false, false, false, false, false, false, false, true));
        // The right key restores the backed-up content.
        assertEquals("one", read(file));
    }
}
