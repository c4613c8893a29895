/*
 * Immutable source and destination path pair with a length for each; the class never reads the
 * files, so both lengths are whatever the caller passed.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class FilePair {
    private final String source, destination;
    private final long source_len, dest_len;
    public FilePair(String source, String destination, long source_len, long dest_len) {
        this.source = source;
        this.destination = destination;
        this.source_len = source_len;
        this.dest_len = dest_len;
    }

    public String getSource()
    {
        return source;
    }
    public String getDestination()
    {
        return destination;
    }

    public long getSourceLen() {
        return source_len;
    }

    public long getDestLen() {
        return dest_len;
    }
}
