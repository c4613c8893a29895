/*
 * Opens a file as a zip and accepts it only if it carries the message-backup marker entry.
 * Metadata is then loaded from metadata.json, retried with the single-letter key layout if
 * invalid, or read from separate entries when no JSON exists. A result that is still invalid makes
 * the constructor throw. The getters all forward to that loaded pack.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import android.content.Context;

import com.google.gson.Gson;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;

public class MessageBackupPackContainer extends CallLogBackupPackMetadata {

    private final AndroidFile src;
    /**
     * Assigned only in the constructor, so it is non-null on any fully constructed instance.
     */
    private MessageBackupPack backupPack;

    public MessageBackupPackContainer(Context context, AndroidFile src, Gson parser) throws Exception {
        this.src = src;
        AndroidZip zip = null;
        try {
            zip = new AndroidZip(context, src, 131072);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(zip == null) // Invalid file
            throw new Exception("Unexpected file type, or not enough permission.");

        if(zip.getEntry("metadata/appbackup_message_backup_file_validation_key_1503050") != null) {
            // It's our file
            byte[] metadata_bundle = zip.getEntryData("metadata/metadata.json");
            if(metadata_bundle == null) {
                // Format without json metadata
                backupPack = new MessageBackupPack(new MessageBackupPackCompat(zip));
            } else {
                // Json metadata
                backupPack = new MessageBackupPack(metadata_bundle, parser);
                // The single-letter fallback is tried only when the JSON parsed but produced zeros
                // in a required field.
                if(!backupPack.isValid()) {
                    // Fall back to the single-letter field layout
                    backupPack = new MessageBackupPack(new ObfuscatedMessageBackupPackMetadata(parser.fromJson(
                            new String(metadata_bundle), ObfuscatedMessageBackupPackMetadata.class)).convertToValid());
                }
            }
            // This final check covers all three loading routes, including the per-entry one.
            if(!backupPack.isValid())
                throw new Exception("Could not parse metadata.");
        } else throw new Exception("Error while extracting MessageBackupPack metadata: Seems not created by us...");
    }

    public AndroidFile getSrc() {
        return src;
    }

    /**
     * Forwards to the loaded pack instead of using any state held by the superclass.
     */
    @Override
    public int getBundleVersion() {
        return backupPack.getBundleVersion();
    }

    public int getConversationCount() {
        return backupPack.getConversationCount();
    }

    public int getMessageCount() {
        return backupPack.getMessageCount();
    }

    @Override
    public long getTimeStamp() {
        return backupPack.getTimeStamp();
    }

    @Override
    public boolean isEncrypted() {
        return backupPack.isEncrypted();
    }

    @Override
    public byte[] getIV() {
        return backupPack.getIV();
    }

    @Override
    public byte[] getEncryptedIV() {
        return backupPack.getEncryptedIV();
    }

    /**
     * True for any instance whose constructor completed, since an invalid pack makes construction
     * throw and backupPack is never reassigned.
     */
    public boolean isValidPackage() {
        return backupPack.isValid();
    }
}
