/*
 * Call log backup metadata that can be built from raw JSON bytes parsed by Gson, from another
 * metadata object, or from a reader of per-entry archive fields.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.google.gson.Gson;

public class CallLogBackupPack extends CallLogBackupPackMetadata
{
    public CallLogBackupPack(byte[] data, Gson gson) throws Exception {
        // The bytes are turned into text with the platform default charset before Gson maps them.
        super(gson.fromJson(new String(data), CallLogBackupPackMetadata.class));
    }

    public CallLogBackupPack(CallLogBackupPackMetadata infoCompat) throws Exception {
        super(infoCompat);
    }

    public CallLogBackupPack(CallLogBackupPackCompat packageInfoCompat) {
        super(packageInfoCompat.getBundleVersion(),
                packageInfoCompat.getEntryCount(),
                packageInfoCompat.getTimeStamp(),
                packageInfoCompat.isEncrypted(),
                packageInfoCompat.getIV(), packageInfoCompat.getEncryptedIV());
    }

    /**
     * A zero bundle version, entry count or time stamp marks the metadata as unusable, so a pack
     * with no entries is rejected too.
     */
    public boolean isValid() {
        return (getBundleVersion() != 0 && getEntryCount() != 0 && getTimeStamp() != 0L);
    }
}
