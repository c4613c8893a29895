/*
 * Holds settings-backup metadata stored under single-letter JSON keys and converts it to the
 * regular settings metadata type.
 */
package com.zaltetia.ragib.appbackup.iap.models;

/*
*   Single-letter field names are the JSON keys this class reads.
* */
public class ObfuscatedSettingsBackupPackMetadata {

    private int a;
    private int b;
    private long c;
    private String d;
    private String e;
    private String f;

    public ObfuscatedSettingsBackupPackMetadata() {
        // For JSON parser
    }

    /**
     * The String fields are copied by reference, which is harmless because strings are immutable.
     */
    public ObfuscatedSettingsBackupPackMetadata(ObfuscatedSettingsBackupPackMetadata metadata) {
        a = metadata.a;
        b = metadata.b;
        c = metadata.c;
        d = metadata.d;
        e = metadata.e;
        f = metadata.f;
    }

    public ObfuscatedSettingsBackupPackMetadata(int a, int b, long c, String d, String e, String f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    /**
     * Passes a through f to the SettingsBackupPackMetadata constructor in declaration order, so
     * their positions must match that constructor's parameters.
     */
    public SettingsBackupPackMetadata convertToValid() {
        return new SettingsBackupPackMetadata(a, b, c, d, e, f);
    }
}
