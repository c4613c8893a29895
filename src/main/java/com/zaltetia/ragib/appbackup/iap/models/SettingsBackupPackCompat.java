/*
 * Reads settings backup metadata from the older layout, where each value is its own text entry
 * under metadata/ in the zip. Each field is parsed in a separate try block with a fallback, so one
 * missing or unparsable entry does not stop the others from being read.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.os.Build;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;

public class SettingsBackupPackCompat {
    private int containerVersion, osBuildSdkInt;
    private long timeStamp;
    private String filePerms, filePermsDE, filePermsCE;

    public SettingsBackupPackCompat(AndroidZip src) throws Exception {
        try {
            this.containerVersion = 0;
            try{
                // A missing entry yields null and parseInt throws, which leaves 0.
                // SettingsBackupPack.isValid later rejects that 0.
                this.containerVersion = Integer.parseInt(getStringValue(src, "metadata/containerVersion"));
            }catch (Exception e){ this.containerVersion = 0; }

            this.timeStamp = 0;
            try{
                // Without a readable stamp, the last-modified value of the zip's source file is
                // used instead.
                this.timeStamp = Long.parseLong(getStringValue(src, "metadata/time_stamp"));
            }catch (Exception e){ this.timeStamp = src.getSrc().lastModified(); }

            // Defaults to the running device's SDK level, so a missing entry still leaves a
            // nonzero value.
            this.osBuildSdkInt = Build.VERSION.SDK_INT;
            try{
                this.osBuildSdkInt = Integer.parseInt(getStringValue(src, "metadata/osBuildSdkInt"));
            }catch (Exception e){ e.printStackTrace(); }

            // only read for container versions below 2
            if(this.containerVersion < 2){
                // A missing permission entry just leaves its field null.
                try{
                    this.filePerms = getStringValue(src, "metadata/filePerms");
                }catch (Exception e){ e.printStackTrace(); }
                try{
                    this.filePermsDE = getStringValue(src, "metadata/filePermsDE");
                }catch (Exception e){ e.printStackTrace(); }
                try{
                    this.filePermsCE = getStringValue(src, "metadata/filePermsCE");
                }catch (Exception e){ e.printStackTrace(); }
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any error that escapes the per-field blocks is rethrown as one generic exception.
            throw new Exception("Error while extracting backup package metadata: Invalid or damaged file.");
        }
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

    private boolean testEquity(AndroidZip src, String entryPath, String entryMustBe){
        byte[] p   = src.getEntryData(entryPath);
        if(p == null)
            return entryMustBe == null;
        return entryMustBe != null && entryMustBe.equals(new String(p));
    }

    /**
     * Decodes the entry with the platform default charset, or returns null when the entry is
     * absent.
     */
    private String getStringValue(AndroidZip src, String entryPath){
        byte[] p   = src.getEntryData(entryPath);
        if(p != null)
            return new String(p);
        return null;
    }

    private byte[] getRawValue(AndroidZip src, String entryPath){
        return src.getEntryData(entryPath);
    }
}
