/*
 * Message-backup metadata built from JSON bytes, another metadata object, or a per-entry compat
 * reader.
 */
package com.zaltetia.ragib.appbackup.iap.models;

import com.google.gson.Gson;

public class MessageBackupPack extends MessageBackupPackMetadata {

    public MessageBackupPack(byte[] bundle_metadata, Gson parser) throws Exception {
        // Gson parses into a temporary metadata object whose fields the superclass copy
        // constructor then takes over.
        super(parser.fromJson(new String(bundle_metadata), MessageBackupPackMetadata.class));
    }

    public MessageBackupPack(MessageBackupPackMetadata metadata) throws Exception {
        super(metadata);
    }

    public MessageBackupPack(MessageBackupPackCompat compat) {
        super(compat.getBundleVersion(), compat.getConversationCount(), compat.getMessageCount(), compat.getTimeStamp(), compat.isEncrypted(), compat.getIV(), compat.getEncryptedIV());
    }

    /**
     * Any zero field counts as unparsed; for example, three conversations with a message count of
     * 0 is invalid.
     */
    public boolean isValid() {
        return getBundleVersion() != 0 && getMessageCount() != 0 && getConversationCount() != 0 && getTimeStamp() != 0L;
    }
}
