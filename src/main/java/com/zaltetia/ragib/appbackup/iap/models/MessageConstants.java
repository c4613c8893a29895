/*
 * Holds one shared constant, "N/A", for an invalid value.
 */
package com.zaltetia.ragib.appbackup.iap.models;

public class MessageConstants {
    public static final String INVALID_VALUE_STR = "N/A";
}
