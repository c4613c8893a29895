/*
 * Plain holder for split-container metadata, filled by Gson from metadata.json, copied from
 * another instance, or set field by field. Fields are read only through getters. The icon bytes
 * are the one mutable part, cleared by clearIconData once a subclass has decoded them.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class SplitPackageMetadata {

    private String appName;
    private String packageName;
    private String versionName;
    private int versionCode;
    private int minSDK;
    private int targetSDK;
    private int containerVersion;
    private byte[] iconData;

    public SplitPackageMetadata() {
    }

    /**
     * Copies the field values, but the icon array reference is shared with the source rather than
     * cloned.
     */
    public SplitPackageMetadata(SplitPackageMetadata metadata) {
        appName = metadata.getAppName();
        packageName = metadata.getPackageName();
        versionName = metadata.getVersionName();
        versionCode = metadata.getVersionCode();
        minSDK = metadata.getMinSDK();
        targetSDK = metadata.getTargetSDK();
        containerVersion = metadata.getContainerVersion();
        iconData = metadata.getIconData();
    }

    public SplitPackageMetadata(String appName,
                                String packageName,
                                String versionName,
                                int versionCode,
                                int minSDK,
                                int targetSDK,
                                int containerVersion,
                                byte[] iconData) {
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSDK = minSDK;
        this.targetSDK = targetSDK;
        this.containerVersion = containerVersion;
        this.iconData = iconData;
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
        // A missing version name falls back to the absolute version code as text, so -42 gives
        // "42". Integer.MIN_VALUE stays negative because Math.abs cannot represent its positive
        // value.
        return versionName == null ? Integer.toString(Math.abs(versionCode)) : versionName;
    }

    public String getPackageName() {
        return packageName;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public void clearIconData() {
        iconData = null;
    }
}
