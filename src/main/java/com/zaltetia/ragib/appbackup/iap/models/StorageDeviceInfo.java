/*
 * Pairs a StorageVolume with its path and records whether that path lies under the primary
 * external storage directory. The flag is computed once, by a string prefix match, when the object
 * is built.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.os.Environment;
import android.os.storage.StorageVolume;

public class StorageDeviceInfo {
    private final StorageVolume storageVolume;
    private final String path;
    private final boolean isPrimary;

    public StorageDeviceInfo(StorageVolume storageVolume, String path) {
        this.storageVolume = storageVolume;
        this.path = path;
        isPrimary = path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public StorageVolume getStorageVolume() {
        return storageVolume;
    }

    public String getPath() {
        return path;
    }

    public boolean isPrimary() {
        return isPrimary;
    }
}
