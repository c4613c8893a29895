/*
 * Immutable record that pairs a package name with an int version code and a long stamp, all set
 * once in the constructor.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class BackupDatabaseEntry
{
    private final String packageName;
    private final int versionCode;
    private final long stamp;

    /**
     * The stamp comes before the version code here, unlike the field order, so callers must pass
     * the long second.
     */
    public BackupDatabaseEntry(String packageName, long stamp, int versionCode) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.stamp = stamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public long getStamp() {
        return stamp;
    }
}
