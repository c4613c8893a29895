/*
 * Callback whose single no-argument method is called to begin a restore.
 */
package com.zaltetia.ragib.appbackup.iap.interfaces;

public interface RestoreInitializerCallback {
    void initializeRestore();
}
