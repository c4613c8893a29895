/*
 * Two kinds of data pack: external data, or full data.
 */
package com.zaltetia.ragib.appbackup.iap.enums;

public enum DataPackType {
    TYPE_EXTERNAL_DATA,
    TYPE_FULL_DATA
}
