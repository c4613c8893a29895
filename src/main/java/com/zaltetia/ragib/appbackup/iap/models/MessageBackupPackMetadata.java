/*
 * Plain holder for message-backup metadata with read-only getters. The no-argument constructor
 * lets Gson fill the private fields by matching JSON keys to field names.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class MessageBackupPackMetadata {

    private int bundleVersion;
    private int conversationCount;
    private int messageCount;
    private long timeStamp;
    private boolean encrypted;
    private byte[] iv;
    private byte[] encrypted_iv;

    public MessageBackupPackMetadata() {
        // For JSON parser
    }

    /**
     * Copies the fields one by one, but the two arrays are shared with the source object rather
     * than cloned.
     */
    public MessageBackupPackMetadata(MessageBackupPackMetadata metadata) {
        bundleVersion = metadata.bundleVersion;
        conversationCount = metadata.conversationCount;
        messageCount = metadata.messageCount;
        timeStamp = metadata.timeStamp;
        encrypted = metadata.encrypted;
        iv = metadata.iv;
        encrypted_iv = metadata.encrypted_iv;
    }

    /**
     * The argument order is the one the compat reader and the single-letter converter rely on when
     * calling this constructor.
     */
    public MessageBackupPackMetadata(int bundleVersion, int conversationCount, int messageCount, long timeStamp, boolean encrypted, byte[] iv, byte[] encrypted_iv) {
        this.bundleVersion = bundleVersion;
        this.conversationCount = conversationCount;
        this.messageCount = messageCount;
        this.timeStamp = timeStamp;
        this.encrypted = encrypted;
        this.iv = iv;
        this.encrypted_iv = encrypted_iv;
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

    /**
     * The stored array itself is returned, so changes made by a caller show up in this object.
     */
    public byte[] getIV() {
        return iv;
    }

    public byte[] getEncryptedIV() {
        return encrypted_iv;
    }
}
