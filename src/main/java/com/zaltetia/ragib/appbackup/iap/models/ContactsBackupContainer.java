/*
 * Reads the start of a contacts backup file and, when its first int equals the contacts backup
 * type code, takes the IV that follows from a length-prefixed field. Otherwise the IV stays null.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidFile;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;
import com.zaltetia.ragib.appbackup.iap.utils._static.StreamUtils;

import java.nio.ByteBuffer;

public class ContactsBackupContainer
{
    private byte[] iv;
    private final AndroidFile src;

    public ContactsBackupContainer(AndroidFile src) throws Exception
    {
        this.src = src;
        try {
            // The length 24 is passed to StreamUtils.readFile; a null result is treated as
            // unreadable metadata.
            byte[] data = StreamUtils.readFile(src, 24);
            if (data == null)
                throw new Exception("Could not extract metadata from backup file: " + src.getPath());
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // Any other leading type leaves iv null, and construction still succeeds.
            if (buffer.getInt() == EncryptionManager.DATA_TYPE_CONTACTS_BACKUP) {
                // Within 24 bytes, the 4-byte type and 4-byte length leave room for a 16-byte IV;
                // a larger length throws, which is wrapped below.
                iv = new byte[buffer.getInt()];
                buffer.get(iv);
            }
        } catch (Exception e) {
            // Every failure, including the message thrown above, is rethrown wrapped as its cause.
            throw new Exception(e);
        }
    }

    public AndroidFile getSrc() {
        return src;
    }

    public byte[] getIv() {
        return iv;
    }

    /**
     * Returns true whatever the header held, including when iv is null.
     */
    public boolean isValidPackage() {
        return true;
    }
}
