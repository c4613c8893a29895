/*
 * Opens a file as a zip, requires a marker entry, then loads call log metadata in one of three
 * ways: separate entries when metadata.json is absent, the JSON directly, or the same JSON read
 * through a second metadata class and converted when the direct parse fails isValid. Every getter
 * delegates to the loaded pack.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;

public class CallLogBackupPackContainer
{
    private CallLogBackupPack infoCompat;
    private final AndroidFile src;

    public CallLogBackupPackContainer(Context context, AndroidFile src, Gson gson) throws Exception
    {
        this.src = src;
        AndroidZip zp = null;

        try {
            // Opening errors are only printed here; the null check below turns all of them into
            // one exception.
            zp = new AndroidZip(context, src, 131072);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (zp == null)
            throw new Exception("Unexpected file type, or not enough permission.");

        // Only the marker entry's presence is checked; its contents are never read.
        if (zp.getEntry("metadata/appbackup_call_log_backup_file_validation_key_1503050") == null)
            throw new Exception("Error while extracting CallLogBackupPack metadata: Seems not created by us...");

        byte[] data = zp.getEntryData("metadata/metadata.json");
        if (data == null)
            infoCompat = new CallLogBackupPack(new CallLogBackupPackCompat(zp)); // old ver
        else {
            infoCompat = new CallLogBackupPack(data, gson); // current api

            // The same bytes are parsed again into the other class, and its converted result
            // replaces the first pack.
            if (!infoCompat.isValid()) { // obfuscated api
                ObfuscatedCallLogBackupPackMetadata metadata = gson.fromJson(new String(data), ObfuscatedCallLogBackupPackMetadata.class);
                infoCompat = new CallLogBackupPack(new ObfuscatedCallLogBackupPackMetadata(metadata).convertToValid());
            }
        }

        // This final check covers all three loading paths, so a constructed container always holds
        // metadata that passed isValid.
        if (!infoCompat.isValid())
            throw new Exception("Could not parse metadata.");
    }

    public AndroidFile getSrc() {
        return src;
    }

    public int getBundleVersion() {
        return infoCompat.getBundleVersion();
    }

    public int getEntryCount() {
        return infoCompat.getEntryCount();
    }

    public long getTimeStamp() {
        return infoCompat.getTimeStamp();
    }

    public boolean isEncrypted() {
        return infoCompat.isEncrypted();
    }

    public byte[] getIV() {
        return infoCompat.getIV();
    }

    public byte[] getEncryptedIV() {
        return infoCompat.getEncryptedIV();
    }

    public boolean isValidPackage() {
        return infoCompat.isValid();
    }
}
