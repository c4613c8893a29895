/*
 * Opens a settings backup file as a zip and checks for a marker entry. It then loads the metadata
 * from one of three layouts and serves the metadata getters from the loaded pack. Construction
 * throws if the zip cannot be opened, the marker is absent, or the final metadata fails isValid.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;

public class SettingsBackupPackContainer extends SettingsBackupPackMetadata {
    private final AndroidFile src;
    private SettingsBackupPack backupPack;

    public SettingsBackupPackContainer(Context con, Gson gsonParser, AndroidFile src) throws Exception {
        this.src = src;
        AndroidZip zip = null;
        try{
            zip = new AndroidZip(con, src, 1024 * 128);
        }catch (Exception e){ e.printStackTrace(); }
        // Open failures are only logged above and are reported here.
        if(zip == null)
            throw new Exception("Unexpected file type, or not enough permission.");

        // An archive without the marker is rejected before any metadata is parsed.
        if(zip.getEntry("metadata/appbackup_system_settings_backup_file_validation_key_1503050") == null) // not created by this app??
            throw new Exception("Error while extracting SettingsBackupPack metadata: Seems not created by us...");

        byte[] metadata = zip.getEntryData("metadata/metadata.json");
        if(metadata == null){ // older metadata structure
            this.backupPack = new SettingsBackupPack(new SettingsBackupPackCompat(zip));
        }else{
            this.backupPack = new SettingsBackupPack(metadata, gsonParser);
            // JSON that parses but lacks required fields is parsed again as the alternate metadata
            // class and converted. This fallback is tried once only.
            if(!this.backupPack.isValid()){ // old metadata structure
                this.backupPack = new SettingsBackupPack(
                        new ObfuscatedSettingsBackupPackMetadata(
                                gsonParser.fromJson(new String(metadata), ObfuscatedSettingsBackupPackMetadata.class)).convertToValid());
            }
        }
        if(!this.backupPack.isValid())
            throw new Exception("Could not parse metadata.");
    }


    public AndroidFile getSrc() {
        return src;
    }

    /**
     * The inherited fields keep their defaults because the no-argument super constructor runs.
     * Each getter is therefore overridden to read from backupPack.
     */
    @Override
    public int getContainerVersion() {
        return backupPack.getContainerVersion();
    }

    @Override
    public int getOsBuildSdkInt() {
        return backupPack.getOsBuildSdkInt();
    }

    @Override
    public long getTimeStamp() {
        return backupPack.getTimeStamp();
    }

    @Override
    public String getFilePerms() {
        return backupPack.getFilePerms();
    }

    @Override
    public String getFilePermsDE() {
        return backupPack.getFilePermsDE();
    }

    @Override
    public String getFilePermsCE() {
        return backupPack.getFilePermsCE();
    }

    public boolean isValidPackage(){
        return this.backupPack.isValid();
    }
}
