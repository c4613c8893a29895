/*
 * Handles package-added broadcasts. It first drops repeated events for the same package and
 * version, then reads the auto-backup preferences. When auto-backup is enabled, it starts
 * InstallerBackupService for the new package and shows a toast, either for every new package (mode
 * 0) or only for packages in a stored list (mode 1). The duplicate check relies on a static string
 * shared by all instances in the process. Any exception while looking up the package or starting
 * the backup shows a failure toast.
 */
package com.zaltetia.ragib.appbackup.iap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.zaltetia.ragib.appbackup.iap.R;
import com.zaltetia.ragib.appbackup.iap.models.InstalledPackageInfo;
import com.zaltetia.ragib.appbackup.iap.preferences.PreferenceHandler;
import com.zaltetia.ragib.appbackup.iap.services.InstallerBackupService;

import java.util.Objects;
import java.util.Set;

public class PackageInstallEventReceiver extends BroadcastReceiver {

    /**
     * Holds the package name concatenated with the versionCode of the last accepted event; it is
     * static so it persists across the receiver instances created for separate broadcasts.
     */
    public static String savedPackageVersionStr = null;

    public PackageInstallEventReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An intent without an action throws NullPointerException here; actions other than
        // ACTION_PACKAGE_ADDED match no case and do nothing.
        switch (Objects.requireNonNull(intent.getAction()))
        {
            case Intent.ACTION_PACKAGE_ADDED:
                if(isPackageRequestRepeated(context, intent))
                    return;

                PackageManager packageManager = context.getPackageManager();
                // Opened read-only because this receiver only reads settings, so no editor is
                // created.
                PreferenceHandler preferenceHandler = new PreferenceHandler(context, "app_preferences", Context.MODE_PRIVATE, false);
                try {

                    InstalledPackageInfo installedPackageInfo = null;
                    String pkgName;

                    Uri uri = intent.getData();
                    pkgName = (uri != null) ? uri.getSchemeSpecificPart() : null;

                    if (pkgName != null) {
                        PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
                        if (packageInfo != null) {
                            installedPackageInfo = new InstalledPackageInfo(context, packageManager, packageInfo);
                            // The flag defaults to false, so nothing is backed up until it has
                            // been stored as true.
                            if (preferenceHandler.getBoolean("apk_auto_backup_flag", false, false))
                            {
                                // 0: back up every new package, 1: only packages in the APK auto-backup list
                                switch (preferenceHandler.getInt("apk_auto_backup_mode_id", 0, false))
                                {
                                    case 0:
                                        startSingleBackupService(context, installedPackageInfo.getAppName(), installedPackageInfo.getPackageName());
                                        break;
                                    case 1:
                                        // In mode 1, a missing list means no package is backed up.
                                        Set<String> apkPkgNameSet = preferenceHandler.getStringSet("auto_backup_apk_pkg_list", null, false);
                                        if (apkPkgNameSet != null)
                                        {
                                            if (apkPkgNameSet.contains(installedPackageInfo.getPackageName()))
                                                startSingleBackupService(context, installedPackageInfo.getAppName(), installedPackageInfo.getPackageName());
                                        }
                                        break;
                                }
                            }
                        }
                    }

                } catch (Exception e)
                {
                    e.printStackTrace();
                    // This also covers NameNotFoundException when the package can no longer be
                    // found after the duplicate check.
                    Toast.makeText(context, context.getString(R.string.Backup_Failed), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Example: package "com.a" with versionCode 5 gives "com.a5", and a second event for the same
     * package and version returns true. It also returns true when the package name or its info
     * cannot be obtained, so onReceive skips those events too.
     */
    private boolean isPackageRequestRepeated(Context context, Intent intent)
    {
        String pkgName = null;
        try {
            Uri uri = intent.getData();
            pkgName = (uri != null) ? uri.getSchemeSpecificPart() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        PackageInfo packageInfo = null;
        if (pkgName != null)
        {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (packageInfo != null) {
                String currentPkgDetails = pkgName+packageInfo.versionCode;
                if (currentPkgDetails.equals(savedPackageVersionStr))
                    return true;
                else {
                    // The key is saved before any backup starts, so a failed backup of this
                    // version is not retried by another broadcast for the same version.
                    savedPackageVersionStr = currentPkgDetails;
                    return false;
                }
            }

        }
        return true;
    }

    private void startSingleBackupService(Context context, String appName, String pkgName)
    {
        // The service receives the names through the "app_name" and "pkg_name" extras.
        context.startService(new Intent(context, InstallerBackupService.class).putExtra("app_name", appName).putExtra("pkg_name", pkgName));
        Toast.makeText(context, String.format("%s %s", context.getString(R.string.backing_up), appName), Toast.LENGTH_SHORT).show();
    }
}
