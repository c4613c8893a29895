/*
 * Holds call-log backup metadata stored under single-letter JSON keys and converts it to the
 * regular metadata type.
 */
package com.zaltetia.ragib.appbackup.iap.models;

/*
*   Single-letter field names are the JSON keys this class reads.
* */
public class ObfuscatedCallLogBackupPackMetadata {

    private int a;
    private int b;
    private long c;
    private boolean d;
    private byte[] e;
    private byte[] f;

    public ObfuscatedCallLogBackupPackMetadata() {
        // For JSON parser
    }

    /**
     * The arrays e and f are shared with the source, not cloned.
     */
    public ObfuscatedCallLogBackupPackMetadata(ObfuscatedCallLogBackupPackMetadata metadata) {
        a = metadata.a;
        b = metadata.b;
        c = metadata.c;
        d = metadata.d;
        e = metadata.e;
        f = metadata.f;
    }

    public ObfuscatedCallLogBackupPackMetadata(int a, int b, long c, boolean d, byte[] e, byte[] f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    /**
     * Passes a through f to the CallLogBackupPackMetadata constructor in declaration order, so
     * their positions must match that constructor's parameters.
     */
    public CallLogBackupPackMetadata convertToValid() {
        return new CallLogBackupPackMetadata(a, b, c, d, e, f);
    }
}
