/*
 * Holds message-backup metadata stored under the single-letter JSON keys a to g and converts it to
 * MessageBackupPackMetadata.
 */
package com.zaltetia.ragib.appbackup.iap.models;

/*
*   Single-letter field names are the JSON keys this class reads.
* */
public class ObfuscatedMessageBackupPackMetadata {

    private int a;
    private int b;
    private int c;
    private long d;
    private boolean e;
    private byte[] f;
    private byte[] g;

    public ObfuscatedMessageBackupPackMetadata() {
        // For JSON parser.
    }

    public ObfuscatedMessageBackupPackMetadata(ObfuscatedMessageBackupPackMetadata metadata) {
        a = metadata.a;
        b = metadata.b;
        c = metadata.c;
        d = metadata.d;
        e = metadata.e;
        f = metadata.f;
        g = metadata.g;
    }

    public ObfuscatedMessageBackupPackMetadata(int a, int b, int c, long d, boolean e, byte[] f, byte[] g) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
    }

    /**
     * Maps the fields in order: a is the bundle version, b the conversation count, c the message
     * count, d the timestamp, e the encrypted flag, f the iv and g the encrypted iv.
     */
    public MessageBackupPackMetadata convertToValid() {
        return new MessageBackupPackMetadata(a, b, c, d, e, f, g);
    }
}
