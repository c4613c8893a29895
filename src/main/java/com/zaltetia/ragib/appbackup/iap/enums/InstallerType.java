/*
 * Two installer kinds: a single APK, or SAPK.
 */
package com.zaltetia.ragib.appbackup.iap.enums;

public enum InstallerType {
    TYPE_APK,
    TYPE_SAPK
}
