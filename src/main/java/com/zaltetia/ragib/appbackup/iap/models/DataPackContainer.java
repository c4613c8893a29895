/*
 * Opens a backup archive, checks which kind of data pack it is, and loads its metadata into a
 * DataPack that the getters then read from. The public constructor and setSrc both run the same
 * private routine, so swapping the source file re-validates from scratch. Construction either
 * completes with both dataPack and dataPackType set, or throws. Most getters forward straight to
 * dataPack; getVersionName falls back to the version code.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.enums.DataPackType;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;

public class DataPackContainer {
    private DataPack dataPack;
    private DataPackType dataPackType;
    private AndroidFile src;
    /**
     * Context and parser are kept only so setSrc can re-run constructor() with them.
     */
    private Context context;
    private Gson parser;

    public DataPackContainer(Context context, Gson gson, AndroidFile src) throws Exception {
        constructor(context, gson, src);
    }

    /**
     * Fields are assigned first, then the archive is opened and classified; every failure path
     * ends in a thrown Exception instead of a half-built container.
     */
    private void constructor(Context context, Gson gson, AndroidFile src) throws Exception{
        this.context = context;
        this.parser = gson;
        this.src = src;
        AndroidZip dpk_zip = null;
        try {
            // Any failure opening the archive is logged and swallowed here, so the null check
            // below turns it into one exception with a single message.
            dpk_zip = new AndroidZip(context, src, 128 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(dpk_zip == null)
            throw new Exception("Unexpected file type, or not enough permission.");

        // validate full data
        if(dpk_zip.getEntry("appbackup_datapack_validation_key_1503050") != null) {
            byte[] meta_data = dpk_zip.getEntryData("metadata/metadata.json");
            // With no metadata.json, DataPackCompat builds the pack from the archive contents
            // instead.
            if(meta_data == null)
                dataPack = new DataPack(new DataPackCompat(dpk_zip));
            else {
                dataPack = new DataPack(meta_data, gson);
                if(!dataPack.isValid()) {
                    ObfuscatedDataPackMetadata meta = gson.fromJson(new String(meta_data), ObfuscatedDataPackMetadata.class);
                    dataPack = new DataPack(meta.convertToValid());
                }
            }
            if(!dataPack.isValid())
                throw new Exception("Could not parse metadata.");
            dataPackType = DataPackType.TYPE_FULL_DATA;
        }
        // validate external data
        else if(dpk_zip.getEntry("appbackup_ext_datapack_validation_key_1503050") != null) {
            byte[] meta_data = dpk_zip.getEntryData("metadata/metadata.json");
            if(meta_data == null)
                dataPack = new DataPack(new DataPackCompat(dpk_zip));
            else {
                dataPack = new DataPack(meta_data, gson);
                if (!dataPack.isValid()) {
                    ObfuscatedDataPackMetadata meta = gson.fromJson(new String(meta_data), ObfuscatedDataPackMetadata.class);
                    dataPack = new DataPack(meta.convertToValid());
                }
            }
            if(!dataPack.isValid())
                throw new Exception("Could not parse metadata.");
            dataPackType = DataPackType.TYPE_EXTERNAL_DATA;
        }
        else
            throw new Exception("Error while extracting datapack metadata: Seems not created by us...");
    }

    public AndroidFile getSrc() {
        return src;
    }

    /**
     * Runs the full validation again on the new file and throws on the same conditions as the
     * constructor.
     */
    public void setSrc(AndroidFile src) throws Exception {
        constructor(context, parser, src);
    }

    public DataPackType getDataPackType() {
        return dataPackType;
    }

    public DataPack getDataPack() {
        return dataPack;
    }

    public String getName() {
        return dataPack.getName();
    }

    public String getPackageName() {
        return dataPack.getPackageName();
    }

    public String getVersionName() {
        // A missing version name is replaced by the absolute version code, so versionCode -42 is
        // shown as "42".
        return dataPack.getVersionName()==null ? Integer.toString(Math.abs(dataPack.getVersionCode())) : dataPack.getVersionName();
    }

    public String getSSAID() {
        return dataPack.getSSAID();
    }

    public String[] getPermissions() {
        return dataPack.getPermissions();
    }

    public byte[] getIV() {
        return dataPack.getIV();
    }

    public byte[] getEncryptedIV() {
        return dataPack.getEncryptedIV();
    }

    public Drawable getAppIcon() {
        return dataPack.getAppIcon();
    }

    public int getVersionCode() {
        return dataPack.getVersionCode();
    }

    public int getBundleVersion() {
        return dataPack.getBundleVersion();
    }

    public long getTimeStamp() {
        return dataPack.getTimeStamp();
    }

    public boolean isEncrypted() {
        return dataPack.isEncrypted();
    }

    public boolean isSplitPkg() {
        return dataPack.isSplitPkg();
    }

    public boolean containsInstaller() {
        return dataPack.containsInstaller();
    }

    /**
     * Returns true if this data pack is a valid package.
     * This value is already tested while DataPackContainer constructor.
     * @return should always be true.
     */
    public boolean isValidPackage() {
        return dataPack.isValid();
    }
}
