/*
 * Immutable holder of a data string and a strict flag; the constructor takes the string first and
 * the flag second.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class BackupPathExclusionData {
    private final boolean strict;
    private final String data;

    public BackupPathExclusionData(String data, boolean strict) {
        this.strict = strict;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public boolean isStrict() {
        return strict;
    }
}
