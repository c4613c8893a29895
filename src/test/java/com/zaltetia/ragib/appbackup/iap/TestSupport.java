package com.zaltetia.ragib.appbackup.iap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.zaltetia.ragib.appbackup.iap.activities.HomeActivity;
import com.zaltetia.ragib.appbackup.iap.activities.LauncherActivity;
import com.zaltetia.ragib.appbackup.iap.adapters.InstalledApplicationAdapter;
import com.zaltetia.ragib.appbackup.iap.runtime.RunTimeDataStorage;
import com.zaltetia.ragib.appbackup.iap.shell.Shell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Does the host's part for the tests: starts the app as Android does and waits for its work. */
public final class TestSupport {
    /** Runs the main looper, letting the app's background threads work, until the condition holds (20 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return condition.getAsBoolean();
    }

    /**
     * Gives the device an external storage volume, as Robolectric has none, and the device's shape of the files
     * folder (/data/user/<id>/<package>/files, from which the app reads the user id); returns the volume's root.
     */
    public static File storage() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getDataDir(), "sdcard");
        if (!root.exists()) {
            ReflectionHelpers.setField(app.getBaseContext(), "mFilesDir", new File(app.getDataDir(), "user/0/" + app.getPackageName() + "/files"));
            ShadowEnvironment.setExternalStorageDirectory(root.toPath());
            ShadowEnvironment.setExternalStoragePublicDirectory(new File(root, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files").toPath());
            ShadowEnvironment.addExternalDir(root.getPath());
            root.mkdirs();
        }
        return root;
    }

    /** Grants storage access, starts LauncherActivity and returns the Intent it starts (Home or Lock). */
    public static Intent launch() {
        storage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launcher).peekNextStartedActivity()) != null);
        // Robolectric lists each start twice, once more with its request code; both go, so a test's wait sees only later starts.
        shadowOf(launcher).clearNextStartedActivities();
        return next[0];
    }

    /** Opens Home's backups tab and returns its list once the backup reload that the tab starts has set it. */
    public static ListView backupsTab(Activity home) {
        ((TabLayout) home.findViewById(R.id.app_location)).getTabAt(3).select();
        ListView list = home.findViewById(R.id.list);
        waitFor(() -> list.isShown() && !(list.getAdapter() instanceof InstalledApplicationAdapter));
        return list;
    }

    /** Starts the app past its first-run guide and returns Home once its list shows. */
    public static HomeActivity startHome() {
        Intent intent = launch();
        RunTimeDataStorage.preferenceHandler.putInt("guide_activity_preview_data", 335);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ListView list = home.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        return home;
    }

    /**
     * Installs a package as the system holds one: version name "1.0", an APK under the cache (a zip whose manifest
     * entry names the package, one more per split) and data folders in the device's shape (user/0/<package>,
     * user_de/0/<package> beside the app's own). Returns the PackageInfo installed; a test that needs more changes it
     * and installs it again.
     */
    public static PackageInfo install(String pkg, String label, int versionCode, String... splits) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File apks = new File(app.getCacheDir(), "packages/" + pkg + "/" + versionCode), base = app.getDataDir().getParentFile();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk(new File(apks, "base.apk"), pkg);
        info.applicationInfo.dataDir = new File(base, "user/0/" + pkg).getPath();
        info.applicationInfo.deviceProtectedDataDir = new File(base, "user_de/0/" + pkg).getPath();
        new File(info.applicationInfo.dataDir).mkdirs();
        new File(info.applicationInfo.deviceProtectedDataDir).mkdirs();
        if (splits.length > 0) {
            info.splitNames = splits;
            info.applicationInfo.splitSourceDirs = info.applicationInfo.splitPublicSourceDirs = new String[splits.length];
            for (int i = 0; i < splits.length; i++)
                info.applicationInfo.splitSourceDirs[i] = apk(new File(apks, "split_" + splits[i] + ".apk"), pkg + ":" + splits[i]);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    private static String apk(File file, String manifest) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest.getBytes());
        }
        return file.getPath();
    }

    /** Rewrites a backup zip with its first entry whose name starts with |prefix| cut to "{", which no parser reads. */
    public static void corruptEntry(File zip, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean cut = false;
        try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                if (!cut && (cut = entry.getName().startsWith(prefix))) out.write('{');
                else in.getInputStream(entry).transferTo(out);
            }
        }
        Files.write(zip.toPath(), bytes.toByteArray());
    }

    /**
     * Runs the job with a script named |program| first on the PATH of the app's shell, for a device program this
     * machine lacks: the script succeeds and records its arguments. Returns the argument lines it got.
     */
    public static List<String> recording(String program, Runnable job) throws IOException {
        File bin = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bin"), log = new File(bin, program + ".log");
        bin.mkdirs();
        File script = new File(bin, program);
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$*\" >> '" + log + "'\n").getBytes());
        script.setExecutable(true);
        String path = Shell.SH.run("echo \"$PATH\"").getStdout();
        Shell.SH.run("export PATH='" + bin + "':\"$PATH\"", "hash -r");
        try {
            job.run();
        } finally {
            Shell.SH.run("export PATH='" + path + "'", "hash -r");
        }
        return log.exists() ? Files.readAllLines(log.toPath()) : List.of();
    }
}
