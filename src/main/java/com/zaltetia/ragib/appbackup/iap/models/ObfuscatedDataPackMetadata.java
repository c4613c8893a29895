/*
 * Holds data-pack metadata stored under single-letter JSON keys and maps it onto the regular
 * DataPackMetadata constructor.
 */
package com.zaltetia.ragib.appbackup.iap.models;

/*
*   Single-letter field names are the JSON keys this class reads.
* */
public class ObfuscatedDataPackMetadata {

    private long a;
    private String b;
    private String c;
    private String d;
    private String e;
    private String[] f;
    private int g;
    private int h;
    private boolean i;
    private boolean j;
    private boolean k;
    private byte[] l;
    private byte[] m;
    private byte[] n;

    public ObfuscatedDataPackMetadata() {
        // For JSON parser
    }

    /**
     * Copies all fields; the array fields f, l, m and n are shared rather than cloned.
     */
    public ObfuscatedDataPackMetadata(ObfuscatedDataPackMetadata metadata) {
        a = metadata.a;
        b = metadata.b;
        c = metadata.c;
        d = metadata.d;
        e = metadata.e;
        f = metadata.f;
        g = metadata.g;
        h = metadata.h;
        i = metadata.i;
        j = metadata.j;
        k = metadata.k;
        l = metadata.l;
        m = metadata.m;
        n = metadata.n;
    }

    public ObfuscatedDataPackMetadata(long a, String b, String c, String d, String e, String[] f, int g, int h
            , boolean i, boolean j, boolean k, byte[] l, byte[] m, byte[] n) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
    }

    /**
     * The argument order differs from declaration order: b to f first, then m, n, l, then g, h, a
     * and finally i, j, k. Because several arguments share a type, such as the three byte arrays,
     * reordering them would still compile but would silently swap values.
     */
    public DataPackMetadata convertToValid() {
        return new DataPackMetadata(b, c, d, e, f, m, n, l, g,
                h, a, i, j, k);
    }
}
