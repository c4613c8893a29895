/*
 * Reads call log backup metadata from separate entries under metadata/ in a zip archive. Each
 * number is parsed on its own, and a missing or unparsable entry falls back to a default instead
 * of failing, so construction rarely throws. The optional cryptor_metadata entry is split into a
 * type code, an IV and a trailing encrypted IV.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.nio.ByteBuffer;

public class CallLogBackupPackCompat
{
    private int bundleVersion, entryCount;
    private long timeStamp;
    private byte[] iv, encrypted_iv;
    private boolean encrypted;


    public CallLogBackupPackCompat(AndroidZip zip) throws Exception
    {
        try {
            timeStamp = 0L;
            try {
                // When the entry is missing, getStringValue returns null and Long.parseLong
                // throws, so the archive file's last-modified time is used.
                timeStamp = Long.parseLong(getStringValue(zip, "metadata/time_stamp"));
            } catch (Exception err) {
                timeStamp = zip.getSrc().lastModified();
            }

            bundleVersion = 0;
            try {
                // A bundle version left at 0 here makes CallLogBackupPack.isValid reject the
                // result.
                bundleVersion = Integer.parseInt(getStringValue(zip, "metadata/bundleVersion"));
            } catch (Exception err) {
                bundleVersion = 0;
            }

            entryCount = 0;
            try {
                entryCount = Integer.parseInt(getStringValue(zip, "metadata/entry_count"));
            } catch (Exception err) {
                entryCount = 0;
            }

            try {
                byte[] data = getRawValue(zip, "metadata/cryptor_metadata");
                if (data != null) {
                    // Layout is a 4-byte type, a 4-byte IV length, the IV, then the encrypted IV;
                    // for 36 bytes with length 16, 36-4-4-16 leaves 12 bytes of encrypted IV.
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    int type = buffer.getInt();

                    iv = new byte[buffer.getInt()];
                    buffer.get(iv);

                    encrypted_iv = new byte[buffer.remaining()];
                    buffer.get(encrypted_iv);
                    // Both arrays are filled even when the type differs; only the flag depends on
                    // the type matching the call log code.
                    encrypted = (type == EncryptionManager.DATA_TYPE_CALL_LOG_BACKUP);
                }
            } catch (Exception err) {
                // A short buffer or a bad length throws here; iv may already be set while
                // encrypted stays false.
                encrypted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Error while extracting backup package metadata: Invalid or damaged file.");
        }
    }

    public int getBundleVersion() {
        return bundleVersion;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public byte[] getIV() {
        return iv;
    }

    public byte[] getEncryptedIV() {
        return encrypted_iv;
    }

    /**
     * True when the entry text equals expected, or when the entry is missing and expected is null.
     */
    private boolean testEquity(AndroidZip zip, String path, String expected) {
        byte[] data = zip.getEntryData(path);
        if (data != null)
            return ((expected != null && expected.equals(new String(data))));
        return (expected == null);
    }

    private String getStringValue(AndroidZip zip, String path) {
        byte[] data = zip.getEntryData(path);
        // Bytes are decoded with the platform default charset.
        return data != null ? new String(data) : null;
    }

    private byte[] getRawValue(AndroidZip zip, String path) {
        return zip.getEntryData(path);
    }
}
