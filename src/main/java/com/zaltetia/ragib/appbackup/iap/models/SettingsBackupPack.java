/*
 * Settings backup metadata built from raw JSON bytes, from another metadata object, or from the
 * older entry-by-entry reader.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.google.gson.Gson;

public class SettingsBackupPack extends SettingsBackupPackMetadata {

    /**
     * Decodes the bytes with the platform default charset before Gson parses them. Malformed JSON
     * makes the constructor throw.
     */
    public SettingsBackupPack(byte[] metadata, Gson gsonParser) throws Exception {
        super(gsonParser.fromJson(new String(metadata), SettingsBackupPackMetadata.class));
    }

    public SettingsBackupPack(SettingsBackupPackMetadata metadata){
        super(metadata);
    }

    public SettingsBackupPack(SettingsBackupPackCompat metadata){
        super(metadata.getContainerVersion(), metadata.getOsBuildSdkInt(), metadata.getTimeStamp(),
                metadata.getFilePerms(), metadata.getFilePermsDE(), metadata.getFilePermsCE());
    }

    /**
     * A zero in any of the three numeric fields counts as missing, since absent JSON fields stay
     * at 0.
     */
    public boolean isValid(){
        return this.getContainerVersion() != 0
                && this.getOsBuildSdkInt() != 0
                && this.getTimeStamp() != 0;
    }
}
