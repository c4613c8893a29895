/*
 * Plain holder of call log backup metadata whose field names are the keys Gson maps from
 * metadata.json. The no-argument constructor leaves every field at its default for Gson to fill.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class CallLogBackupPackMetadata
{
    private int bundleVersion, entryCount;
    private long timeStamp;
    private byte[] iv, encrypted_iv;
    private boolean encrypted;

    public CallLogBackupPackMetadata() {

    }

    /**
     * Array fields are copied by reference, so the copy and the source share the same iv and
     * encrypted_iv arrays.
     */
    public CallLogBackupPackMetadata(CallLogBackupPackMetadata infoCompat) {
        this.bundleVersion = infoCompat.bundleVersion;
        this.entryCount = infoCompat.entryCount;
        this.timeStamp = infoCompat.timeStamp;

        this.encrypted = infoCompat.encrypted;
        this.iv = infoCompat.iv;
        this.encrypted_iv = infoCompat.encrypted_iv;
    }

    /**
     * Positional order is bundle version, entry count, time stamp, encrypted flag, IV, encrypted
     * IV.
     */
    public CallLogBackupPackMetadata(int bundleVersion, int entry_count, long timeStamp,
                                     boolean encrypted, byte[] iv, byte[] encrypted_iv)
    {
        this.bundleVersion = bundleVersion;
        this.entryCount = entry_count;
        this.timeStamp = timeStamp;

        this.encrypted = encrypted;
        this.iv = iv;
        this.encrypted_iv = encrypted_iv;
    }

    public int getBundleVersion() {
        return bundleVersion;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public byte[] getIV() {
        return iv;
    }

    public byte[] getEncryptedIV() {
        return encrypted_iv;
    }
}
