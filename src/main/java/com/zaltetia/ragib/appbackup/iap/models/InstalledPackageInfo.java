/*
 * Reads one PackageInfo into ready-to-use values: SDK range, label, icon, version, last update
 * time and total size of the APK files. Everything is computed once in the constructor, and the
 * getters return the stored values. Label and icon loading failures are caught, so construction
 * continues with a default label or a null icon.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.zaltetia.ragib.appbackup.iap.R;

import java.io.File;

public class InstalledPackageInfo {
    private int minSDK, targetSDK;
    private long lastUpdateTime;
    private int versionCode;
    private long totalSrcSize;
    private final PackageInfo packageInfo;
    private String appName, packageName, versionName;
    private Drawable appIcon;
    private final boolean isSplitPkg;
    private final String sourcePath;

    public InstalledPackageInfo(Context context, PackageManager pm, PackageInfo packageInfo) {
        this.packageInfo = packageInfo;

        /*
         * Meaningless value found,
         * min api version > target api version
         * Thus I swapped them for now.
         */
        minSDK = Build.VERSION.SDK_INT;
        // minSdkVersion is readable only from API 24 (N); on older devices minSDK stays at the
        // device's own level. Example: on API 23 with target 21, min 23 exceeds 21, so the swap
        // gives min 21 and target 23.
        targetSDK = packageInfo.applicationInfo.targetSdkVersion;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            minSDK = packageInfo.applicationInfo.minSdkVersion;
        if(minSDK > targetSDK) {
            int tmp = minSDK;
            minSDK = targetSDK;
            targetSDK = tmp;
        }

        // The default label is set first so that a failing loadLabel leaves it in place.
        this.appName = context.getString(R.string.NOT_AVAILABLE_STR);
        try {
            this.appName = packageInfo.applicationInfo.loadLabel(pm).toString();
        } catch(Exception e) { e.printStackTrace(); }

        // The icon stays null if loadIcon throws, so getAppIcon can return null.
        appIcon = null;
        try {
            appIcon = this.packageInfo.applicationInfo.loadIcon(pm);
        } catch(Exception e) { e.printStackTrace(); }

        lastUpdateTime = this.packageInfo.lastUpdateTime;
        versionCode= this.packageInfo.versionCode;

        // calculate total source size
        totalSrcSize = 0;
        sourcePath = this.packageInfo.applicationInfo.publicSourceDir;
        totalSrcSize += (new File(sourcePath)).length();
        // Split sizes are added only when both splitNames and splitPublicSourceDirs are non-null.
        if(packageInfo.splitNames != null && packageInfo.applicationInfo.splitPublicSourceDirs != null) {
            for (int i = 0; i < packageInfo.applicationInfo.splitPublicSourceDirs.length; ++i) {
                totalSrcSize += (new File(packageInfo.applicationInfo.splitPublicSourceDirs[i])).length();
            }
        }
        versionName = this.packageInfo.versionName;
        packageName = this.packageInfo.packageName;
        // The split flag depends on splitNames alone, independent of the size check above.
        isSplitPkg = this.packageInfo.splitNames != null;
    }

    public boolean isSplitPkg() {
        return isSplitPkg;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getMinSDK()
    {
        return minSDK;
    }

    public int getTargetSDK()
    {
        return targetSDK;
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public long getTotalSrcSize() {
        return totalSrcSize;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        // A null version name falls back to the absolute version code as text, matching
        // DataPackContainer.getVersionName.
        return versionName == null ? Integer.toString(Math.abs(versionCode)) : versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSourcePath()
    {
        return sourcePath;
    }

    public PackageInfo getPackageInfo()
    {
        return packageInfo;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }
}
