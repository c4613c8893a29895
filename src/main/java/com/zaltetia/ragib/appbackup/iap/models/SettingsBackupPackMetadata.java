/*
 * Plain holder for the six settings backup metadata values, with an empty constructor, a
 * field-by-field constructor and a copy constructor.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class SettingsBackupPackMetadata{
    private int containerVersion, osBuildSdkInt;
    private long timeStamp;
    private String filePerms, filePermsDE, filePermsCE;

    /**
     * Leaves numbers at 0 and strings null. Gson fills instances through this constructor, and
     * SettingsBackupPack.isValid relies on those zeros to detect missing values.
     */
    public SettingsBackupPackMetadata(){}

    public SettingsBackupPackMetadata(int containerVersion, int osBuildSdkInt, long timeStamp,
                                      String filePerms, String filePermsDE, String filePermsCE){
        this.containerVersion = containerVersion;
        this.osBuildSdkInt = osBuildSdkInt;
        this.timeStamp = timeStamp;
        this.filePerms = filePerms;
        this.filePermsDE = filePermsDE;
        this.filePermsCE = filePermsCE;
    }

    /**
     * Copies through the getters, so a subclass that overrides them, such as
     * SettingsBackupPackContainer, is copied by its overridden values.
     */
    public SettingsBackupPackMetadata(SettingsBackupPackMetadata toBeCopied){
        this.containerVersion = toBeCopied.getContainerVersion();
        this.osBuildSdkInt = toBeCopied.getOsBuildSdkInt();
        this.timeStamp = toBeCopied.getTimeStamp();
        this.filePerms = toBeCopied.getFilePerms();
        this.filePermsDE = toBeCopied.getFilePermsDE();
        this.filePermsCE = toBeCopied.getFilePermsCE();
    }

    public int getContainerVersion() {
        return containerVersion;
    }

    public int getOsBuildSdkInt() {
        return osBuildSdkInt;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getFilePerms() {
        return filePerms;
    }

    public String getFilePermsDE() {
        return filePermsDE;
    }

    public String getFilePermsCE() {
        return filePermsCE;
    }
}
