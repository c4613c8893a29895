/*
 * Reads split-container metadata that is stored as one zip entry per value, for containers without
 * metadata.json. The constructor fills every field in one pass, and SplitPackageInfo copies the
 * results through the getters.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.graphics.drawable.Drawable;
import android.os.Build;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class SplitPackageInfoCompat {

    private final String appName;
    private final String packageName;
    private final String versionName;
    private int versionCode;
    private int minSDK;
    private int targetSDK;
    private int containerVersion;
    private Drawable app_icon;

    SplitPackageInfoCompat(AndroidZip zip) throws Exception {
        try {
            // Name, package and version name are mandatory: if getEntryData yields null, new
            // String throws and the outer catch reports the generic error.
            appName = new String(zip.getEntryData("metadata/appName"));
            packageName = new String(zip.getEntryData("metadata/packageName"));
            versionName = new String(zip.getEntryData("metadata/versionName"));
            // Each numeric value starts at a default and keeps it when its entry is absent or is
            // not a plain integer. Min and target SDK default to the running device's level. For
            // example, an entry holding 21 followed by a newline fails parseInt and keeps the
            // default.
            minSDK = Build.VERSION.SDK_INT;
            try {
                minSDK = Integer.parseInt(getStringValue(zip, "metadata/minSDK"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            targetSDK = Build.VERSION.SDK_INT;
            try {
                targetSDK = Integer.parseInt(getStringValue(zip, "metadata/targetSDK"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            versionCode = 0;
            try {
                versionCode = Integer.parseInt(getStringValue(zip, "metadata/versionCode"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Left at 0 when unreadable, which makes SplitPackageInfo.isValid fail, so
            // SourceContainer rejects the container.
            containerVersion = 0;
            try {
                containerVersion = Integer.parseInt(getStringValue(zip, "metadata/containerVersion"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            app_icon = null;
            try {
                // A missing icon entry makes the stream constructor throw, and the catch leaves
                // app_icon null.
                InputStream bakIn = new ByteArrayInputStream(getRawValue(zip, "metadata/icon"));
                app_icon = Drawable.createFromStream(bakIn, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error while creating SplitPackageInfo instance.");
        }
    }


    public int getVersionCode() {
        return versionCode;
    }

    public int getMinSDK() {
        return minSDK;
    }

    public int getTargetSDK() {
        return targetSDK;
    }

    public int getContainerVersion() {
        return containerVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getAppIcon() {
        return app_icon;
    }

    private boolean testEquity(AndroidZip zip, String fileName, String checkForEquity) {
        byte[] fileData = zip.getEntryData(fileName);
        if (fileData != null) {
            return !(checkForEquity == null || !checkForEquity.equals(new String(fileData)));
        } else {
            return checkForEquity == null;
        }
    }

    /**
     * Decodes with the platform default charset and returns null for a missing entry, so the
     * caller's parseInt throws into its own catch.
     */
    private String getStringValue(AndroidZip zip, String fileName) {
        byte[] fileData = zip.getEntryData(fileName);
        if (fileData != null) {
            return new String(fileData);
        } else {
            return null;
        }
    }

    private byte[] getRawValue(AndroidZip zip, String fileName) {
        return zip.getEntryData(fileName);
    }
}
