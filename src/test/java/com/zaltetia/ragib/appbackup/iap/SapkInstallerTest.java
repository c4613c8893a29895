/*
 * Tests SAPKInstallerActivity under Robolectric. A split backup is made with
 * BackupUtils.backupSplitAPK from two copies of an embedded APK and served through a content URI;
 * the activity must then show the app's details and write each APK into a PackageInstaller
 * session. The Recorder shadow, registered through @Config, adds the name of every session write
 * to a static list that the install test compares. The other tests check intent resolution for
 * backup file names and the error dialog for a missing URI or a plain APK.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.activities.SAPKInstallerActivity;
import com.zaltetia.ragib.appbackup.iap.adapters.InfoAdapter;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._static.BackupUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.FileNameUtils;
import com.zaltetia.ragib.appbackup.iap.utils._static.OsBuildInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SapkInstallerTest.Recorder.class)
public class SapkInstallerTest {
    // aapt-built APK: package com.example.tool, version 3 "3.0", sdk 21-33, label Tool.
    private static final String APK = "UEsDBBQAAgAIAAAAIQDPtqQi4QEAAKQEAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJWSu24TQRSG//HasZWrgUTKjQJEhcSaAEKEErooipCIKKgwuZAVsbNabyJKHoGCR6BGPAYFFTVFnoEXgO+MZ5NhQySY9e8585/bv2cnUUefmpLTqr41pAWdrzyyl8ED8BJ8AJ/Bd3AKfoINJ22BV+Aj+Ap+AFFzEiyDm+AheAamdKI9FRop05GGesr/LsxFz5b6GnjPFe3ADNCV6RDmORlv9eKPaGnpH6KqbsOz2jPsGee/1+yqJLLQG/jykpgW3fp6DXvIqY09JK7Am7FLt3VAbomux+rxjNB5QPSAyJHSWnwa3qIHn9Oth2ePuN6FuvLdcvgd4vpeo7QIY3pK7RNZUOmJjv1Edi+Zxf/knH+Tjtc/hN/3+ko/rbH2FOadj8z9l0jxHvHYfBLd53wXa0Jr7GmAXZh7WveVj6lnNe8Am7jdDZuGVcvoYUqr6Te1fVb7vevoFvtKw7lVULScG4Fp7Bw42a/L+9q9l36x2r4j3eG/RLytGex5nnaYdifs5sPuJoGznLmxncxV9aK464FL/IzGcd3gn2SfDdxs4Kb8nfeczzVuupZrejejPrauBr2NSG8z0rEQuFbE3TBdYSb1WtbjUdBd8ddCDxf1mPDcWNt8VK+eV/HN2oxdja++yW9QSwECFwMUAAIACAAAACEAz7akIuEBAACkBAAAEwAAAAAAAAAAACAAtoEAAAAAQW5kcm9pZE1hbmlmZXN0LnhtbFBLBQYAAAAAAQABAEEAAAASAgAAAAA=";
    /**
     * Static because Robolectric creates the shadow instances itself; only the install test reads
     * it.
     */
    private static final List<String> written = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the names the installer writes into a session. */
    @Implements(PackageInstaller.Session.class)
    public static class Recorder extends ShadowPackageInstaller.ShadowSession {
        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            written.add(name);
            // Still delegates to the stock session shadow, so the session receives its data.
            return super.openWrite(name, offset, length);
        }
    }

    /**
     * Each call writes the same decoded APK bytes to the cache dir under the given name, so one
     * APK serves as both base and split.
     */
    private File apk(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), Base64.getDecoder().decode(APK));
        return file;
    }

    @Before
    public void setUp() {
        TestSupport.storage();
    }

    private SAPKInstallerActivity open(Uri uri) {
        return Robolectric.buildActivity(SAPKInstallerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    @Test
    public void installsSplitBackupOpenedFromAnotherApp() throws Exception {
        // A hand-built PackageInfo: the base and a single split named "config.en" point at two
        // copies of the embedded APK.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tool";
        info.versionName = "3.0";
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = "Tool";
        info.applicationInfo.publicSourceDir = apk("Tool.apk").getPath();
        info.splitNames = new String[]{"config.en"};
        info.applicationInfo.splitPublicSourceDirs = new String[]{apk("split_config.en.apk").getPath()};
        File sapk = new File(app.getCacheDir(), "Tool.sapk");
        // The split backup must be written to Tool.sapk and the call must return a non-null
        // result.
        assertNotNull(BackupUtils.backupSplitAPK(app, app.getPackageManager(), info, new Gson(), new AndroidFile(app, sapk, "rw"), 2));
        Uri uri = Uri.parse("content://com.example.files/Tool.sapk");
        // The URI belongs to another app's authority; the resolver shadow serves it from
        // Tool.sapk, opening a new stream on each request.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return Files.newInputStream(sapk.toPath()); } catch (IOException e) { throw new RuntimeException(e); }
        });

        SAPKInstallerActivity activity = open(uri);
        TextView pkg = activity.findViewById(R.id.installable_app_package);
        // The details fill in asynchronously, so the package name is awaited before the other
        // fields are read.
        assertTrue(TestSupport.waitFor(() -> "com.example.tool".contentEquals(pkg.getText())));
        assertEquals("Tool", ((TextView) activity.findViewById(R.id.installable_app_title)).getText().toString());
        InfoAdapter rows = (InfoAdapter) ((ListView) activity.findViewById(R.id.installer_info_list)).getAdapter();
        // The third info row must match getCompOSName for SDK 21 to 33, the range given for the
        // embedded APK.
        assertEquals(OsBuildInfoUtils.getCompOSName(app, 21, 33, false), rows.getItem(2).second);
        activity.findViewById(R.id.proceed_to_installation).performClick();
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        // The session must receive base.apk first and then split_config.en.apk, and nothing else.
        assertEquals(Arrays.asList("base.apk", "split_config.en.apk"), written);
        assertEquals(app.getString(R.string.installation_succeeded_str), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splitBackupOpenedFromFileManagerResolvesToInstaller() {
        // One file name from FileNameUtils is tried both as a file path and as an encoded content
        // URI; the assertion message is the URI, and a null activity name means nothing resolved.
        String name = FileNameUtils.getInstallerBackupFileName("Verify Notes", "org.verify.notes", "12.0", 12, true, 2, 0);
        for (Uri uri : new Uri[]{Uri.fromFile(new File("/storage/emulated/0/AppBackup/apk", name)), Uri.parse("content://com.example.files/" + Uri.encode(name))}) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, uri), 0);
            assertEquals(uri.toString(), SAPKInstallerActivity.class.getName(), resolved == null ? null : resolved.activityInfo.name);
        }
    }

    @Test
    public void showsErrorWithoutUriOrForPlainApk() throws Exception {
        // With no URI the error dialog must already be showing once setup returns.
        open(null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.invalid_installer_file_str), message.getText().toString());
        // Resetting ensures the wait below can only see a dialog raised by the plain APK.
        ShadowDialog.reset();
        open(Uri.fromFile(apk("Tool.apk")));
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.invalid_installer_file_str), message.getText().toString());
    }
}
