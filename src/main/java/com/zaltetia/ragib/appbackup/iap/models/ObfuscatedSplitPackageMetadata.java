package com.zaltetia.ragib.appbackup.iap.models;

/*
*   Single-letter field names are the JSON keys this class reads.
* */
public class ObfuscatedSplitPackageMetadata {

    private String a;
    private String b;
    private String c;
    private int d;
    private int e;
    private int f;
    private int g;
    private byte[] h;

    public ObfuscatedSplitPackageMetadata() {
        // For JSON parser
    }

    public ObfuscatedSplitPackageMetadata(ObfuscatedSplitPackageMetadata metadata) {
        a = metadata.a;
        b = metadata.b;
        c = metadata.c;
        d = metadata.d;
        e = metadata.e;
        f = metadata.f;
        g = metadata.g;
        h = metadata.h;
    }

    /**
     * Passes a through h in declaration order, matching SplitPackageMetadata's constructor.
     */
    public SplitPackageMetadata convertToValid() {
        return new SplitPackageMetadata(a, b, c, d, e, f, g, h);
    }
}
