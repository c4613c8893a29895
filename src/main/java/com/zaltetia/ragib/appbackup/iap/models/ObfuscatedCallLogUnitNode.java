package com.zaltetia.ragib.appbackup.iap.models;

/*
*   Single-letter field names are the JSON keys this class reads.
* */
public class ObfuscatedCallLogUnitNode {

    private String a;
    private String b;
    private String c;
    private String d;
    private String e;
    private String f;
    private String g;
    private String h;
    private String i;
    private String j;
    private String k;
    private String l;
    private String m;
    private String n;
    private String o;
    private long p;
    private long q;
    private long r;
    private int s;
    private int t;
    private int u;
    private int v;
    private int w;
    private int x;
    private int y;
    private int z;
    private int A;

    public ObfuscatedCallLogUnitNode() {
        // For JSON parser
    }

    public ObfuscatedCallLogUnitNode(ObfuscatedCallLogUnitNode node) {
        a = node.a;
        b = node.b;
        c = node.c;
        d = node.d;
        e = node.e;
        f = node.f;
        g = node.g;
        h = node.h;
        i = node.i;
        j = node.j;
        k = node.k;
        l = node.l;
        m = node.m;
        n = node.n;
        o = node.o;
        p = node.p;
        q = node.q;
        r = node.r;
        s = node.s;
        t = node.t;
        u = node.u;
        v = node.v;
        w = node.w;
        x = node.x;
        y = node.y;
        z = node.z;
        A = node.A;
    }

    /**
     * Passes a through z, then A, in declaration order, matching CallLogUnitNode's constructor;
     * no photo is stored, as in getAtomicNode.
     */
    public CallLogUnitNode getValidNode() {
        return new CallLogUnitNode(a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u,
                v, w, x, y, z, A, null);
    }
}
