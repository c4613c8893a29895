/*
 * Carries what an install session needs to show and place one app: name, package, icon, total size
 * and a location mode. getInstallLocation maps the stored numeric mode onto PackageInfo
 * install-location constants.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

public class InstallSessionProperties {
    private final String appName, packageName;
    private final long totalSize;
    private final Bitmap appIcon;
    private final int installLocationMode;

    public InstallSessionProperties(String appName, String packageName, Bitmap appIcon, int installLocationMode, long totalSize) {
        this.appName = appName;
        this.packageName = packageName;
        this.appIcon = appIcon;
        this.totalSize = totalSize;
        this.installLocationMode = installLocationMode;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Bitmap getAppIcon() {
        return appIcon;
    }

    /**
     * Mode 1 maps to INSTALL_LOCATION_INTERNAL_ONLY and 2 to INSTALL_LOCATION_PREFER_EXTERNAL; any
     * other value, such as 0 or 3, falls through to INSTALL_LOCATION_AUTO.
     */
    public int getInstallLocation()
    {
        switch(this.installLocationMode)
        {
            case 1:
                return PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
            case 2:
                return PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL;
        }
        return PackageInfo.INSTALL_LOCATION_AUTO;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getInstallMode() {
        return 1;
    }
}
