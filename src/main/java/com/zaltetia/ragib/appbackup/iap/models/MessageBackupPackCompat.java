/*
 * Reads message-backup metadata from separate zip entries, one text value per entry. A missing or
 * non-numeric entry leaves its value at 0, except the timestamp, which falls back to the file's
 * last-modified time. Encryption details come from one binary entry that is split into a type, an
 * IV and the remaining bytes.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.zaltetia.ragib.appbackup.iap.tools.AndroidZip;
import com.zaltetia.ragib.appbackup.iap.utils._dynamic.EncryptionManager;

import java.nio.ByteBuffer;

public class MessageBackupPackCompat {

    private int bundleVersion;
    private int conversationCount;
    private int messageCount;
    private long timeStamp;
    private boolean encrypted;
    private byte[] iv;
    private byte[] encrypted_iv;

    public MessageBackupPackCompat(AndroidZip zip) throws Exception {
        try{
            bundleVersion = 0;
            try {
                // getStringValue returns null for a missing entry, and Integer.parseInt(null)
                // throws, so an absent entry also lands in the catch and gives 0.
                bundleVersion = Integer.parseInt(getStringValue(zip, "metadata/bundleVersion"));
            } catch (Exception e) {
                bundleVersion = 0;
            }
            conversationCount = 0;
            try{
                conversationCount = Integer.parseInt(getStringValue(zip, "metadata/conversation_count"));
            } catch (Exception e) {
                conversationCount = 0;
            }
            messageCount = 0;
            try{
                messageCount = Integer.parseInt(getStringValue(zip, "metadata/message_count"));
            } catch (Exception e) {
                messageCount = 0;
            }
            timeStamp = 0L;
            try{
                timeStamp = Long.parseLong(getStringValue(zip, "metadata/time_stamp"));
            } catch (Exception e) {
                // Without a readable timestamp entry the zip source's modification time is used,
                // so isValid's zero-timestamp check can still pass.
                timeStamp = zip.getSrc().lastModified();
            }
            try{
                byte[] rawData = getRawValue(zip, "metadata/cryptor_metadata");
                if(rawData != null) {
                    // ByteBuffer reads big-endian by default. The layout is a 4-byte type, a
                    // 4-byte IV length, that many IV bytes, then everything left as the encrypted
                    // IV. For example, 56 bytes with length 16 give a 16-byte iv and a 32-byte
                    // encrypted_iv.
                    ByteBuffer slicer = ByteBuffer.wrap(rawData);
                    int dataType = slicer.getInt();
                    int ivLength = slicer.getInt();
                    iv = new byte[ivLength];
                    slicer.get(iv);
                    encrypted_iv = new byte[slicer.remaining()];
                    slicer.get(encrypted_iv);
                    // Encryption is reported only when the stored type equals the messages-backup
                    // type constant; any other type leaves encrypted false while still keeping
                    // both arrays.
                    encrypted = dataType == EncryptionManager.DATA_TYPE_MESSAGES_BACKUP;
                }
            } catch (Exception e) {
                // A short or malformed buffer lands here; iv may already hold an array from the
                // earlier steps.
                encrypted = false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Anything that escapes the per-field handlers is rethrown as one generic damaged-file
            // exception.
            throw new Exception("Error while extracting backup package metadata: Invalid or damaged file.");
        }
    }

    public int getBundleVersion() {
        return bundleVersion;
    }

    public int getConversationCount() {
        return conversationCount;
    }

    public int getMessageCount() {
        return messageCount;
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
     * Returns true when the entry's text equals value, or when the entry is missing and value is
     * null; it never throws on a null value.
     */
    private boolean testEquity(AndroidZip backend, String entryName, String value) {
        byte[] rawData = backend.getEntryData(entryName);
        if(rawData != null)
            // Have to compare
            return value == null ? false : ((value).equals(new String(rawData))); // null pointer exception avoided
        else
            // Have to determine if null value is expected
            return value == null;
    }

    private String getStringValue(AndroidZip backend, String entryName) {
        byte[] rawData = backend.getEntryData(entryName);
        // The bytes are decoded with the platform default charset.
        if(rawData != null)
            return new String(rawData);
        else
            return null;
    }

    private byte[] getRawValue(AndroidZip backend, String entryName) {
        return backend.getEntryData(entryName);
    }
}
