// Stand-in for libsu's internal IOFactory: only the scratch buffer that the Fifo streams read into.
package com.topjohnwu.superuser.internal;

class IOFactory {
    static final byte[] JUNK = new byte[1];
}
