/*
 * Checks two low-level readers under Robolectric. ShellUtils.getFileInfo must report the type and
 * mode of entries that a real shell creates in the app's files directory. SourceContainer must
 * recognise a split-package archive whose metadata JSON uses single-letter keys, and must read its
 * package fields from them.
 */
package com.zaltetia.ragib.appbackup.iap;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.enums.InstallerType;
import com.zaltetia.ragib.appbackup.iap.enums.LinuxFileType;
import com.zaltetia.ragib.appbackup.iap.models.SourceContainer;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._static.ShellUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File types read from stat, and the obfuscated split metadata. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileTypesReadFromStat() {
        String base = context.getFilesDir().getPath();
        // One shell call creates a directory, a regular file with mode 640, a symlink to that file
        // and a named pipe, giving four distinct entry types to check.
        Shell.SH.run("cd " + base, "mkdir -p d", "echo x > f", "chmod 640 f", "ln -sf f l", "mkfifo p");
        assertEquals(LinuxFileType.TYPE_DIR, ShellUtils.getFileInfo(base, "d", false).getFileType());
        assertEquals(LinuxFileType.TYPE_FILE, ShellUtils.getFileInfo(base, "f", false).getFileType());
        // The mode comes back as the integer 640, the octal digits read as decimal, rather than
        // their numeric value 416.
        assertEquals(640, ShellUtils.getFileInfo(base, "f", false).getModeInt());
        assertEquals(LinuxFileType.TYPE_SYMLINK, ShellUtils.getFileInfo(base, "l", false).getFileType());
        assertEquals(LinuxFileType.TYPE_PIPE, ShellUtils.getFileInfo(base, "p", false).getFileType());
    }

    @Test
    public void splitPackageWithSingleLetterMetadataIsRead() throws Exception {
        // The .sapk name and a cache location give the reader an archive it detects as a split
        // package.
        File sapk = new File(context.getCacheDir(), "old.sapk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sapk))) {
            // An empty entry under this name sits beside metadata.json; with both present the
            // archive is typed TYPE_SAPK.
            zip.putNextEntry(new ZipEntry("metadata/appbackup_split_apk_package_file_validation_key_1503050"));
            zip.putNextEntry(new ZipEntry("metadata/metadata.json"));
            // The assertions below expect the value under b as the package name, d as the version
            // code and f as the target SDK.
            zip.write("{\"a\":\"Notes\",\"b\":\"com.example.notes\",\"c\":\"2.1\",\"d\":21,\"e\":23,\"f\":33,\"g\":3}".getBytes(StandardCharsets.UTF_8));
        }
        SourceContainer container = new SourceContainer(context, context.getPackageManager(), new Gson(), new AndroidFile(context, sapk, "r"));
        assertEquals(InstallerType.TYPE_SAPK, container.getSrcType());
        assertEquals("com.example.notes", container.getPackageName());
        assertEquals(21, container.getVersionCode());
        assertEquals(33, container.getTargetSDK());
    }
}
