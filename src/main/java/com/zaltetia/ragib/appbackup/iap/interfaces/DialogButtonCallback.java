/*
 * Callback whose single no-argument method a dialog button action runs.
 */
package com.zaltetia.ragib.appbackup.iap.interfaces;

public interface DialogButtonCallback {
    void onButtonAction();
}
