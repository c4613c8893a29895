package com.zaltetia.ragib.appbackup.iap.menus;

import android.view.MenuItem;

/**
 * Gets the tapped leaf item after BottomSheetMenu has dismissed its sheet.
 */
public interface BottomSheetMenuListener {
    void onMenuItemSelected(MenuItem item);
}
