/*
 * Holds the descriptive fields of one data pack: names, version numbers, permissions, IV bytes,
 * icon bytes and flags. It can be filled field by field, copied from another instance, or left
 * empty through the no-argument constructor.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class DataPackMetadata {
    private String name;
    private String packageName;
    private String versionName;

    /**
     * Unlike the other fields this one is public, and the copy constructor reads it directly
     * rather than through getTimeStamp.
     */
    public long timeStamp;

    private byte[] iconData;
    private String ssaid;
    private String[] permissions;
    private byte[] iv;
    private byte[] encrypted_iv;

    private int versionCode;
    private int bundleVersion;
    private boolean encrypted;
    private boolean isSplitPkg;
    private boolean containsInstaller;

    public DataPackMetadata() { }

    /**
     * The copy is shallow: permissions, iconData, iv and encrypted_iv refer to the same arrays as
     * ob, so changing an element in one object shows in the other. Clearing icon data on the copy
     * only drops the copy's reference.
     */
    public DataPackMetadata(DataPackMetadata ob) {
        this.name = ob.getName();
        this.packageName = ob.getPackageName();
        this.versionName = ob.getVersionName();
        this.ssaid = ob.getSSAID();
        this.permissions = ob.getPermissions();
        this.versionCode = ob.getVersionCode();
        this.bundleVersion = ob.getBundleVersion();
        this.encrypted = ob.isEncrypted();
        this.isSplitPkg = ob.isSplitPkg();
        this.containsInstaller = ob.containsInstaller();
        this.iconData = ob.getIconData();
        this.timeStamp = ob.timeStamp;
        this.iv = ob.iv;
        this.encrypted_iv = ob.encrypted_iv;
    }

    /**
     * Parameters come in a different order from the fields; splitPkg feeds the isSplitPkg field
     * and timeStamp comes after bundleVersion.
     */
    public DataPackMetadata(String name, String packageName, String versionName, String ssaid, String[] permissions, byte[] iv, byte[] encrypted_iv, byte[] iconData, int versionCode, int bundleVersion, long timeStamp, boolean encrypted, boolean splitPkg, boolean containsInstaller) {
        this.name = name;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.bundleVersion = bundleVersion;
        this.encrypted = encrypted;
        this.isSplitPkg = splitPkg;
        this.containsInstaller = containsInstaller;
        this.iconData = iconData;
        this.ssaid = ssaid;
        this.permissions = permissions;
        this.timeStamp = timeStamp;
        this.iv = iv;
        this.encrypted_iv = encrypted_iv;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getSSAID() {
        return ssaid;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public byte[] getIV() {
        return iv;
    }

    public byte[] getEncryptedIV() {
        return encrypted_iv;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getBundleVersion() {
        return bundleVersion;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isSplitPkg() {
        return isSplitPkg;
    }

    public boolean containsInstaller() {
        return containsInstaller;
    }

    /**
     * Only the reference is dropped; getIconData returns null afterwards, and other holders of the
     * array are unaffected.
     */
    public void clearIconData() {
        iconData = null;
    }
}
